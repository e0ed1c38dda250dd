// Stand-in for Google Play services Api: a token naming an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {

    public Api() {
    }
}

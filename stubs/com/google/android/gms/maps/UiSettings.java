// Stand-in for Google Play services maps (UiSettings): keeps the map's control and gesture switches.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }
}

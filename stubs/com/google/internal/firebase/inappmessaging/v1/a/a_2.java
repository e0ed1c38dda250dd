// Stand-in for a protobuf-lite message that g references: no fields.
package com.google.internal.firebase.inappmessaging.v1.a;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class a_2 extends EmptyMessage<a_2, a_2.Builder> {
    private static final a_2 DEFAULT_INSTANCE = new a_2();

    static {
        DEFAULT_INSTANCE.makeImmutable();
    }

    public static Parser<a_2> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    protected a_2 defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    protected a_2 newInstance() {
        return new a_2();
    }

    protected Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends GeneratedMessageLite.Builder<a_2, Builder> {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
}

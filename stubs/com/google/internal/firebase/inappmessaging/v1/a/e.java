// Stand-in for a protobuf-lite message that g references: no fields.
package com.google.internal.firebase.inappmessaging.v1.a;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class e extends EmptyMessage<e, e.a_2> {
    private static final e DEFAULT_INSTANCE = new e();

    static {
        DEFAULT_INSTANCE.makeImmutable();
    }

    public static e getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<e> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    protected e defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    protected e newInstance() {
        return new e();
    }

    protected a_2 newBuilder() {
        return new a_2();
    }

    public static final class a_2 extends GeneratedMessageLite.Builder<e, a_2> {
        private a_2() {
            super(DEFAULT_INSTANCE);
        }
    }
}

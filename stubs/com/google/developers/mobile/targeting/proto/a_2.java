// Stand-in for the protobuf-lite targeting messages that g references: no fields.
package com.google.developers.mobile.targeting.proto;

import com.google.internal.firebase.inappmessaging.v1.a.EmptyMessage;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class a_2 {

    public static final class a_3 extends EmptyMessage<a_3, a_3.a_4> {
        private static final a_3 DEFAULT_INSTANCE = new a_3();

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static a_3 getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<a_3> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        protected a_3 defaultInstance() {
            return DEFAULT_INSTANCE;
        }

        protected a_3 newInstance() {
            return new a_3();
        }

        protected a_4 newBuilder() {
            return new a_4();
        }

        public static final class a_4 extends GeneratedMessageLite.Builder<a_3, a_4> {
            private a_4() {
                super(DEFAULT_INSTANCE);
            }
        }
    }
}

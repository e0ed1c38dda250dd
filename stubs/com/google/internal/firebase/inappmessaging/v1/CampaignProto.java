// Stand-in for the protobuf-lite campaign messages that i references: no fields.
package com.google.internal.firebase.inappmessaging.v1;

import com.google.internal.firebase.inappmessaging.v1.a.EmptyMessage;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class CampaignProto {

    public static final class ThickContent extends EmptyMessage<ThickContent, ThickContent.Builder> {
        private static final ThickContent DEFAULT_INSTANCE = new ThickContent();

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static Parser<ThickContent> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        protected ThickContent defaultInstance() {
            return DEFAULT_INSTANCE;
        }

        protected ThickContent newInstance() {
            return new ThickContent();
        }

        protected Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder extends GeneratedMessageLite.Builder<ThickContent, Builder> {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }
    }
}

// Stand-in base for the protobuf-lite messages that g and i reference and nothing provides: no fields.
package com.google.internal.firebase.inappmessaging.v1.a;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

public abstract class EmptyMessage<M extends EmptyMessage<M, B>, B extends GeneratedMessageLite.Builder<M, B>>
        extends GeneratedMessageLite<M, B> {

    protected abstract M defaultInstance();

    protected abstract M newInstance();

    protected abstract B newBuilder();

    @Override
    public void writeTo(CodedOutputStream output) {
    }

    @Override
    public int getSerializedSize() {
        return 0;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case GET_DEFAULT_INSTANCE:
            case IS_INITIALIZED:
                return defaultInstance();
            case GET_PARSER:
                return new DefaultInstanceBasedParser<M>(defaultInstance());
            case NEW_BUILDER:
                return newBuilder();
            case NEW_MUTABLE_INSTANCE:
                return newInstance();
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                try {
                    int tag;
                    while ((tag = input.readTag()) != 0 && input.skipField(tag)) {
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return defaultInstance();
            case MAKE_IMMUTABLE:
                return null;
            default:
                return this;
        }
    }
}

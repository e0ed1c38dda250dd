/*
 * Holds a protobuf-lite message with a repeated list of CampaignProto.ThickContent as field 1 and
 * a 64-bit integer as field 2, where 0 stands for unset. The builder a_2 can only set the integer,
 * through copyOnWrite and the private setter; the list is filled only while parsing or merging.
 * writeTo and getSerializedSize walk the same fields in the same order, with the size cached, and
 * dynamicMethod serves the protobuf runtime's parse, merge, freeze and factory requests.
 */
package com.google.internal.firebase.inappmessaging.v1.a;

import com.google.internal.firebase.inappmessaging.v1.CampaignProto;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.Internal;

import java.io.IOException;
import java.util.List;

public final class i extends GeneratedMessageLite<i, i.a_2> implements com.google.internal.firebase.inappmessaging.v1.a.j {
    private static final i DEFAULT_INSTANCE;
    private static volatile Parser<i> PARSER;
    private int bitField0_;
    /**
     * Field 1. It shares the frozen empty list until the first element is parsed, when it is
     * replaced by a mutable copy.
     */
    private Internal.ProtobufList<CampaignProto.ThickContent> e = emptyProtobufList();
    /**
     * Field 2. A value of 0 is treated as absent when writing and when merging.
     */
    private long f;
    
    static {
        (DEFAULT_INSTANCE = new i()).makeImmutable();
    }
    
    private i() {
    }
    
    /**
     * Returns the stored list itself, not a copy; on the default instance it is immutable, because
     * the static block freezes it.
     */
    public List<CampaignProto.ThickContent> a() {
        return this.e;
    }
    
    public long b() {
        return this.f;
    }
    
    /**
     * Any long is accepted, including 0, which writeTo then treats as unset.
     */
    private void a(final long value) {
        this.f = value;
    }
    
    public static i.a_2 newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    
    public static i getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
    
    public static Parser<i> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
    
    public static final class a_2 extends GeneratedMessageLite.Builder<i, i.a_2> implements com.google.internal.firebase.inappmessaging.v1.a.j
    {
        private a_2() {
            super(i.DEFAULT_INSTANCE);
        }
        
        /**
         * Sets field 2 on a private copy of the message, leaving messages already built untouched.
         */
        public i.a_2 a(final long value) {
            this.copyOnWrite();
            this.instance.a(value);
            return this;
        }
    }
    
    @Override
    public void writeTo(final CodedOutputStream output) throws IOException {
        // Each element becomes one field 1 record, in list order.
        for (int i = 0; i < this.e.size(); ++i) {
            output.writeMessage(1, this.e.get(i));
        }
        // Example: f = 300 is written as the tag byte 16 followed by a two-byte varint, 3 bytes in
        // all; a negative value takes the full 10-byte varint.
        final long f = this.f;
        if (f != 0L) {
            output.writeInt64(2, f);
        }
    }
    
    @Override
    public int getSerializedSize() {
        final int c = this.memoizedSerializedSize;
        if (c != -1) {
            return c;
        }
        int size = 0;
        for (int i = 0; i < this.e.size(); ++i) {
            size += CodedOutputStream.computeMessageSize(1, this.e.get(i));
        }
        final long f = this.f;
        // total starts as the list's size so that f = 0 adds nothing; a message with an empty list
        // and f = 0 has size 0.
        int total = size;
        if (f != 0L) {
            total = size + CodedOutputStream.computeInt64Size(2, f);
        }
        // The stored total is returned at once by later calls, because -1 is the only value that
        // triggers a recount.
        return this.memoizedSerializedSize = total;
    }
    
    @Override
    protected final Object dynamicMethod(final MethodToInvoke methodToInvoke, final Object arg0, final Object arg1) {
        boolean done = false;
        switch (methodToInvoke) {
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                if (PARSER == null) {
                    synchronized (i.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<i>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
            case MERGE_FROM_STREAM: {
                final com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream)arg0;
                final com.google.protobuf.ExtensionRegistryLite registry = (com.google.protobuf.ExtensionRegistryLite)arg1;
                while (!done) {
                    try {
                        final int tag = input.readTag();
                        // Tag 10 is field 1 as length-delimited (1<<3|2), and 16 is field 2 as a
                        // varint (2<<3|0). Tag 0 ends the input. Any other tag goes to skipField, and a
                        // false result stops the loop.
                        if (tag != 0) {
                            if (tag != 10) {
                                if (tag != 16) {
                                    if (input.skipField(tag)) {
                                        continue;
                                    }
                                    done = true;
                                }
                                else {
                                    // A repeated field 2 overwrites the earlier value.
                                    this.f = input.readInt64();
                                }
                            }
                            else {
                                // The list may still be the frozen shared empty list, so it is
                                // copied before the first add.
                                if (!this.e.isModifiable()) {
                                    this.e = GeneratedMessageLite.mutableCopy(this.e);
                                }
                                this.e.add(input.readMessage(CampaignProto.ThickContent.parser(), registry));
                            }
                        }
                        else {
                            done = true;
                        }
                    }
                    catch (InvalidProtocolBufferException ex) {
                        // Errors leave as a RuntimeException around an
                        // InvalidProtocolBufferException that carries this partly parsed message.
                        throw new RuntimeException(ex.setUnfinishedMessage(this));
                    }
                    catch (IOException ex) {
                        throw new RuntimeException(new InvalidProtocolBufferException(ex.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return DEFAULT_INSTANCE;
            }
            case VISIT: {
                final GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor)arg0;
                final i other = (i)arg1;
                this.e = visitor.visitList(this.e, other.e);
                // Presence is judged by being non-zero, so merging from a message whose f is 0
                // keeps this value.
                this.f = visitor.visitLong(this.f != 0L, this.f, other.f != 0L, other.f);
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    this.bitField0_ |= other.bitField0_;
                }
                return this;
            }
            case MAKE_IMMUTABLE: {
                // Only the list has mutable state to freeze; the long is a plain value.
                this.e.makeImmutable();
                return null;
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case NEW_BUILDER: {
                return new i.a_2();
            }
            case NEW_MUTABLE_INSTANCE: {
                return new i();
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }
    }
}

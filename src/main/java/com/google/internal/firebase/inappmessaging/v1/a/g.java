/*
 * Holds a protobuf-lite message whose field 1 is a string, fields 2 and 4 are single nested
 * messages, and field 3 is a repeated list of messages. Callers change it through the nested
 * builder a_2, whose setters call copyOnWrite and then the private setters. writeTo and
 * getSerializedSize encode the same set fields in field order, and the size is cached after it is
 * first worked out. dynamicMethod is the hook the protobuf runtime calls to parse bytes, merge two
 * messages, freeze the list, and hand out the default instance, the parser and new objects.
 */
package com.google.internal.firebase.inappmessaging.v1.a;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.Internal;

import java.io.IOException;

public final class g extends GeneratedMessageLite<g, g.a_2> implements com.google.internal.firebase.inappmessaging.v1.a.h {
    /**
     * Shared empty message, made immutable in the static block; newBuilder, the builder
     * constructor and the parser all start from it, so it must not be changed in place.
     */
    private static final g DEFAULT_INSTANCE;
    /**
     * Created lazily in GET_PARSER; volatile so that the double-checked locking there hands other
     * threads a fully built parser.
     */
    private static volatile Parser<g> PARSER;
    private int bitField0_;
    /**
     * Field 1. An empty string means unset, so it is skipped when writing and loses to a non-empty
     * value in VISIT.
     */
    private String e_3 = "";
    /**
     * Field 4. Null means unset, and c() hides the null by returning the nested type's default
     * instance.
     */
    private com.google.developers.mobile.targeting.proto.a_2.a_3 h;
    private com.google.internal.firebase.inappmessaging.v1.a.e f;
    /**
     * Field 3. It starts as the shared empty list, which cannot be changed, so every add must
     * first go through a mutable copy, either via h() or via the check in the field 3 parse case.
     */
    private Internal.ProtobufList<com.google.internal.firebase.inappmessaging.v1.a.a_2> g_2 = emptyProtobufList();
    
    static {
        (DEFAULT_INSTANCE = new g()).makeImmutable();
    }
    
    private g() {
    }
    
    public static g getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
    
    public String a() {
        return this.e_3;
    }
    
    /**
     * Private, so only the builder and parsing write the field; a null throws NullPointerException
     * before the assignment, leaving the old value in place.
     */
    private void a(final String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.e_3 = value;
    }
    
    public com.google.internal.firebase.inappmessaging.v1.a.e b() {
        com.google.internal.firebase.inappmessaging.v1.a.e result;
        // Never returns null. An unset field 2 reads as e's default instance, so unset and default look
        // the same here; writeTo and getSerializedSize test the field itself instead.
        if (this.f == null) {
            result = com.google.internal.firebase.inappmessaging.v1.a.e.getDefaultInstance();
        }
        else {
            result = this.f;
        }
        return result;
    }
    
    private void a(final com.google.internal.firebase.inappmessaging.v1.a.e value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.f = value;
    }
    
    // Replaces the list with a mutable copy when it cannot be changed
    private void h() {
        if (!this.g_2.isModifiable()) {
            this.g_2 = GeneratedMessageLite.mutableCopy(this.g_2);
        }
    }
    
    /**
     * Appends every element of values after the list is made mutable; existing elements stay, so
     * calling it twice adds both sets in order.
     */
    private void a(final Iterable<? extends com.google.internal.firebase.inappmessaging.v1.a.a_2> values) {
        this.h();
        com.google.protobuf.AbstractMessageLite.addAll(values, this.g_2);
    }
    
    public com.google.developers.mobile.targeting.proto.a_2.a_3 c() {
        com.google.developers.mobile.targeting.proto.a_2.a_3 result;
        if (this.h == null) {
            result = com.google.developers.mobile.targeting.proto.a_2.a_3.getDefaultInstance();
        }
        else {
            result = this.h;
        }
        return result;
    }
    
    /**
     * Same null rule as the other setters; a message already in field 4 is replaced, not merged.
     */
    private void a(final com.google.developers.mobile.targeting.proto.a_2.a_3 value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.h = value;
    }
    
    /**
     * Starts a builder from the default instance, so a fresh builder has no field set.
     */
    public static g.a_2 newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    
    /**
     * Each setter calls copyOnWrite before touching instance, so a message already returned by
     * build keeps its values when the builder is used again.
     */
    public static final class a_2 extends GeneratedMessageLite.Builder<g, g.a_2> implements com.google.internal.firebase.inappmessaging.v1.a.h
    {
        private a_2() {
            super(g.DEFAULT_INSTANCE);
        }
        
        public g.a_2 a(final String value) {
            this.copyOnWrite();
            this.instance.a(value);
            return this;
        }
        
        public g.a_2 a(final com.google.internal.firebase.inappmessaging.v1.a.e value) {
            this.copyOnWrite();
            this.instance.a(value);
            return this;
        }
        
        /**
         * Adds to field 3 rather than replacing its contents.
         */
        public g.a_2 a(final Iterable<? extends com.google.internal.firebase.inappmessaging.v1.a.a_2> values) {
            this.copyOnWrite();
            this.instance.a(values);
            return this;
        }
        
        public g.a_2 a(final com.google.developers.mobile.targeting.proto.a_2.a_3 value) {
            this.copyOnWrite();
            this.instance.a(value);
            return this;
        }
    }
    
    @Override
    public void writeTo(final CodedOutputStream output) throws IOException {
        // Fields are written in number order and only when set. An empty string counts as unset,
        // so "" is never written. getSerializedSize must skip exactly the same fields, or the cached size will
        // not match the bytes.
        if (!this.e_3.isEmpty()) {
            output.writeString(1, this.a());
        }
        if (this.f != null) {
            output.writeMessage(2, this.b());
        }
        // Each list entry is written as its own field 3 record, so an empty list writes nothing
        // and the entries keep their order.
        for (int i = 0; i < this.g_2.size(); ++i) {
            output.writeMessage(3, this.g_2.get(i));
        }
        if (this.h != null) {
            output.writeMessage(4, this.c());
        }
    }
    
    @Override
    public int getSerializedSize() {
        // memoizedSerializedSize caches the serialized size. -1 means it is not yet computed, so the sum below is
        // worked out once and then reused.
        final int c = this.memoizedSerializedSize;
        if (c != -1) {
            return c;
        }
        int size = 0;
        if (!this.e_3.isEmpty()) {
            size = 0 + CodedOutputStream.computeStringSize(1, this.a());
        }
        if (this.f != null) {
            size += CodedOutputStream.computeMessageSize(2, this.b());
        }
        for (int i = 0; i < this.g_2.size(); ++i) {
            size += CodedOutputStream.computeMessageSize(3, this.g_2.get(i));
        }
        if (this.h != null) {
            size += CodedOutputStream.computeMessageSize(4, this.c());
        }
        // Worked example: with only field 1 set to "abc", the size is 1 tag byte + 1 length byte +
        // 3 bytes of text = 5.
        return this.memoizedSerializedSize = size;
    }
    
    @Override
    protected final Object dynamicMethod(final MethodToInvoke methodToInvoke, final Object arg0, final Object arg1) {
        // The runtime calls this with one MethodToInvoke at a time; arg0 and arg1 are used only by
        // MERGE_FROM_STREAM (input stream and extension registry) and VISIT (visitor and other
        // message).
        switch (methodToInvoke) {
            default: {
                throw new UnsupportedOperationException();
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // The unsynchronized test skips the lock once the parser exists, and the second
                // test inside the lock stops two threads from both creating one.
                if (PARSER == null) {
                    synchronized (g.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<g>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
            case MERGE_FROM_STREAM: {
                final com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                final com.google.protobuf.ExtensionRegistryLite registry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                boolean done = false;
                // Reads tags until the end marker 0 or a field that skipField refuses; fields may
                // arrive in any order and more than once, so the order of the cases below does not
                // matter.
                while (!done) {
                    try {
                        final int tag = input.readTag();
                        switch (tag) {
                            default: {
                                // Unknown tags are passed to skipField, and a false result stops the loop.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                            case 0: {
                                done = true;
                                break;
                            }
                            // Tag 34 is field 4 as length-delimited (4<<3|2). If field 4 was
                            // already set, the new message is merged into a builder of the old
                            // one, so a second occurrence combines with the first instead of
                            // replacing it.
                            case 34: {
                                com.google.developers.mobile.targeting.proto.a_2.a_3.a_4 builder;
                                if (this.h != null) {
                                    builder = this.h.toBuilder();
                                }
                                else {
                                    builder = null;
                                }
                                this.h = input.readMessage(com.google.developers.mobile.targeting.proto.a_2.a_3.parser(), registry);
                                if (builder != null) {
                                    builder.mergeFrom(this.h);
                                    this.h = builder.buildPartial();
                                }
                                break;
                            }
                            // Tag 26 is field 3 (3<<3|2); each occurrence appends one element,
                            // copying the list first if it cannot yet be changed.
                            case 26: {
                                if (!this.g_2.isModifiable()) {
                                    this.g_2 = GeneratedMessageLite.mutableCopy(this.g_2);
                                }
                                this.g_2.add(input.readMessage(com.google.internal.firebase.inappmessaging.v1.a.a_2.parser(), registry));
                                break;
                            }
                            // Tag 18 is field 2 (2<<3|2), merged with any earlier value the same
                            // way as field 4.
                            case 18: {
                                com.google.internal.firebase.inappmessaging.v1.a.e.a_2 builder;
                                if (this.f != null) {
                                    builder = this.f.toBuilder();
                                }
                                else {
                                    builder = null;
                                }
                                this.f = input.readMessage(com.google.internal.firebase.inappmessaging.v1.a.e.parser(), registry);
                                if (builder != null) {
                                    builder.mergeFrom(this.f);
                                    this.f = builder.buildPartial();
                                }
                                break;
                            }
                            // Tag 10 is field 1 (1<<3|2); a later occurrence replaces the earlier
                            // string, and bytes that are not valid UTF-8 make the read throw
                            // InvalidProtocolBufferException.
                            case 10: {
                                this.e_3 = input.readStringRequireUtf8();
                                break;
                            }
                        }
                    }
                    catch (InvalidProtocolBufferException ex) {
                        // Parse errors leave as a RuntimeException wrapping an
                        // InvalidProtocolBufferException that carries this partly filled message;
                        // a plain IOException is first turned into one.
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
                final g other = (g)arg1;
                // A string counts as present only when non-empty, so merging from a message whose
                // field 1 is "" leaves this field alone.
                this.e_3 = visitor.visitString(!this.e_3.isEmpty(), this.e_3, !other.e_3.isEmpty(), other.e_3);
                // Null means absent for both single message fields; under the merge visitor, two
                // present messages are merged rather than one replacing the other.
                this.f = visitor.visitMessage(this.f, other.f);
                this.g_2 = visitor.visitList(this.g_2, other.g_2);
                this.h = visitor.visitMessage(this.h, other.h);
                // bitField0_ is combined only for this one visitor.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    this.bitField0_ |= other.bitField0_;
                }
                return this;
            }
            case MAKE_IMMUTABLE: {
                // Freezes field 3, so any later add has to copy it first; this is what h() and the
                // field 3 parse case check for.
                this.g_2.makeImmutable();
                return null;
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case NEW_BUILDER: {
                return new g.a_2();
            }
            case NEW_MUTABLE_INSTANCE: {
                return new g();
            }
        }
    }
}

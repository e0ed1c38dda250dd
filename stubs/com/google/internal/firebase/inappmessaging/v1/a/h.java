// Stand-in for the protobuf-lite accessor interface of g.
package com.google.internal.firebase.inappmessaging.v1.a;

public interface h extends com.google.protobuf.MessageLiteOrBuilder {
}

// Stand-in for the protobuf-lite accessor interface of i.
package com.google.internal.firebase.inappmessaging.v1.a;

public interface j extends com.google.protobuf.MessageLiteOrBuilder {
}

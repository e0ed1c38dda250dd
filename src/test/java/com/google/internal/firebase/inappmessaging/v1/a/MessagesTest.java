/*
 * Serializes two generated protobuf messages and parses them back. It checks that the fields
 * survive, that the byte count matches getSerializedSize, and that fields left at their default
 * add no bytes.
 */
package com.google.internal.firebase.inappmessaging.v1.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.google.developers.mobile.targeting.proto.a_2.a_3;

import org.junit.Test;

import java.util.Arrays;

public class MessagesTest {

    @Test
    public void gRoundTripKeepsItsFields() throws Exception {
        g message = g.newBuilder().a("campaign").a(e.getDefaultInstance()).a(Arrays.asList(a_2.parser().parseFrom(new byte[0]))).a(a_3.getDefaultInstance()).build();
        byte[] bytes = message.toByteArray();
        assertEquals(message.getSerializedSize(), bytes.length);

        g parsed = g.getDefaultInstance().getParserForType().parseFrom(bytes);
        assertEquals("campaign", parsed.a());
        // The sub-message was set explicitly, so it is written even though empty, and parsing
        // builds a fresh instance instead of returning the shared default.
        assertNotSame(e.getDefaultInstance(), parsed.b());
        assertEquals(bytes.length, parsed.toByteArray().length);
        // Unset fields are not written: the default message is empty.
        assertEquals(0, g.getDefaultInstance().toByteArray().length);
        assertSame(e.getDefaultInstance(), g.getDefaultInstance().b());
    }

    @Test
    public void iRoundTripKeepsItsLongAndSkipsZero() throws Exception {
        i message = i.newBuilder().a(300L).build();
        byte[] bytes = message.toByteArray();
        // Three bytes: one tag byte plus two varint bytes, since 300 needs nine bits and each
        // varint byte carries seven.
        assertEquals(3, bytes.length);
        assertEquals(300L, i.parser().parseFrom(bytes).b());
        assertEquals(0, i.newBuilder().a(0L).build().getSerializedSize());
        assertEquals(0, i.parser().parseFrom(bytes).a().size());
    }
}

/*
 * Sends InvocationMessage objects by unicast to a local port and checks that a UdpUnicastReceiver
 * subscriber gets raw buffers that deserialize to the same type, method name, parameters and
 * serial number, in sending order. It then sends one message encrypted twice with the same
 * password and checks that the two buffers differ yet still decrypt.
 */
package bribeNia.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import bribeNia.main.lib.Invokable;
import bribeNia.util.UdpUtils;

class UdpUnicastReceiverTest {

    @Test
    void subscriberGetsEachInvocationMessageSentToTheAddress() throws Exception {
        BlockingQueue<byte[]> buffers = new LinkedBlockingQueue<byte[]>();
        // Each raw buffer goes into the queue; if none arrives within five seconds, poll returns
        // null and the test fails instead of hanging.
        UdpUnicastReceiver.getInstance("127.0.0.1", 47811).subscribe(buffers::add);

        for (long serialNumber = 1; serialNumber <= 2; serialNumber++) {
            InvocationMessage message = new InvocationMessage();
            message.setType(InvocationMessage.INVOCATION);
            message.setMethodName("SomeClass.someMethod");
            message.addParameter("text");
            // The Long serial number as a parameter makes each message's list distinct, e.g.
            // List.of("text", 1L).
            message.addParameter(serialNumber);
            message.setSerialNumber(serialNumber);
            UdpUtils.sendMessage(message, false, null, Invokable.UNICAST, "127.0.0.1", 47811);
        }

        // Expecting serial 1 before 2 relies on loopback delivering in sending order.
        for (long serialNumber = 1; serialNumber <= 2; serialNumber++) {
            InvocationMessage received = UdpUtils.deSerializeInvocationMessage(buffers.poll(5, TimeUnit.SECONDS), null);
            assertEquals(InvocationMessage.INVOCATION, received.getType());
            assertEquals("SomeClass.someMethod", received.getMethodName());
            assertEquals(List.of("text", serialNumber), received.getParameters());
            assertEquals(serialNumber, received.getSerialNumber());
        }

        // encrypted twice, the same message gives other bytes:
        InvocationMessage message = new InvocationMessage();
        message.setMethodName("SomeClass.someMethod");
        UdpUtils.sendMessage(message, true, "secret", Invokable.UNICAST, "127.0.0.1", 47811);
        UdpUtils.sendMessage(message, true, "secret", Invokable.UNICAST, "127.0.0.1", 47811);
        byte[] first = buffers.poll(5, TimeUnit.SECONDS);
        byte[] second = buffers.poll(5, TimeUnit.SECONDS);
        // The buffers differ because each encryption draws a new salt and IV.
        assertFalse(Arrays.equals(first, second));
        // Decrypting with "secret" reads the method name back.
        assertEquals("SomeClass.someMethod", UdpUtils.deSerializeInvocationMessage(second, "secret").getMethodName());
    }
}

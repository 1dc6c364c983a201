/*
 * Runs Invokable subclasses and Invokers in one JVM over multicast. Checks invocation results, the
 * outcomes for unknown methods and classes, password separation, pings, deduplicated service
 * discovery and termination. Methods are addressed by simple class name plus method name.
 */
package bribeNia.main.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import bribeNia.exceptions.NoInvokableResponseException;
import bribeNia.main.InvocationMessage;
import bribeNia.main.UdpMulticastReceiver;
import bribeNia.util.UdpUtils;

class InvokerTest {

    public static class Calculator extends Invokable {
        public Integer add(Integer a, Integer b) {
            return a + b;
        }

        /**
         * Mixes a nullable String with a primitive int parameter.
         */
        public String label(String name, int number) {
            return name + number;
        }
    }

    public static class Vault extends Invokable {
        public Vault(String password) {
            super(password);
        }

        public String open() {
            return "opened";
        }
    }

    public static class Worker extends Invokable {
        public String work() {
            return "working";
        }
    }

    @Test
    void invokeReturnsTheResultOfTheInvokablesMethod() throws Exception {
        new Calculator();
        Invoker invoker = new Invoker();

        assertEquals(5, invoker.invoke("Calculator.add", 2, 3));
        // A method the Invokable lacks comes back as a NoSuchMethodException result, not a thrown
        // exception; an unknown class gets no answer, so invoke throws.
        assertInstanceOf(NoSuchMethodException.class, invoker.invoke("Calculator.subtract", 2, 3));
        assertThrows(NoInvokableResponseException.class, () -> invoker.invoke("Abacus.add", 2, 3));
        // A null argument passes through: "null" + 7 gives "null7".
        assertEquals("null7", invoker.invoke("Calculator.label", null, 7));
        // terminate exists on Invokable, as the last test shows, yet an invocation of it returns
        // NoSuchMethodException.
        assertInstanceOf(NoSuchMethodException.class, invoker.invoke("Calculator.terminate"));
    }

    @Test
    void invokableWithPasswordAnswersOnlyInvokerWithIt() throws Exception {
        new Vault("secret");
        BlockingQueue<byte[]> buffers = new LinkedBlockingQueue<byte[]>();
        // Subscribing to the shared multicast receiver sees every datagram on the group, including
        // the Vault's response.
        UdpMulticastReceiver.getInstance().subscribe(buffers::add);

        assertEquals("opened", new Invoker("secret").invoke("Vault.open"));
        // Without the password no readable answer comes, and invoke throws after its two-second
        // wait.
        assertThrows(NoInvokableResponseException.class, () -> new Invoker().invoke("Vault.open"));

        // the response travels encrypted too:
        InvocationMessage message;
        // Skips datagrams until one decrypts with "secret" to a RESPONSE. Meanwhile no buffer read
        // unencrypted may carry "opened", showing the response is never sent in plain form.
        do {
            byte[] buffer = buffers.poll(5, TimeUnit.SECONDS);
            assertNotNull(buffer);
            InvocationMessage unencryptedMessage = UdpUtils.deSerializeInvocationMessage(buffer, null);
            assertFalse(unencryptedMessage != null && "opened".equals(unencryptedMessage.getResponse()));
            message = UdpUtils.deSerializeInvocationMessage(buffer, "secret");
        } while (message == null || message.getType() != InvocationMessage.RESPONSE);
    }

    @Test
    void pingTellsWhetherAnInvokableHasTheMethod() {
        new Calculator();
        Invoker invoker = new Invoker();

        assertTrue(invoker.ping("Calculator.add", 2, 3));
        // No pong comes for a method the Calculator lacks, so ping returns false after its full
        // wait.
        assertFalse(invoker.ping("Calculator.subtract", 2, 3));
    }

    @Test
    void discoverServicesListsEachMethodOnce() {
        new Calculator();
        // Two instances of the same class answer with identical signatures, yet discovery must
        // list add once.
        new Calculator();

        // Matching uses the full class name from getName, since the signature is built from it.
        long found = new Invoker().discoverServices().stream()
                .filter(service -> service.toString().equals("java.lang.Integer " + Calculator.class.getName() + ".add(java.lang.Integer, java.lang.Integer)"))
                .count();
        assertEquals(1, found);
    }

    @Test
    void terminatedInvokableStopsAnswering() throws Exception {
        Worker worker = new Worker();
        Invoker invoker = new Invoker();
        assertEquals("working", invoker.invoke("Worker.work"));

        // After terminate the worker no longer answers, so invoke throws once its wait ends.
        worker.terminate();
        assertThrows(NoInvokableResponseException.class, () -> invoker.invoke("Worker.work"));
    }
}

package bribeNia.main.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import bribeNia.exceptions.NoInvokableResponseException;

class InvokerTest {

    public static class Calculator extends Invokable {
        public Integer add(Integer a, Integer b) {
            return a + b;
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
        assertInstanceOf(NoSuchMethodException.class, invoker.invoke("Calculator.subtract", 2, 3));
        assertThrows(NoInvokableResponseException.class, () -> invoker.invoke("Abacus.add", 2, 3));
    }

    @Test
    void invokableWithPasswordAnswersOnlyInvokerWithIt() throws Exception {
        new Vault("secret");

        assertEquals("opened", new Invoker("secret").invoke("Vault.open"));
        assertThrows(NoInvokableResponseException.class, () -> new Invoker().invoke("Vault.open"));
    }

    @Test
    void pingTellsWhetherAnInvokableHasTheMethod() {
        new Calculator();
        Invoker invoker = new Invoker();

        assertTrue(invoker.ping("Calculator.add", 2, 3));
        assertFalse(invoker.ping("Calculator.subtract", 2, 3));
    }

    @Test
    void discoverServicesListsEachMethodOnce() {
        new Calculator();
        new Calculator();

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

        worker.terminate();
        assertThrows(NoInvokableResponseException.class, () -> invoker.invoke("Worker.work"));
    }
}

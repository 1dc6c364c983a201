// Run after the build (mvn -B test) with:
//   java -DbribeNia.multicastInterface=lo -cp target/classes example/Example.java

import java.util.concurrent.CountDownLatch;

import bribeNia.main.SubscriptionHandler;
import bribeNia.main.lib.Invokable;
import bribeNia.main.lib.Invoker;

public class Example {

    // any JVM that has an instance of an Invokable subclass answers the invocations of its public methods:
    public static class Greeter extends Invokable {
        public String greet(String name) {
            return "Hello " + name + "!";
        }

        public Integer add(Integer a, Integer b) {
            return a + b;
        }
    }

    public static void main(String[] args) throws Exception {
        // Constructing the instance is enough for this JVM to answer calls to Greeter; the tests
        // do the same without keeping the reference.
        new Greeter();

        Invoker invoker = new Invoker();
        System.out.println("greet: " + invoker.invoke("Greeter.greet", "World"));
        System.out.println("add: " + invoker.invoke("Greeter.add", 2, 3));
        System.out.println("ping: " + invoker.ping("Greeter.greet", "World"));
        System.out.println("services: " + invoker.discoverServices());

        CountDownLatch delivered = new CountDownLatch(1);
        SubscriptionHandler subscriptionHandler = SubscriptionHandler.getInstance();
        subscriptionHandler.addSubscription("news", (topic, payload) -> {
            System.out.println("published on " + topic + ": " + payload);
            delivered.countDown();
        });
        // Published on news.sport, the message reaches the subscriber of its parent topic news.
        subscriptionHandler.publish("news.sport", "bribeNia wins");
        delivered.await();
        // The receiving threads loop forever, so the JVM is ended explicitly once the delivery has
        // been seen.
        System.exit(0);
    }
}

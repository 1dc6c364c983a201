/*
 * Checks SubscriptionHandler delivery: topics match regardless of case and are delivered
 * upper-cased, a subscriber to a topic also gets messages on its subtopics, messages arrive one at
 * a time in publish order, and removing a subscription stops delivery. The second test repeats
 * delivery with a password set. Each test builds its own handler.
 */
package bribeNia.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import bribeNia.main.lib.TopicSubscriber;

class SubscriptionHandlerTest {

    @Test
    void publishedMessageReachesSubscribersOfTheTopicAndItsParents() throws Exception {
        SubscriptionHandler subscriptionHandler = new SubscriptionHandler();
        BlockingQueue<String> news = new LinkedBlockingQueue<String>();
        BlockingQueue<String> weather = new LinkedBlockingQueue<String>();
        TopicSubscriber newsSubscriber = (topic, payload) -> news.add(topic + ": " + payload);
        subscriptionHandler.addSubscription("NEWS", newsSubscriber);
        subscriptionHandler.addSubscription("NEWS.WEATHER", (topic, payload) -> weather.add(topic + ": " + payload));

        subscriptionHandler.publish("news.sport", "goal");
        // The topic comes back upper-cased although it was published in lower case.
        assertEquals("NEWS.SPORT: goal", news.poll(5, TimeUnit.SECONDS));
        // delivered one at a time, in the order published:
        for (int i = 0; i < 50; i++)
            subscriptionHandler.publish("news", i);
        for (int i = 0; i < 50; i++)
            assertEquals("NEWS: " + i, news.poll(5, TimeUnit.SECONDS));

        // Removes with a lower-case name a subscription that was added as "NEWS".
        subscriptionHandler.removeSubscription("news", newsSubscriber);
        subscriptionHandler.publish("news.sport", "another goal");
        // Waits the full two seconds to show that nothing arrives.
        assertNull(news.poll(2, TimeUnit.SECONDS));
        // The NEWS.WEATHER subscriber got neither the news.sport nor the news messages, so
        // delivery goes up to parent topics only, not to sibling or child topics.
        assertTrue(weather.isEmpty());
    }

    @Test
    void publishingWithPasswordReachesTheSubscribers() throws Exception {
        SubscriptionHandler subscriptionHandler = new SubscriptionHandler();
        subscriptionHandler.setPublishSubscribePassword("secret");
        BlockingQueue<Object> alerts = new LinkedBlockingQueue<Object>();
        subscriptionHandler.addSubscription("alerts", (topic, payload) -> alerts.add(payload));

        subscriptionHandler.publish("alerts", "fire");
        assertEquals("fire", alerts.poll(5, TimeUnit.SECONDS));
    }
}

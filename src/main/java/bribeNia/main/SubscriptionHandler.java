/*
 * Topic-based publish/subscribe built on the invocation mechanism. publish multicasts an
 * invocation of xxDeliverPublishedMessage. Every SubscriptionHandler that receives it, through its
 * Invokable listener thread, looks up the subscribers of that topic and of its parent topics and
 * calls each one. Topics are compared in upper case, and subscriber lists are copied under the
 * lock so that callbacks run without holding it.
 */
package bribeNia.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import bribeNia.main.lib.Invokable;
import bribeNia.main.lib.TopicSubscriber;
import bribeNia.util.UdpUtils;

public class SubscriptionHandler extends Invokable {

    private static SubscriptionHandler instance;
    private String publishSubscribePassword;
    /**
     * Keys are always stored in upper case. A list may hold the same subscriber more than once.
     */
    private HashMap<String, ArrayList> subscriptionHash;        // contains subscription-names as keys and ArrayLists of the objects interested in 
                                                                // receiving messages belonging to that subscription(which the TopicSubscriber interface have.)

    public static SubscriptionHandler getInstance() {
        // Not synchronized, so two threads calling this at once could each create an instance.
        if (instance == null) {
            instance = new SubscriptionHandler();
        }

        return instance;
    }

    public SubscriptionHandler() {
        subscriptionHash = new HashMap<String, ArrayList>();
        // the listener thread of Invokable delivers the published messages, one at a time
    }

    /**
     * The same password encrypts outgoing publications and, through setPassword, lets the
     * inherited listener decrypt incoming ones. Null turns both off.
     */
    public void setPublishSubscribePassword(String passord) {
        publishSubscribePassword = passord;
        setPassword(passord);

    }

    /**
     * Adding the same subscriber twice to a topic makes it receive each message twice.
     */
    public synchronized void addSubscription(String topic, TopicSubscriber topicSubscriber) {
        topic = topic.toUpperCase();

        if (!subscriptionHash.containsKey(topic)) {
            subscriptionHash.put(topic, new ArrayList());
        }

        ArrayList subscribers = subscriptionHash.get(topic);
        subscribers.add(topicSubscriber);
    }

    /**
     * Removes only one occurrence of the subscriber. Unknown topics are ignored, and an emptied
     * list stays in the map.
     */
    public synchronized void removeSubscription(String topic, TopicSubscriber topicSubscriber) {
        topic = topic.toUpperCase();
        if (subscriptionHash.containsKey(topic)) {
            ArrayList subscribers = subscriptionHash.get(topic);
            if (subscribers.contains(topicSubscriber))
                subscribers.remove(topicSubscriber);
        }
    }
    
    // every SubscriptionHandler that gets the message, in this JVM and in others, delivers it to its subscribers of the topic
    public void publish(String topic, Object payload) throws IOException {
        // The "SubscriptionHandler." prefix matches getSimpleName in Invokable.getMethod, so only
        // instances of this exact class respond.
        InvocationMessage invocationMessage = new InvocationMessage();
        invocationMessage.setType(InvocationMessage.INVOCATION);
        // The method name must match xxDeliverPublishedMessage below, and the two added parameters
        // must match its parameter types.
        invocationMessage.setMethodName("SubscriptionHandler.xxDeliverPublishedMessage");
        invocationMessage.addParameter(topic);
        invocationMessage.addParameter(new SubscriptionMessage(payload));
        // Encrypts only when a password has been set.
        UdpUtils.sendMessage(invocationMessage, publishSubscribePassword != null, publishSubscribePassword, MULTICAST, null, 0);
    }

    /**
     * A subscriber registered under both "NEWS" and "NEWS.SPORT" gets a "news.sport" message
     * twice, once for each list.
     */
    public void xxDeliverPublishedMessage(String topic, SubscriptionMessage subscriptionMessage) {
        topic = topic.toUpperCase();
        ArrayList relevantTopicsLists = getRelevantTopicLists(topic); 
        
        for (int i=0;i<relevantTopicsLists.size();i++){
            ArrayList subscribers = (ArrayList)relevantTopicsLists.get(i);
            notifyTopicSubscribers(topic, subscriptionMessage, subscribers);
        }        
    }

    // copies of the subscriber lists whose topic equals the given topic or is a dot-separated parent of it
    private synchronized ArrayList getRelevantTopicLists(String topic){
        ArrayList relevantTopicLists = new ArrayList();
         
        Iterator topics = subscriptionHash.keySet().iterator();
        while (topics.hasNext()){
            String tempTopic = (String)topics.next();
            // A published "NEWS.SPORT.GOLF" matches the keys "NEWS", "NEWS.SPORT" and
            // "NEWS.SPORT.GOLF", but not "NEWS.SPO", because a parent must end at a dot.
            if (tempTopic.equals(topic) || topic.startsWith(tempTopic + "."))
                relevantTopicLists.add(new ArrayList(subscriptionHash.get(tempTopic)));
        }
        return relevantTopicLists;
    }
    
    /**
     * Each subscriber is called with the upper-cased topic. An exception from one subscriber is
     * printed and does not stop delivery to the rest.
     */
    private void notifyTopicSubscribers(String topic, SubscriptionMessage subscriptionMessage, ArrayList subscribers){
        for (int i=0;i<subscribers.size();i++){
            TopicSubscriber topicSubscriber = (TopicSubscriber)subscribers.get(i);
            
            try {
                topicSubscriber.deliverMessage(topic, subscriptionMessage.getPayload());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

package bribeNia.main.lib;

/* Implemented by the objects that want to receive the messages published on a topic they subscribed to 
   through the SubscriptionHandler.
*/
public interface TopicSubscriber {

    /**
     * topic is the one published on, e.g. NEWS.SPORT for a subscriber of news.
     */
    void deliverMessage(String topic, Object payload);
}

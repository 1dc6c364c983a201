/*
 * Callback for receivers that hand each raw received datagram to interested objects.
 */
package bribeNia.main;

public interface MessageSubscriber {

    void addMessageToQue(byte[] message);
}

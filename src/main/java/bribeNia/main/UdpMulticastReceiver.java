/*
 * Hands every multicast datagram to the registered MessageSubscriber objects. One lazily created
 * instance owns a listener thread whose socket is opened before the thread starts, and that thread
 * passes each received buffer to each subscriber's queue. Subscribing and dispatching share the
 * subscriber map under the instance's lock.
 */
package bribeNia.main;

import java.util.HashMap;
import java.util.Iterator;

import bribeNia.main.lib.Invokable;
import bribeNia.util.UdpUtils;

public class UdpMulticastReceiver implements Runnable {

    private static UdpMulticastReceiver instance;
    /**
     * Used as a set: only the keys matter and the values stay null.
     */
    private HashMap<MessageSubscriber, Object> subscribers;
    private int transportType = Invokable.MULTICAST;

    
    public static synchronized UdpMulticastReceiver getInstance() {
        if (instance == null) {
            instance = new UdpMulticastReceiver();
        }
        return instance;
    }

    private UdpMulticastReceiver() {
        subscribers = new HashMap<MessageSubscriber, Object>();
        Thread listenerThread = new Thread(this);
        // The socket is registered for the thread before it starts, so datagrams sent right after
        // construction are already captured by it.
        UdpUtils.openReceiveSocket(listenerThread, transportType, null, 0);
        listenerThread.start();
    }
    
    public synchronized void subscribe(MessageSubscriber messageSubscriber){
        if (!subscribers.containsKey(messageSubscriber))
            subscribers.put(messageSubscriber, null);
    }

    @Override
    public void run() {
        while (true) {
            try {
                byte[] buffer = UdpUtils.receiveMessageBuffer(transportType, null, 0, true);
                
                // pass the datagram to each of the subscribers:
                HashMap subs;
                synchronized (this) {
                    // Cloning under the lock lets delivery run without holding it, so a concurrent
                    // subscribe neither blocks nor disturbs the iteration; a newly added
                    // subscriber gets the next datagram.
                    subs = (HashMap) subscribers.clone();
                }
                Iterator iterator = subs.keySet().iterator();
                while (iterator.hasNext()) {
                    MessageSubscriber subscriber = (MessageSubscriber) iterator.next();
                    subscriber.addMessageToQue(buffer);
                }
            } catch (Exception ex) {
                // A failing receive or subscriber is printed and the loop waits for the next
                // datagram; the subscribers not yet reached for that datagram are skipped.
                ex.printStackTrace();
            }
        }
    }
}

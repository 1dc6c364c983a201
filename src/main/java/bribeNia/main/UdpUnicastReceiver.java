/*
 * Singleton that receives unicast datagrams on one thread and passes every buffer to each
 * registered MessageSubscriber. The constructor opens the receive socket before starting that
 * thread.
 */
package bribeNia.main;

import java.util.HashMap;
import java.util.Iterator;

import bribeNia.main.lib.Invokable;
import bribeNia.util.UdpUtils;

public class UdpUnicastReceiver implements Runnable {

    private static UdpUnicastReceiver instance;
    private HashMap<MessageSubscriber, Object> subscribers;
    private String unicastAddress;
    private int port;               // necessary for UDP-comm.
    private int transportType = Invokable.UNICAST;  // unicast

    
    /**
     * The address and port are used only on the first call. Later calls return the existing
     * instance unchanged.
     */
    public static UdpUnicastReceiver getInstance(String address, int port) {
        if (instance == null) {
            instance = new UdpUnicastReceiver(address, port);
        }
        return instance;
    }

    private UdpUnicastReceiver(String address, int port) {
        unicastAddress = address;
        this.port = port;
        subscribers = new HashMap<MessageSubscriber, Object>();
        Thread listenerThread = new Thread(this);
        // The socket is opened before the thread is started.
        UdpUtils.openReceiveSocket(listenerThread, transportType, unicastAddress, port);
        listenerThread.start();
    }
    
    /**
     * Changes only the values that run passes to receiveMessageBuffer on its next receive.
     */
    public void setUnicastAddress(String address, int port){
        unicastAddress = address;
        this.port = port;
    }
    
    /**
     * Map keys serve as a set. The values are always null, and subscribing twice has no effect.
     */
    public synchronized void subscribe(MessageSubscriber messageSubscriber){
        if (!subscribers.containsKey(messageSubscriber))
            subscribers.put(messageSubscriber, null);
    }

    @Override
    public void run() {
        while (true) {
            try {
                System.out.println("waiting for unicast datagram...");
                byte[] buffer = UdpUtils.receiveMessageBuffer(transportType, unicastAddress, port, true);
                System.out.println("Received unicast datagram!");
                
                // pass the datagram to each of the subscribers:
                HashMap subs = (HashMap) subscribers.clone();
                // Iterates a snapshot taken with clone(), so a subscribe during delivery does not
                // disturb this loop.
                Iterator iterator = subs.keySet().iterator();
                while (iterator.hasNext()) {
                    MessageSubscriber subscriber = (MessageSubscriber) iterator.next();
                    // Every subscriber receives the same array object, not a copy.
                    subscriber.addMessageToQue(buffer);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

/*
 * Thread that keeps receiving datagrams and queues them until a consumer takes them.
 * getMessageBuffer blocks until one is available. setUnicastAddress switches the receive settings
 * read by the loop from multicast to a given unicast address and port.
 */
package bribeNia.main;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import bribeNia.main.lib.Invokable;
import bribeNia.util.UdpUtils;

public class UdpMulticastReceiverThread extends Thread {

    /**
     * Unbounded, so the receive loop is never held up by a slow consumer.
     */
    private BlockingQueue messageQueue;
    // transport setup:
    private int transportType = Invokable.MULTICAST;    // multicast/unicast
    private String unicastAddress;
    private int port;               // necessary for UDP-comm.

  
    
    public UdpMulticastReceiverThread(){
        setPriority(Thread.MAX_PRIORITY);
        messageQueue = new LinkedBlockingQueue();
    }
    
    @Override
   public void run(){
       while (true){
            try {
                // A receive or queue failure is printed and the loop keeps going.
                byte[] buffer = UdpUtils.receiveMessageBuffer(transportType, unicastAddress, port, true);
                messageQueue.put(buffer);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
       }
   }
   
    public byte[] getMessageBuffer() throws Exception{
        return (byte[])messageQueue.take();
    }
    
    /**
     * The loop reads these fields on each receive call.
     */
    public void setUnicastAddress(String address, int port){
        this.transportType = Invokable.UNICAST;
        unicastAddress = address;
        this.port = port;
    }

}

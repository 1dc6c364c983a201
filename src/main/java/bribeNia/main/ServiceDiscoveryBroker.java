/*
 * Collects the method lists that local invokables report for one service-discovery request and
 * sends them back as a single SERVICE_RESPONSE. Invokables call addServiceDiscoveryResponse from
 * their own threads. A background thread started by the constructor checks every second whether a
 * request has been quiet for responseDelay ms, and then sends and forgets it. Both maps are keyed
 * by the request's serial number and are only touched inside synchronized methods.
 */
package bribeNia.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import bribeNia.util.UdpUtils;

public class ServiceDiscoveryBroker implements Runnable {

    private static ServiceDiscoveryBroker instance;
    /**
     * Maps each serial number to the descriptions gathered so far, keyed by their toString().
     */
    private HashMap<Long, HashMap> serviceRequestHash;
    /**
     * Maps each serial number to the time, in epoch ms, when a new description was last added.
     * Only serials listed here are ever sent.
     */
    private HashMap<Long, Long> timeStampHash;
    /**
     * Quiet period after the last new description before the collected list is sent.
     */
    private final int responseDelay = 2000;     // 2 Seconds

    
    /**
     * Lazily creates the single broker and starts its sender thread on the first call.
     */
    public static synchronized ServiceDiscoveryBroker getInstance() {
        if (instance == null) {
            instance = new ServiceDiscoveryBroker();
        }
        return instance;
    }

    private ServiceDiscoveryBroker() {
        serviceRequestHash = new HashMap<Long, HashMap>();
        timeStampHash = new HashMap<Long, Long>();
        
        Thread serviceDiscoveryResponseSenderThread = new Thread(this);
        serviceDiscoveryResponseSenderThread.start();
    }
    
     /**
      * Duplicate descriptions, judged by toString(), are dropped. Each new one moves the timestamp
      * forward, so the delay counts from the latest addition. For example, descriptions added at
      * t=0 and t=1500 become due at t=3500 and go out on the next once-per-second check. A call
      * with an empty list creates a map entry but no timestamp.
      */
     public synchronized void addServiceDiscoveryResponse(long serialNumber, ArrayList<ServiceDescription> serviceDescriptionList) {
        // create an responndedServiceDescription-hashmap for the given serial number in the requestHash hash-map:
        if (!serviceRequestHash.containsKey(serialNumber)) {
            serviceRequestHash.put(serialNumber, new HashMap<String, ServiceDescription>());
        }

        HashMap<String, ServiceDescription> serviceDescriptionHash = serviceRequestHash.get(serialNumber);
        for (int i = 0; i < serviceDescriptionList.size(); i++) {
            ServiceDescription serviceDescription = serviceDescriptionList.get(i);
            if (!serviceDescriptionHash.containsKey(serviceDescription.toString())) {
                serviceDescriptionHash.put(serviceDescription.toString(), serviceDescription);
                timeStampHash.put(serialNumber, new java.util.Date().getTime());
            }
        }
    }
     
     @Override
    public void run() {
        while (true) {
            sleep(1000);    // 1 seconds
            sendServiceDiscoveryResponses();     // check if needs to send some service-responses
        }

    }
    
     /**
      * Synchronized so that no new description can slip in between the due check and the removal
      * of the entry.
      */
     private synchronized void sendServiceDiscoveryResponses(){
        // iterate over a copy, since sending a response removes its entry from timeStampHash
        Iterator iterator = new ArrayList<Long>(timeStampHash.keySet()).iterator();
        
        while (iterator.hasNext()){
            long serialNumber = (Long)iterator.next();
            long timeStamp = timeStampHash.get(serialNumber);
            Date now = new java.util.Date();
            
            // more than responseDelay-ms has passed since we received the first response to the service-discovery. We now should send out a consolidated response:
            if (now.getTime() >= timeStamp + responseDelay)
                sendServiceDiscoveryResponse(serialNumber);            
        }
    }
     
      /**
       * Both entries are removed before sending. A later report with the same serial number
       * therefore starts a fresh collection and a second response, instead of joining this one. A
       * send failure is only printed, and the descriptions are lost.
       */
      private synchronized void sendServiceDiscoveryResponse(long serialNumber) {

        ArrayList serviceDescriptionList = new ArrayList<ServiceDescription>();

        HashMap serviceDescriptionHash = serviceRequestHash.get(serialNumber);
        Iterator iterator = serviceDescriptionHash.values().iterator();

        while (iterator.hasNext()) {
            ServiceDescription serviceDescription = (ServiceDescription) iterator.next();
            serviceDescriptionList.add(serviceDescription);
        }

        timeStampHash.remove(serialNumber);
        serviceRequestHash.remove(serialNumber);

        InvocationMessage serviceResponse = new InvocationMessage();
        serviceResponse.setType(InvocationMessage.SERVICE_RESPONSE);
        serviceResponse.setResponse(serviceDescriptionList);
        serviceResponse.setSerialNumber(serialNumber);
        try {
            UdpUtils.sendMessage(serviceResponse, false, null,0, null, 0);
            System.out.println("service response-message sent");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
        /**
         * Swallows interruption, so the sender loop cannot be stopped this way.
         */
        private void sleep(long millis){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        
    }
}

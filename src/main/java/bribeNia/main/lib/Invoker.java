/*
 * Sends invocations, pings and service requests over multicast and collects the matching answers.
 * Each request gets a random serial number whose answer list is registered in answerHash. The
 * caller then waits on this object's monitor while a separate answer thread reads datagrams from
 * the receiver thread, matches them by serial number and wakes the waiter. sendAndWait and
 * addAnswer lock the same object, so wait releases the lock and lets answers be added. A given
 * password encrypts requests and decrypts responses and pongs.
 */
package bribeNia.main.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import bribeNia.exceptions.NoInvokableResponseException;
import bribeNia.main.InvocationMessage;
import bribeNia.main.ServiceDescription;
import bribeNia.main.UdpMulticastReceiverThread;
import bribeNia.util.UdpUtils;

public class Invoker implements Runnable {

    private static Random random = new Random();
    private String password;
    private UdpMulticastReceiverThread receiverThread;
    private HashMap<Long, ArrayList> answerHash;        // contains the serial numbers of the messages waiting for answers as keys 
                                                        // and ArrayLists of the answers received to them
    private final int responseDelay = 2000;             // 2 Seconds
    private final int serviceDiscoveryDelay = 4000;     // 4 Seconds, the service discovery brokers answer 2-3 seconds after the last service description

    public Invoker() {
        init();
    }

    public Invoker(String password) {
        this.password = password;
        init();
    }

    /**
     * The receive socket is opened before either thread starts, so an answer arriving right after
     * the first send is already queued.
     */
    private void init() {
        answerHash = new HashMap<Long, ArrayList>();

        receiverThread = new UdpMulticastReceiverThread();
        UdpUtils.openReceiveSocket(receiverThread, Invokable.MULTICAST, null, 0);
        receiverThread.start();

        Thread answerThread = new Thread(this);
        answerThread.start();
    }

    public Object invoke(String classAndMethodName, Object... parameters) throws NoInvokableResponseException {
        // With firstAnswerOnly true the call returns as soon as any JVM answers, so when several
        // have the method only the first response is used.
        ArrayList responses = sendAndWait(InvocationMessage.INVOCATION, classAndMethodName, parameters, responseDelay, true);
        if (responses.isEmpty())
            throw new NoInvokableResponseException();

        return ((InvocationMessage) responses.get(0)).getResponse();
    }

    public boolean ping(String classAndMethodName, Object... parameters) {
        // True as soon as one pong arrives; false only after the full two seconds pass with none.
        return !sendAndWait(InvocationMessage.PING, classAndMethodName, parameters, responseDelay, true).isEmpty();
    }

    public ArrayList<ServiceDescription> discoverServices() {
        // Waits the whole four seconds, collecting every broker's list instead of stopping at the
        // first.
        ArrayList serviceResponses = sendAndWait(InvocationMessage.SERVICE_REQUEST, null, new Object[0], serviceDiscoveryDelay, false);

        // each JVM answers with its own list: keep each signature once
        HashMap<String, ServiceDescription> serviceDescriptionHash = new HashMap<String, ServiceDescription>();
        for (int i = 0; i < serviceResponses.size(); i++) {
            ArrayList serviceDescriptionList = (ArrayList) ((InvocationMessage) serviceResponses.get(i)).getResponse();
            for (int j = 0; j < serviceDescriptionList.size(); j++) {
                ServiceDescription serviceDescription = (ServiceDescription) serviceDescriptionList.get(j);
                // Keying by the signature string keeps one entry per method, e.g. two Calculator
                // instances yield a single add.
                serviceDescriptionHash.put(serviceDescription.toString(), serviceDescription);
            }
        }
        return new ArrayList<ServiceDescription>(serviceDescriptionHash.values());
    }

    // sends a message and returns the answers to it that arrive within the delay, or only the first one
    private synchronized ArrayList sendAndWait(int type, String classAndMethodName, Object[] parameters, long delay, boolean firstAnswerOnly) {
        InvocationMessage message = new InvocationMessage();
        message.setType(type);
        message.setMethodName(classAndMethodName);
        message.setSerialNumber(random.nextLong());
        for (Object parameter : parameters)
            message.addParameter(parameter);

        ArrayList answers = new ArrayList();
        // The list is registered before sending so that a fast answer is not dropped by addAnswer.
        answerHash.put(message.getSerialNumber(), answers);
        try {
            // Encrypts only when a password was given.
            UdpUtils.sendMessage(message, password != null, password, Invokable.MULTICAST, null, 0);

            long endTime = System.currentTimeMillis() + delay;
            long timeLeft;
            // Loops because wait can return early, through notifyAll for another request's answer
            // or a spurious wakeup. It stops when the deadline passes or, in first-answer mode,
            // when this list gets an entry; e.g. with delay 2000 and an answer at 300 ms it
            // returns after about 300 ms.
            while ((timeLeft = endTime - System.currentTimeMillis()) > 0 && !(firstAnswerOnly && !answers.isEmpty()))
                wait(timeLeft);
        } catch (Exception ex) {
            // A send failure is printed and an empty list is returned, which invoke turns into
            // NoInvokableResponseException.
            ex.printStackTrace();
        }
        // After removal, late answers to this serial number are ignored by addAnswer.
        answerHash.remove(message.getSerialNumber());
        return answers;
    }

    public void run() {
        while (true) {
            try {
                // the responses and pongs travel encrypted with the password, the service responses of the brokers unencrypted:
                byte[] buffer = receiverThread.getMessageBuffer();
                // Without a password both decodes are the same plain read. With one, an
                // unencrypted response or pong fails the first decode and is then accepted only if
                // it is a service response.
                InvocationMessage incomingMessage = UdpUtils.deSerializeInvocationMessage(buffer, password);
                InvocationMessage unencryptedMessage = UdpUtils.deSerializeInvocationMessage(buffer, null);

                if (incomingMessage != null && (incomingMessage.getType() == InvocationMessage.RESPONSE || incomingMessage.getType() == InvocationMessage.PONG)) {
                    addAnswer(incomingMessage);
                } else if (unencryptedMessage != null && unencryptedMessage.getType() == InvocationMessage.SERVICE_RESPONSE) {
                    addAnswer(unencryptedMessage);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private synchronized void addAnswer(InvocationMessage answer) {
        ArrayList answers = answerHash.get(answer.getSerialNumber());
        // Answers to unknown or finished serial numbers are dropped; notifyAll wakes every waiter,
        // and each rechecks its own list.
        if (answers != null) {
            answers.add(answer);
            notifyAll();
        }
    }
}

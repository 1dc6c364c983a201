/*
 * Lets an object receive remote calls carried in datagrams. Each instance, when constructed,
 * subscribes to the shared UdpMulticastReceiver and starts its own thread, which drains a private
 * queue of raw buffers. Each buffer is decrypted and deserialized with the instance's password,
 * then handled by type. Invocations are resolved by reflection against the concrete subclass and
 * answered with a RESPONSE carrying the same serial number. Pings get a PONG when the named method
 * resolves. Service requests report the subclass's public methods to ServiceDiscoveryBroker. Every
 * instance sees every message, so the class part of the name decides which one answers.
 */
package bribeNia.main.lib;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import bribeNia.exceptions.ClassNotTargetForInvocationException;
import bribeNia.main.InvocationMessage;
import bribeNia.main.MessageSubscriber;
import bribeNia.main.ServiceDescription;
import bribeNia.main.ServiceDiscoveryBroker;
import bribeNia.main.UdpMulticastReceiver;
import bribeNia.util.UdpUtils;

public abstract class Invokable implements Runnable, MessageSubscriber {

    /**
     * Used both to read incoming buffers and, when non-null, to encrypt outgoing replies.
     */
    private String password;
    private boolean encryptResponse;
    /**
     * Checked only after a buffer has been taken from the queue. terminate therefore ends the loop
     * when the next message arrives, and that message is dropped.
     */
    private boolean stop;
    private BlockingQueue messagesQueue;

    // transport setup:
    private int transportType = MULTICAST;    // multicast/unicast
    private String unicastAddress;
    private int port;               // Not necessary for multicast, but is for UDP-comm.

    public final static int MULTICAST = 1;
    public final static int UNICAST = 2;

    public Invokable() {
        init();
    }

    public Invokable(String password) {
        setPassword(password);
        init();
    }

    /**
     * The queue must exist before subscribing, because the receiver may call addMessageToQue at
     * once.
     */
    private void init() {
        messagesQueue = new LinkedBlockingQueue();

        UdpMulticastReceiver udpMulticastReceiver = UdpMulticastReceiver.getInstance();
        udpMulticastReceiver.subscribe(this);

        startUdpListener();
    }
    
    private void startUdpListener() {
        Thread listenerThread = new Thread(this);
        listenerThread.start();
    }

    public void setPassword(String password) {
        this.password = password;
        encryptResponse = password != null;
    }

    /**
     * Runs on the thread started in init. Messages with other type codes, such as responses, pongs
     * or service responses, and null results from deserialization are ignored. An exception from
     * any step is printed and the loop keeps going.
     */
    public void run() {
        while (true) {
            try {
                byte[] buffer = (byte[])messagesQueue.take();

                if (stop) {
                    break;
                }

                InvocationMessage incomingMessage = UdpUtils.deSerializeInvocationMessage(buffer, password);

                if (incomingMessage != null && incomingMessage.getType() == InvocationMessage.INVOCATION) {
                    System.out.println("Invokable reveived invocation-message");
                    processInvocationMessage(incomingMessage);
                } else if (incomingMessage != null && incomingMessage.getType() == InvocationMessage.PING) {
                    System.out.println("Invokable reveived ping-message");
                    processPingMessage(incomingMessage);
                } else if (incomingMessage != null && incomingMessage.getType() == InvocationMessage.SERVICE_REQUEST) {
                    System.out.println("Invokable reveived service request");
                    processServiceRequest(incomingMessage);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Only public methods declared directly by the concrete class are listed, not inherited ones.
     * For example, a class a.b.Calc with public int add(int,int) yields the name "a.b.Calc.add",
     * return type int and parameter types [int, int].
     */
    private void processServiceRequest(InvocationMessage serviceRequest){
        // 1. create a list with all the methods implemented by the class that extends Invokable(me):
        Class c = this.getClass();
        Method[] methods = c.getMethods();
        ArrayList<ServiceDescription> methodList = new ArrayList<ServiceDescription>();
        
        for (int i=0;i<methods.length;i++){
            Method method = methods[i];
            
            if (method.getDeclaringClass().getName().equals(this.getClass().getName() )){
                ServiceDescription serviceDescription = new ServiceDescription();
                serviceDescription.setMethodName(method.getDeclaringClass().getName() + "." + method.getName());
                serviceDescription.setReturnType(method.getReturnType());
                serviceDescription.setParameterTypes(method.getParameterTypes());
                methodList.add(serviceDescription);
            }
        }
        
        // 2. send the method-list to the service discovery broker:
        ServiceDiscoveryBroker.getInstance().addServiceDiscoveryResponse(serviceRequest.getSerialNumber(), methodList);    
    }
    
    
    
    /**
     * A pong is sent only if getMethod resolves the name for this class. A class mismatch, an
     * unknown method or a send failure all fall into the empty catch, so no pong is sent.
     */
    private void processPingMessage(InvocationMessage incomingMessage) {
        try {
            // check if one or more of the objects on this device is recipient:
            Method method = getMethod(incomingMessage.getMethodName(), incomingMessage.getParameters().toArray());
            if (method != null) {
                InvocationMessage pongMessage = new InvocationMessage();
                pongMessage.setType(InvocationMessage.PONG);
                pongMessage.setSerialNumber(incomingMessage.getSerialNumber());

                UdpUtils.sendMessage(pongMessage, encryptResponse, password, transportType, unicastAddress, port);
                System.out.println("pong-message sent");
            }
        } catch (Exception ex) {
            // ignore....
        }

    }

    /**
     * invoke returns exceptions rather than throwing them, and only a class mismatch is kept
     * silent. Any other exception, such as NoSuchMethodException or an InvocationTargetException
     * wrapping the method's own failure, goes back to the caller as the response. A void method
     * replies with a null response.
     */
    private void processInvocationMessage(InvocationMessage invocationMessage) throws IOException {
        Object result = invoke(invocationMessage.getMethodName(), invocationMessage.getParameters().toArray());
        
        if ( (result != null) && (result.getClass() == ClassNotTargetForInvocationException.class ) )
            return;
        
        sendResponse(invocationMessage, result);
    }

    /**
     * The reply takes the request's serial number so the caller can pair them.
     */
    private void sendResponse(InvocationMessage invocationMessage, Object result) throws IOException {
        InvocationMessage responseMessage = new InvocationMessage();
        responseMessage.setSerialNumber(invocationMessage.getSerialNumber());
        responseMessage.setType(InvocationMessage.RESPONSE);
        responseMessage.setResponse(result);
        UdpUtils.sendMessage(responseMessage, encryptResponse, password, transportType, unicastAddress, port);
    }

    /**
     * Never throws. Any failure, including a class mismatch, comes back as the return value.
     */
    public Object invoke(String classAndMethodName, Object... object) {
        try {
            Method foundMethod = getMethod(classAndMethodName, object);
            return foundMethod.invoke(this, object);
        } catch (Exception ex) {
            return ex;
        }
    }

    /**
     * The class part may be the fully qualified or the simple name. A name with no dot matches
     * every Invokable. For "Calc.add" with arguments (2, 3), the class is "Calc", the method is
     * "add" and the exact lookup uses [Integer, Integer].
     */
    private Method getMethod(String classAndMethodName, Object... object) throws ClassNotTargetForInvocationException, NoSuchMethodException {
        Class c = this.getClass();

        String methodName = getMethodName(classAndMethodName);
        String className = getClassName(classAndMethodName);

        if ((className != null) && (!c.getName().equals(className)) && (!c.getSimpleName().equals(className))) {
            throw new ClassNotTargetForInvocationException();
        }

        Class[] parameterClasses = getParameterClasses(object);
        
        // With no arguments, null is passed to getMethod, which then looks for the method with no
        // parameters.
        if (parameterClasses.length == 0)
            parameterClasses = null;
        Method foundMethod;
        try {
            foundMethod = c.getMethod(methodName, parameterClasses);
        } catch (NoSuchMethodException ex) {
            // For add(int,int), the exact [Integer, Integer] lookup above fails, and this fallback
            // matches it.
            foundMethod = getMethodTakingParameters(c, methodName, object);    // primitive parameters, null arguments
        }

        // only the methods of the subclasses are services, not those of Invokable and Object (setPassword, terminate...):
        if (foundMethod.getDeclaringClass().isAssignableFrom(Invokable.class))
            throw new NoSuchMethodException(classAndMethodName);
        return foundMethod;
    }

    // the first public method of that name whose parameters take the arguments: a primitive its wrapper, any other type an instance or null
    private Method getMethodTakingParameters(Class c, String methodName, Object[] object) throws NoSuchMethodException {
        for (Method method : c.getMethods()) {
            // wrap() swaps primitive parameter types for their wrappers, so int becomes Integer
            // and isInstance accepts a boxed argument.
            Class[] parameterTypes = MethodType.methodType(void.class, method.getParameterTypes()).wrap().parameterArray();
            boolean takesParameters = method.getName().equals(methodName) && parameterTypes.length == object.length;
            // A null argument fits any non-primitive parameter. If several overloads fit, which
            // one is chosen depends on the order getMethods returns, which the platform does not
            // specify.
            for (int i = 0; takesParameters && i < object.length; i++)
                takesParameters = (object[i] == null) ? !method.getParameterTypes()[i].isPrimitive() : parameterTypes[i].isInstance(object[i]);
            if (takesParameters)
                return method;
        }
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Splits at the last dot, so "a.b.Calc.add" gives "a.b.Calc". Without a dot, it returns null.
     */
    private String getClassName(String classAndMethodName) {
        if (!classAndMethodName.contains(".")) {
            return null;
        }

        int lastDotPos = classAndMethodName.lastIndexOf(".");
        return classAndMethodName.substring(0, lastDotPos);
    }

    /**
     * "a.b.Calc.add" gives "add". A name without a dot is returned whole.
     */
    private String getMethodName(String classAndMethodName) {
        if (!classAndMethodName.contains(".")) {
            return classAndMethodName;
        }

        int lastDotPos = classAndMethodName.lastIndexOf(".");
        return classAndMethodName.substring(lastDotPos + 1);
    }

    private Class[] getParameterClasses(Object[] object) {
        Class[] classes = new Class[object.length];

        int i = 0;
        for (Object o : object) {
            // Null arguments leave a null entry, since they have no class.
            classes[i] = (o == null) ? null : o.getClass();
            i++;
        }

        return classes;
    }

    public void terminate() {
        stop = true;
    }

    /**
     * Called from receiver threads. The queue is unbounded, so put does not wait for room.
     */
    public void addMessageToQue(byte[] buffer) {
        try {
            messagesQueue.put(buffer);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * Serializable envelope sent between JVMs. The type code decides which fields matter. Invocations
 * carry a method name and positional parameters, replies carry a response object, and the serial
 * number pairs each reply with its request.
 */
package bribeNia.main;

import java.io.Serializable;
import java.util.ArrayList;

public class InvocationMessage implements Serializable {
    /**
     * Holds one of the six codes declared below. A fresh message has 0, which matches none of
     * them.
     */
    private int type;    
    private String methodName;
    private ArrayList<Object> parameters = new ArrayList<Object>(); 
    private Object response;
    private long serialNumber;

    /**
     * These codes are mutable statics, not constants, so every JVM that exchanges messages must
     * keep the same values.
     */
    public static int INVOCATION = 1;
    public static int RESPONSE = 2;

    public static int PING = 3;
    public static int PONG = 4;
    
    public static int SERVICE_REQUEST = 5;
    public static int SERVICE_RESPONSE = 6;
    
    public InvocationMessage(){
        
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void addParameter(Object parameter){
        parameters.add(parameter);
    }
    
    /**
     * Returns the live list, not a copy, so callers can change the parameters of this message.
     */
    public ArrayList getParameters(){
        return parameters;
    }
    
    public void setType(int type){
        this.type = type;
    }
    
    public int getType(){
        return type;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }
    
    
    
    
}

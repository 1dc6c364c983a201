/*
 * Serializable wrapper that carries a published payload as one invocation parameter.
 */
package bribeNia.main;

import java.io.Serializable;

public class SubscriptionMessage implements Serializable {
    
    private Object payload;

    public SubscriptionMessage(Object payload) {
        this.payload = payload;
     
    }
    

    public Object getPayload() {
        return payload;
    }
}

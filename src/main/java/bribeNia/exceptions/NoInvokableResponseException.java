/*
 * Checked exception whose fixed message tells the caller that no invokable answered an invocation.
 */
package bribeNia.exceptions;

public class NoInvokableResponseException extends Exception {

    public NoInvokableResponseException(){
        super("No invokable responded to the invocation. Please check method/class-name and make sure the invokable is instantiated.");
    }
}

package bribeNia.exceptions;

/* The class-name-part of an invocation will send to all objects-instances in the JVM. 
   Therefore, all invoked objects-instances will ignore the invocation unless if it's targeted for them.
   if it's not targeted for them the exception below will be returned to the caller. 
   In other words, this exception means that there was no error but that the invoked object-instance
   was not the object-instance that was supposed to get the invocation
*/
public class ClassNotTargetForInvocationException extends Exception {

}

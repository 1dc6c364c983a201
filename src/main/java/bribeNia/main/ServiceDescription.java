/*
 * Holds a serializable description of one method, namely its qualified name, return type and
 * parameter types, and renders it as a signature string. Invoker uses that string as the key when
 * it merges the lists that several JVMs send back.
 */
package bribeNia.main;

import java.io.Serializable;

public class ServiceDescription implements Serializable {
    private String methodName;      // class-name + "." + method-name
    private Class returnType;
    private Class[] parameterTypes;

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setReturnType(Class returnType) {
        this.returnType = returnType;
    }

    public void setParameterTypes(Class[] parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    // the signature of the method, e.g. "java.lang.Integer Calculator.add(java.lang.Integer, java.lang.Integer)"
    @Override
    public String toString() {
        String parameters = "";
        // Both returnType and parameterTypes must be set before this runs. An empty parameter
        // array leaves the parentheses empty, e.g. "java.lang.String Worker.work()".
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i > 0)
                parameters += ", ";
            parameters += parameterTypes[i].getTypeName();
        }
        return returnType.getTypeName() + " " + methodName + "(" + parameters + ")";
    }
}

/*
 * Stand-in: the one helper the protocol decoder needs that hessian 4.0.66 lacks. It creates an
 * instance as Hessian's JavaDeserializer does, through its protected instantiate().
 */
package com.caucho.hessian.io;

public class JavaDeserializationBridge {
    public static Object newInstance(Class<?> cl) throws Exception {
        return new JavaDeserializer(cl, new FieldDeserializer2Factory()).instantiate();
    }
}

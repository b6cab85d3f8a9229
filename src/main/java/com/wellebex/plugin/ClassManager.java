/*
 * Wraps the reflection calls of the JS bridge so that each failure comes back as a null return
 * instead of an exception.
 */
package com.wellebex.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers of the JS bridge; null always means "not there / failed".
 */
public class ClassManager {

    /** Returned by invoke for a method without a result. */
    public static final Object VOID = new Object();

    public static Class getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Object newInstance(Class clazz) {
        try {
            // Needs an accessible no-argument constructor; any exception, including one thrown by
            // the constructor itself, yields null.
            return clazz.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls the public method name(types) of target; its result, VOID for a void method or a null
     * result, and null when there is no such method or it threw.
     */
    public static Object invoke(Object target, String name, Object[] args, Class[] types) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // match types exactly.
            Method method = target.getClass().getMethod(name, types);
            Object result = method.invoke(target, args);
            // Mapping a null result to VOID keeps null meaning failure, so callers can tell a
            // successful void call from a missing method.
            return result == null ? VOID : result;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
    }
}

package kd.bos.gptas.autoact.agent;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class DefaultMethodInvoker {
    private static final Map<Class<?>, MethodHandles.Lookup> lookupObjectMap = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> lookupObjectLockMap = new ConcurrentHashMap<>();

    static Object invokeDefaultMethod(final Object proxy,
                                      final Method method,
                                      final Object[] args) throws Throwable {
        final Class<?> declaringClass = method.getDeclaringClass();
        // unreflectSpecial with the declaring class runs the interface's own default body.
        // Dispatching through the proxy would route back into its handler.
        return lookup(declaringClass)
                .unreflectSpecial(method, declaringClass).bindTo(proxy).invokeWithArguments(args);
    }

    /**
     * The cache is read without locking first. Each interface gets its own lock object, so
     * building lookups for different interfaces never blocks one another.
     */
    private static MethodHandles.Lookup lookup(final Class<?> declaringClass) throws Exception {
        MethodHandles.Lookup ret = lookupObjectMap.get(declaringClass);
        if (ret != null) {
            return ret;
        }
        final Object lock = lookupObjectLockMap.computeIfAbsent(declaringClass, cls -> new Object());
        synchronized (lock) {
            // A full-access Lookup on the declaring interface is needed to invoke its default methods on the proxy.
            // privateLookupIn gives it on Java 9 and later, where the private (Class, int) constructor is gone.
            ret = MethodHandles.privateLookupIn(declaringClass, MethodHandles.lookup());
            lookupObjectMap.put(declaringClass, ret);
        }
        return ret;
    }
}

// Stand-in for the host platform (kd.bos): calls a micro-service; here a stand-in object registered under the service name, else the known stand-in class for that name (created on first use).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public final class DispatchServiceHelper {
    private static final ConcurrentHashMap<String, Object> SERVICES = new ConcurrentHashMap<String, Object>();
    /** Service name to the stand-in class that answers it when nothing else was registered. */
    private static final String[][] KNOWN = {
        {"IMRPCalcRuntimeService", "kd.mpscmm.msplan.mservice.service.MRPCalcRuntimeService"}};

    private DispatchServiceHelper() {
    }

    /** Calls public method {@code method} of the object registered as {@code service}. */
    public static Object invokeBizService(String cloudId, String appId, String service, String method,
                                          Object... args) {
        // cloudId and appId only appear in the error message. The platform uses them with the
        // service name to reach a remote micro-service, but here the call runs in-process on a
        // local object through reflection.
        Object impl = SERVICES.get(service);
        for (String[] k : KNOWN) {
            if (impl == null && k[0].equals(service)) {
                impl = SERVICES.computeIfAbsent(service, n -> newInstance(k[1]));
            }
        }
        if (impl == null) {
            throw new IllegalStateException("no stand-in service registered as " + service
                + " (" + cloudId + "/" + appId + ")");
        }
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && fits(m.getParameterTypes(), a)) {
                try {
                    return m.invoke(impl, a);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("service " + service + " has no method " + method
            + " taking " + a.length + " argument(s)");
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create stand-in service " + className, e);
        }
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
            if (args[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        return Object.class;
    }
}

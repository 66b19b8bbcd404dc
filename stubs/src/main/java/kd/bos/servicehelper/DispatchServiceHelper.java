// Stand-in for the host platform's service dispatcher: services are registered in classpath resources kd/services.properties.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    private static final ErrorCode DISPATCH_ERROR = new ErrorCode("bos.dispatchError", "Service {0}: {1}");

    private static volatile Properties registry;

    /**
     * Looks up key cloudId.appId.serviceName in the merged kd/services.properties resources (value
     * "fully.qualified.Class#staticFactoryMethod"), gets the service from that factory method and
     * calls its public method methodName whose parameter count is args.length (and whose
     * parameter types accept the args). A RuntimeException of the method is rethrown as it is.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        String key = cloudId + "." + appId + "." + serviceName;
        Object[] callArgs = args == null ? new Object[0] : args;
        String target = registry().getProperty(key);
        if (target == null || target.indexOf('#') < 0) {
            throw new KDException(DISPATCH_ERROR, key, "not registered");
        }
        try {
            Class<?> factoryClass = Class.forName(target.substring(0, target.indexOf('#')).trim(), true, loader());
            Object service = factoryClass.getMethod(target.substring(target.indexOf('#') + 1).trim()).invoke(null);
            Method method = findMethod(service, methodName, callArgs);
            if (method == null) {
                throw new KDException(DISPATCH_ERROR, key,
                        "no public method " + methodName + " taking " + callArgs.length + " arguments");
            }
            if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                method.setAccessible(true);
            }
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : service, callArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, DISPATCH_ERROR, key, String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, DISPATCH_ERROR, key, String.valueOf(e));
        }
    }

    private static Method findMethod(Object service, String name, Object[] args) {
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (args[i] == null) {
                if (type.isPrimitive()) {
                    return false;
                }
            } else if (type.isPrimitive()) {
                if (!isWrapperOf(args[i].getClass(), type)) {
                    return false;
                }
            } else if (!type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWrapperOf(Class<?> wrapper, Class<?> primitive) {
        try {
            return wrapper.getField("TYPE").get(null) == primitive;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static Properties registry() {
        Properties result = registry;
        if (result == null) {
            result = new Properties();
            try {
                Enumeration<URL> resources = loader().getResources("kd/services.properties");
                while (resources.hasMoreElements()) {
                    try (InputStream in = resources.nextElement().openStream()) {
                        result.load(in);
                    }
                }
            } catch (IOException e) {
                throw new KDException(e, DISPATCH_ERROR, "kd/services.properties", String.valueOf(e));
            }
            registry = result;
        }
        return result;
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : DispatchServiceHelper.class.getClassLoader();
    }
}

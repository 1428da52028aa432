// Stand-in for the app runtime's class.
package io.dcloud.uniapp.util;

public final class ReflectionUtils {
    public static final ReflectionUtils INSTANCE = new ReflectionUtils();

    public Object invokeMethod(Object obj, String name, Class[] types, Object[] args, Class<?> owner) throws Exception {
        return (owner != null ? owner : obj.getClass()).getMethod(name, types).invoke(obj, args);
    }
}

// Stand-in for the app runtime's class.
package io.dcloud.uniapp.util;

public final class ReflectionUtils {
    public static final ReflectionUtils INSTANCE = new ReflectionUtils();

    /** Calls the public method name(types) of owner, or of obj's class when owner is null, on obj. */
    public Object invokeMethod(Object obj, String name, Class[] types, Object[] args, Class<?> owner) throws Exception {
        return (owner != null ? owner : obj.getClass()).getMethod(name, types).invoke(obj, args);
    }
}

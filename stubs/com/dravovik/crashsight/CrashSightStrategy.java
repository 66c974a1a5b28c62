/* Stand-in for the crash reporter's strategy class (outside code): only its reflection helpers. */
package com.dravovik.crashsight;

public class CrashSightStrategy {
    public static class ReflectionHelper {
        public static Object getStaticField(String className, String fieldName, Object obj) throws Exception {
            return Class.forName(className).getField(fieldName).get(obj);
        }

        public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception {
            return Class.forName(className).getMethod(methodName).invoke(null, args);
        }
    }
}

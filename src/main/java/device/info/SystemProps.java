/*
 * Reads an Android system property through the hidden SystemProperties class by reflection,
 * returning the default on any failure except IllegalArgumentException, which is rethrown.
 */
package device.info;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemProps {
    public static String getSystemProperty(Context context, String property, String defaultValue) {
        String systemProperty;
        try {
            Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // get is static, so the Class object passed as receiver is ignored.
            systemProperty = (String) get.invoke(systemProperties, property, defaultValue);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e2) {
            systemProperty = defaultValue;
        }
        return systemProperty;
    }
}

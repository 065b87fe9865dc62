package com.motorola.dtv.util;

import java.lang.reflect.Method;

public class SystemProperties {

    /**
     * Reads a system property through the hidden android.os.SystemProperties; any failure answers
     * an empty string.
     */
    public static String get(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);
            String value = (String) method.invoke(null, key);
            return value != null ? value : "";
        } catch (Exception e) {
            return "";
        }
    }
}

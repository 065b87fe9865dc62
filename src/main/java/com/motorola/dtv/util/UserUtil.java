/*
 * Uses UserManager to check whether the current user is the system user and whether the device
 * supports multiple users.
 */
package com.motorola.dtv.util;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import java.lang.reflect.Method;

public class UserUtil {

    /**
     * If the UserManager service is missing, the user counts as not primary.
     */
    public static boolean isCurrentUserPrimary(Context context) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return um != null && um.isSystemUser();
    }

    /**
     * Below API 24 the method is looked up by reflection. A RuntimeException yields false, while a
     * checked reflection failure yields true.
     */
    public static boolean supportsMultiUsers(Context context) {
        if (Build.VERSION.SDK_INT < 24) {
            try {
                Method method = UserManager.class.getMethod("supportsMultipleUsers");
                return (Boolean) method.invoke(context.getSystemService(Context.USER_SERVICE));
            } catch (RuntimeException e) {
                return false;
            } catch (Exception e) {
                return true;
            }
        }

        return UserManager.supportsMultipleUsers();
    }

}

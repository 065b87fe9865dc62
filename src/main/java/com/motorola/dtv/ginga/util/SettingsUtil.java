package com.motorola.dtv.ginga.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

/**
 * Util to retrieve the settings information when needed.
 */
public class SettingsUtil {
    /**
     * Returns the language that the system uses.
     * 
     * @return language
     */
    public static String getSystemLanguage() {
        // Lowercase language code of the default locale, e.g. "pt".
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns the caption of the system.
     * 
     * @return caption of the system
     */
    public static String getSystemCaption() {
        // TODO: Get the caption of the system and return it.
        return Locale.getDefault().toString();
    }

    /**
     * Returns the subtitle of the system.
     * 
     * @return subtitle
     */
    public static String getSystemSubtitle() {
        // TODO: Get the subtitle of the system and return it.
        return Locale.getDefault().toString();
    }

    /**
     * Returns the system information for the given index.
     * 
     * @param index index, from 1 to 3
     * @return String the index minus one, or null if the index is out of range
     */
    public static String getSystemInfo(int index) {
        // Indexes 1 to 3 map to "0" to "2", and any other index gives null.
        if (index >= 1 && index <= 3) {
            return Integer.toString(index - 1);
        }
        return null;
    }

    /**
     * Returns the class number of the system.
     * 
     * @return class number
     */
    public static String getSystemClassNumber() {
        return "3";
    }

    /**
     * Returns if the class type of the settings.
     * 
     * @param index index
     * @return String class type as passive, base or active
     */
    public static String getSystemClassType(int index) {
        // 0 is base, 1 is passive and 2 is active. Any other index gives null.
        if (index == 0) {
            return "base";
        } else if (index == 1) {
            return "passive";
        } else if (index == 2) {
            return "active";
        }
        return null;
    }

    /**
     * Returns the device number for the given device class.
     * 
     * @param devNum device number, from 1 to 3
     * @return String device number, or null if out of range
     */
    public static String getSystemDevNumber(int devNum) {
        if (devNum < 1 || devNum > 3) {
            return null;
        }

        // Every valid device class reports "0".
        return Integer.toString(0);
    }

    /**
     * Returns the screen size of the system.
     * 
     * @return String as the screen size (Ex: 500x500)
     */
    public static String getSystemScreenSize() {
        // TODO: Get the screen size of the system and return it.
        return "";
    }

    /**
     * Returns the graphic size of the system.
     * 
     * @return String returns the format
     */
    public static String getSystemGraphicSize() {
        // TODO: Get the graphic size of the system and return it.
        return "";
    }


    /**
     * Returns the audio type of the system.
     * 
     * @return String  the audio type
     */
    public static String getSystemAudioType(int audioType) {
        // TODO: Get the audio type of the system and return it.
        return "";
    }

    /**
     * Returns the java configuration present in the GEM.
     * 
     * @return JavaConfiguration string with the java configuration
     */
    public static String getSystemJavaConfiguration() {
        // TODO: Get the java configuration of the system and return it. For
        // now not applicable
        return "NOT APPLICABLE";
    }

    /**
     * Returns the java profile present in the GEM standard requirements.
     * 
     * @return JavaProfile string with the java profile
     */
    public static String getSystemJavaProfile() {
        // TODO: Get the Java profile of the system. For now not applicable
        return "NOT APPLICABLE";
    }


    /**
     * Returns the lua version.
     * 
     * @return LuaVersion
     */
    public static String getSystemLuaVersion() {
        // TODO: Retrieve the LUA version for this system.
        return "5.1";
    }


    /**
     * Returns the NCL Version that the system uses.
     * 
     * @return NCL Version
     */
    public static String getSystemNCLVersion() {
        // TODO: Retrieve the NCL Version on this System.
        return "3.0";
    }

    /**
     * Returns the Parent device screen size of the system.
     * 
     * @return String as the parent device screen size (Ex: 500x500)
     */
    public static String getSystemParentDeviceRegion() {
        // TODO: Retrieve the parent device region for the current system.
        return "TO DO ON GINGA APP";
    }


    /**
     * Returns the return bit rate of the system.
     * 
     * @param index index
     * @return String returns the return bit rate int the screen at the index position
     */
    public static String getSystemReturnBitRate(int index) {
        // TODO: Get the returnBitRate of the system and return it.
        return "";
    }


    /**
     * Returns the CPU which is the system.
     * 
     * @return String returns the CPU String
     */
    public static String getSystemCPU(Context context) {
        InputStream istream;
        Process proc = null;
        Scanner sc = null;

        try {
            // The first "cpu MHz" line is used. Its value has three decimals, so removing the dot
            // gives kHz: for example, "cpu MHz : 1995.000" gives " 1995000000Hz", keeping the
            // leading space. If no such line exists, the result is "UNKNOWN".
            proc = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            istream = proc.getInputStream();
            sc = new Scanner(istream);
            while (sc.hasNextLine()) {
                String d = sc.nextLine();
                if (d.startsWith("cpu MHz")) {
                    return d.substring(d.indexOf(":") + 1).replace(".", "") + "000Hz";
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (sc != null) {
                sc.close();
            }
            if (proc != null) {
                proc.destroy();
            }
        }

        return "UNKNOWN";
    }

    /**
     * Returns the system memory of the system.
     * 
     * @return String system memory
     */
    @TargetApi(16)
    public static String getSystemMemory(Context context) {
        // context must not be null.
        ActivityManager activityManager = 
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // totalMem requires API 16, hence the TargetApi annotation. It reports total device memory
        // in bytes.
        long availableMegs = mi.totalMem / 1024;
        return Long.toString(availableMegs) + "KB";
    }

    /**
     * Returns the operating system which is the system.
     * 
     * @return String operating system the version of the os
     */
    public static String getSystemOperatingSystem() {
        String release = Build.VERSION.RELEASE;
        // For example, "Android SDK: 19 (4.4.2)".
        return "Android SDK: " + Build.VERSION.SDK_INT + " (" + release + ")";
    }

    /**
     * Returns which ginga ncl version this player implements.
     * 
     * @return String the ginga ncl version
     */
    public static String getGingaNCLVersion() {
        return "1.0";
    }

    /**
     * Returns the receiver screen size of the system.
     * 
     * @param index index
     * @return String receiver screen size of index position
     */
    public static String getSystemScreenSize(int index) {
        // TODO: Get the receiver screen size of the system and return it. not
        // yet implemented.
        return "";
    }

    /**
     * 
     * Returns the receiver graphic size of the system.
     * 
     * @param index index
     * @return String receiver graphic size of index position
     */
    public static String getSystemGraphicSize(int index) {
        // TODO: Get the receiver graphic size of the system and return it. not
        // yet implemented.
        return "";
    }

}

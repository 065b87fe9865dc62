package com.motorola.dtv.ginga.util;

import com.motorola.dtv.ginga.handler.PrivateBaseHandler;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 
 * Class responsible for offer many operations that are needed for the NCL.
 */
public class NCLUtils {

    /**
     * Retrieve a percent value as a decimal value, limited to the range 0 to 100.
     * 
     * @param value value
     * @return float percentual value
     */
    public static float getPercentualValue(String value) {
        // The last character, normally '%', is dropped before parsing, and the result is clamped
        // to 0 to 100. For example, "150%" gives 100 and "-5%" gives 0. An empty string throws,
        // because the substring end becomes -1.
        float f = Float.parseFloat(value.substring(0, value.length() - 1));

        if (f < 0) {
            f = 0.0f;
        } else if (f > 100) {
            f = 100.0f;
        }

        return f;
    }

    /**
     * Retrieve the raw value of a value.
     * 
     * @param value value
     * @return float raw value
     */
    public static float getRawValue(String value) {
        // Every "px" is removed and the rest is trimmed, so "12px" gives 12.0. Text that is not
        // numeric throws NumberFormatException.
        return Float.parseFloat(value.replace("px", "").trim());
    }

    /**
     * Check if a value is percent.
     * 
     * @param value value
     * @return boolean is percent
     */
    public static boolean isPercentualValue(String value) {
        return value.endsWith("%");
    }

    /**
     * Retrieve the value in seconds.
     * 
     * @param value value
     * @return float seconds value
     */
    public static float getSecondsValue(String value) {
        // Every 's' is removed, not only a trailing one, so "2.5s" gives 2.5.
        return Float.parseFloat(value.replace("s", "").trim());
    }

    /**
     * Retrieve the value in alpha.
     * 
     * @param value value
     * @return int value in alpha.
     */
    public static int getAlphaValue(String value) {
        // The percentage is a transparency and is inverted to a 0 to 255 opacity using integer
        // division. "0%" gives 255, "50%" gives 128 and "100%" gives 0. Input is not clamped, so
        // "150%" gives -127.
        return 255 - Integer.parseInt(value.replace("%", "")) * 255 / 100;
    }

    /**
     * Retrieve the name of a variable.
     * 
     * @param value value
     * @return String name of a variable.
     */
    public static String getVarName(String value) {
        // Every '$' is removed, not only a leading one.
        return value.replace("$", "").trim();
    }

    /**
     * Read a file and return it's content as a string.
     * 
     * @param filename filename
     * @return String content of the file
     * @throws GingaException Exception if file can't be read.
     */
    public static String readFile(String filename) throws GingaException {
        File file = new File(filename);
        // Checking existence first gives a missing file its own message instead of the reader's
        // exception text.
        if (!file.exists()) {
            throw new GingaException("File does not exist.");
        }
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips "\n" or "\r\n", so every line ends with "\n" here. An empty file
                // gives "".
                text.append(line + "\n");
            }
        } catch (Exception e) {
            throw new GingaException(e.getMessage(), e);
        } finally {
            // Closing happens in finally so the reader is released on both paths. An exception
            // thrown here replaces any exception thrown while reading.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    throw new GingaException(e.getMessage(), e);
                }
            } 
        }

        return text.toString();
    }

    /**
     * Find the path for the file that has in the relative path the value path.
     * 
     * @param path path
     * @return String found path
     */
    public static String findPath(String path) {
        // Every "../" is removed so the remainder can be matched as a suffix anywhere under the
        // current location. For example, "../img/a.png" becomes "img/a.png".
        String removed = path.replace("../", "");

        String basePath = PrivateBaseHandler.getInstance().getCurrentLocation();
        File f = new File(basePath);
        // Returns null when the current location is not a directory.
        if (f.isDirectory()) {
            return buildItRecursively(f, removed);
        }
        return null;
    }

    /**
     * Check if the directory has a file that ends with the desired name.
     * 
     * @param dir          dir
     * @param desiredName  desiredName
     * @return String path to the desired file 
     */
    private static String buildItRecursively(File dir, String desiredName) {
        // The search is depth-first and the first match in listFiles order wins. That order is not
        // defined, so duplicate names may resolve differently.
        for (File i : dir.listFiles()) {
            // This is a plain string suffix test, so "a.png" also matches ".../ba.png".
            // Directories can match too, and they are tested before their contents are searched.
            if (endsWith(i.getAbsolutePath(), desiredName)) {
                return i.getAbsolutePath();
            }
            if (i.isDirectory()) {
                String result = buildItRecursively(i, desiredName);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Checks if a path ends with another one, treating Windows and Linux separators alike.
     * 
     * @param str1    str1
     * @param str2    str2
     * @return boolean path
     */
    private static boolean endsWith(String str1, String str2) {
        // Backslashes are turned into '/' on both sides so Windows-style relative paths match.
        return str1.replace("\\", "/").endsWith(str2.replace("\\", "/"));
    }
}

/*
 * Holds one process-wide map of setting names to string values and fills its system entries from
 * device queries. Callers put keys into the map through getSettings, call setContext, then call
 * bindSettings. Keys starting with "system." are overwritten with values from SettingsUtil, and
 * keys starting with "si." keep their values. Keys shaped like "system.name(n)" are routed by
 * prefix, with the integer inside the parentheses passed along. dispose swaps in a fresh empty
 * instance, so references obtained earlier keep the old map.
 */
package com.motorola.dtv.ginga.manager;

import android.content.Context;

import com.motorola.dtv.ginga.util.SettingsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsManager {
    /**
     * Created eagerly when the class loads; dispose replaces this reference rather than clearing
     * the map.
     */
    private static SettingsManager instance = new SettingsManager();
    
    private Map<String, String> settings;
    /**
     * Only the CPU and memory lookups use this, so it must be set before bindSettings runs when
     * those keys are present.
     */
    private Context context;
    
    private SettingsManager() {
        settings = new HashMap<String, String>();
    }
    
    public static SettingsManager getInstance() {
        return instance;
    }
    
    public Map<String, String> getSettings() {
        return settings;
    }
    
    /**
     * Values are rewritten in place through Entry.setValue; no keys are added or removed, so the
     * iteration stays valid. Keys with any other prefix are skipped.
     */
    public void bindSettings() {
        for (Entry<String, String> entry : settings.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("system.")) {
                bindSystemSettings(entry);
            } else if (key.startsWith("si.")) {
                bindSiSettings(entry);
            }
        }
    }
    
    /**
     * Matches three SI keys but changes none of them; any other "si." key falls through the switch
     * and also keeps its value.
     */
    private void bindSiSettings(Entry<String, String> entry) {
        switch (entry.getKey()) {
        case "si.numberOfServices":
        case "si.channelNumber":
        case "si.numberOfPartialServices":
            // SI values are left unchanged
            break;
        }
    }
    
    /**
     * Keys listed with an empty case body, such as screenSize, audioType and returnBitRate, keep
     * whatever value was already in the map. Any key not listed goes to the parameterised lookup.
     */
    private void bindSystemSettings(Entry<String, String> entry) {
        switch (entry.getKey()) {
        case "system.caption":
            entry.setValue(SettingsUtil.getSystemCaption());
            break;
        case "system.subtitle":
            entry.setValue(SettingsUtil.getSystemSubtitle());
            break;
        case "system.language":
            entry.setValue(SettingsUtil.getSystemLanguage());
            break;
        case "system.CPU":
            entry.setValue(SettingsUtil.getSystemCPU(context));
            break;
        case "system.memory":
            entry.setValue(SettingsUtil.getSystemMemory(context));
            break;
        case "system.screenSize":
            break;
        case "system.screenGraphicSize":
            break;
        case "system.audioType":
            break;
        case "system.operatingSystem":
            entry.setValue(SettingsUtil.getSystemOperatingSystem());
            break;
        case "system.luaVersion":
            entry.setValue(SettingsUtil.getSystemLuaVersion());
            break;
        case "system.classNumber":
            entry.setValue(SettingsUtil.getSystemClassNumber());
            break;
        case "system.javaProfile":
            entry.setValue(SettingsUtil.getSystemJavaProfile());
            break;
        case "system.javaConfiguration":
            entry.setValue(SettingsUtil.getSystemJavaConfiguration());
            break;
        case "system.GingaNCL.version":
            entry.setValue(SettingsUtil.getGingaNCLVersion());
            break;
        case "system.ncl.version":
            entry.setValue(SettingsUtil.getSystemNCLVersion());
            break;
        case "system.returnBitRate":
            break;
        case "system.parentDeviceRegion":
            entry.setValue(SettingsUtil.getSystemParentDeviceRegion());
            break;
        default:
            bindSettingWithParameter(entry);
            break;
        }
    }
    
    /**
     * A key such as "system.classType(2)" reaches getSystemClassType(2). A key matching none of
     * the three prefixes keeps its current value.
     */
    private void bindSettingWithParameter(Entry<String, String> entry) {
        int parameter = extractParameterValue(entry.getKey());
        String key = entry.getKey();
        if (key.startsWith("system.classType")) {
            entry.setValue(SettingsUtil.getSystemClassType(parameter));
        } else if (key.startsWith("system.info")) {
            entry.setValue(SettingsUtil.getSystemInfo(parameter));
        } else if (key.startsWith("system.devNumber")) {
            entry.setValue(SettingsUtil.getSystemDevNumber(parameter));
        }
    }
    
    /**
     * Parses the text inside the first pair of parentheses, matched lazily. For example,
     * "system.devNumber(1)" gives 1, while "system.devNumber(a)" and "system.devNumber" both give
     * -1.
     */
    private int extractParameterValue(String key) {
        int parameter = -1;
        try {
            Pattern pattern = Pattern.compile("\\((.+?)\\)");
            Matcher matcher = pattern.matcher(key);
            if (matcher.find()) {
                parameter = Integer.parseInt(matcher.group(1));
            }
        } catch (NumberFormatException e) {
            parameter = -1;
        }
        return parameter;
    }
    
    public void setContext(Context context) {
        this.context = context;
    }
    
    /**
     * Only the static reference changes. The current object and its map stay usable by anyone
     * holding them, and the new instance has no context set.
     */
    public void dispose() {
        instance = new SettingsManager();
    }
}

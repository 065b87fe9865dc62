package com.motorola.dtv.ginga.lua.settings;

import com.motorola.dtv.ginga.manager.SettingsManager;

import java.util.Map;

import org.luaj.vm2.LuaTable;

/**
 * Turns dotted setting keys into nested tables, so "a.b.c" = v ends up as table.a.b.c = v. It is
 * itself the Lua table scripts see as settings.
 */
public class LuaSettings extends LuaTable {

    public LuaSettings() {
        LuaTable table = this;
        for (Map.Entry<String, String> setting : SettingsManager.getInstance().getSettings().entrySet()) {

            buildMap(table, setting.getKey(), setting.getValue());
        }
    }

    private void buildMap(LuaTable table, String key, String value) {
        String[] k = key.split("\\.");
        if (k.length == 1) {
            table.set(k[0], value);
        } else {
            String s = k[0];
            if (table.get(s).isnil()) {
                table.set(s, new LuaTable());
            }
            // If a prefix already holds a plain value rather than a table, this cast throws
            // ClassCastException.
            buildMap((LuaTable) table.get(s),key.substring(s.length() + 1, key.length()),value);
        }
    }

}

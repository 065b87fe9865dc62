/*
 * Builds the persistent table that Lua sees, with three sub-tables named service, channel and
 * shared. Each sub-table is filled by copying the keys of a newly made static table. The service
 * source gets total = 10 and partial = 5, and the channel and shared sources are made empty, so
 * those copies start empty. Values are copied into separate tables, so later Lua writes to
 * persistent.service change the copy and not the static table.
 */
package com.motorola.dtv.ginga.lua.persistence;

import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * Every constructor call replaces the three static tables, so the newest instance's tables are the
 * ones all instances share. It is itself the Lua table scripts see as persistent, holding the
 * copies as service, channel and shared.
 */
public class LuaPersistence extends LuaTable {

    private static LuaTable servicePersistence;
    private static LuaTable channelPersistence;
    private static LuaTable sharedPersistence;

    public LuaPersistence() {
        LuaTable servicePersistenceTable = new LuaTable();
        LuaTable channelPersistenceTable = new LuaTable();
        LuaTable sharedPersistenceTable = new LuaTable();

        this.initializeService(servicePersistenceTable);
        this.initializeChannel(channelPersistenceTable);
        this.initializeShared(sharedPersistenceTable);
        set("service", servicePersistenceTable);
        set("channel", channelPersistenceTable);
        set("shared", sharedPersistenceTable);
    }

    private void initializeService(LuaTable servicePersistenceTable) {
        servicePersistence = new LuaTable();
        LuaInteger total = LuaValue.valueOf(10);
        servicePersistence.rawset(LuaValue.valueOf("total"), total);
        LuaInteger partial = LuaValue.valueOf(5);
        servicePersistence.rawset(LuaValue.valueOf("partial"), partial);
        // Copies each key stored just above, so the Lua-side service table gets total = 10 and
        // partial = 5.
        for (LuaValue lv : servicePersistence.keys()) {
            servicePersistenceTable.set(lv, servicePersistence.get(lv));
        }
    }

    private void initializeChannel(LuaTable channelPersistenceTable) {
        channelPersistence = new LuaTable();
        for (LuaValue lv : channelPersistence.keys()) {
            channelPersistenceTable.set(lv, channelPersistence.get(lv));
        }
    }

    private void initializeShared(LuaTable sharedPersistenceTable) {
        sharedPersistence = new LuaTable();
        for (LuaValue lv : sharedPersistence.keys()) {
            sharedPersistenceTable.set(lv, sharedPersistence.get(lv));
        }
    }

}

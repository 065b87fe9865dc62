/*
 * Acts as a single shared registry between NCL players and Lua scripts. Players register under a
 * label, and script events are routed either to one player by label or to every attribution
 * listener. Both collections are a plain HashMap and ArrayList with no locking.
 */
package com.motorola.dtv.ginga.lua.manager;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.listener.ILuaAttributionListener;
import com.motorola.dtv.ginga.lua.player.LuaPlayer;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This class manages Lua players states, and it is used by lua scripts to notify NCL actions
 *
 */
public class LuaManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static LuaManager instance = new LuaManager();

    private HashMap<String, LuaPlayer> luaPlayers;

    private List<ILuaAttributionListener> attributionListeners;

    private LuaManager() {
        luaPlayers = new HashMap<String, LuaPlayer>();
        attributionListeners = new ArrayList<ILuaAttributionListener>();
    }

    public static LuaManager getInstance() {
        return instance;
    }

    public void playerRegister(String label, LuaPlayer player) {
        luaPlayers.put(label, player);
    }

    /**
     * Returns the live list, so listeners are added by changing it directly, and each one receives
     * every attribution update.
     */
    public List<ILuaAttributionListener> getAttributionListeners() {
        return attributionListeners;
    }

    /**
     * To be called by lua scripts
     *
     * @throws GingaException
     */
    public void notifyAction(String label, String action) throws GingaException {

        // The action is upper-cased with Locale.US so the result does not depend on the device
        // locale; for example, "start" is looked up as START. The label must name a registered
        // player.
        luaPlayers.get(label).notifyExecutionListener(
                ActionTypeEnum.valueOf(action.toUpperCase(Locale.US)));
    }

    public void notifyAttributionListeners(String name, String value) throws GingaException {
        for(ILuaAttributionListener listener : attributionListeners) {
            listener.propertyValueUpdated(name, value);
        }
    }

}

/*
 * Sets up one luaj Lua environment and runs script text or script files in it. The constructor
 * adds settings, persistent, the event and canvas libraries and an unpack helper to the standard
 * globals, and routes file lookups through NCLUtils.findPath. scriptFileRun hands the canvas to
 * the canvas library before running a file. scriptRun runs a string, such as an event.post call,
 * in the same globals.
 */
package com.motorola.dtv.ginga.lua.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.motorola.dtv.ginga.Ginga;
import com.motorola.dtv.ginga.handler.PrivateBaseHandler;
import com.motorola.dtv.ginga.lua.canvas.LuaCanvas;
import com.motorola.dtv.ginga.lua.handler.CanvasHandler;
import com.motorola.dtv.ginga.lua.handler.EventHandler;
import com.motorola.dtv.ginga.lua.persistence.LuaPersistence;
import com.motorola.dtv.ginga.lua.settings.LuaSettings;
import com.motorola.dtv.ginga.util.NCLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ResourceFinder;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

public class ScriptExecutor {

    private Globals globals;
    private CanvasHandler canvasHandler;

    public ScriptExecutor() {
        globals = null;
        globals = JsePlatform.standardGlobals();
        // Settings are read once here, so later changes in SettingsManager are not seen by this
        // executor.
        globals.set("settings", CoerceJavaToLua.coerce(new LuaSettings()));
        globals.set("persistent", CoerceJavaToLua.coerce(new LuaPersistence()));

        (new EventHandler()).call(LuaValue.valueOf("event"), globals);
        this.canvasHandler = new CanvasHandler();
        this.canvasHandler.call(LuaValue.valueOf("canvas"), globals);
        // luaj follows Lua 5.2, which moved unpack into table; this keeps scripts that call plain
        // unpack working.
        globals.load("function unpack(arg) return table.unpack(arg) end").call();

        this.globals.finder = new ResourceFinder() {
            @Override
            @SuppressLint("LogConditional")
            public InputStream findResource(String filename) {
                InputStream is = null;
                File f;
                try {
                    f = new File(NCLUtils.findPath(filename));
                    // \A matches only at the start of input, so next() returns the whole file.
                    // ISO-8859-1 maps every byte to one char and back, so the bytes pass through
                    // unchanged.
                    Scanner scanner = new Scanner(f, "ISO-8859-1");
                    try {
                        is = new ByteArrayInputStream(scanner.useDelimiter("\\A").next().getBytes("ISO-8859-1"));
                    } finally {
                        scanner.close();
                    }
                } catch(FileNotFoundException ex) {
                    Log.v("LUA_EXCEPTION", ex.getMessage());
                    // On a read failure the current application is stopped and null is returned.
                    Ginga.getInstance().stopApplication(PrivateBaseHandler.getInstance().getCurrentAppId());
                } catch ( IOException ioe ) {
                    Log.v("LUA_EXCEPTION", ioe.getMessage());
                    Ginga.getInstance().stopApplication(PrivateBaseHandler.getInstance().getCurrentAppId());
                }
                return is;
            }
        };
    }

    public void scriptRun(String event) {
        globals.load(event).call();
    }

    public void scriptFileRun(String luaUri, LuaCanvas c) {
        // The canvas is handed over first, because the file's top-level code runs during call().
        this.canvasHandler.setCanvas(c);
        this.globals.loadfile(luaUri).call();
    }

}

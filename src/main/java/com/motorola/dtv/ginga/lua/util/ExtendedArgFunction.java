package com.motorola.dtv.ginga.lua.util;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.LibFunction;

/**
 * A Lua function whose fixed-count calls and invoke all reach call(LuaValue...). The arguments
 * are padded with NIL up to MIN_ARGS, so handlers reading a fixed index get nil for an argument
 * the script left out.
 */
public abstract class ExtendedArgFunction extends LibFunction {

    /**
     * The highest index the handlers read is 7.
     */
    private static final int MIN_ARGS = 8;

    public abstract LuaValue call(LuaValue... args);

    @Override
    public LuaValue call() {
        return call(padded(new LuaValue[0]));
    }

    @Override
    public LuaValue call(LuaValue a) {
        return call(padded(new LuaValue[]{a}));
    }

    @Override
    public LuaValue call(LuaValue a, LuaValue b) {
        return call(padded(new LuaValue[]{a, b}));
    }

    @Override
    public LuaValue call(LuaValue a, LuaValue b, LuaValue c) {
        return call(padded(new LuaValue[]{a, b, c}));
    }

    @Override
    public LuaValue call(LuaValue a, LuaValue b, LuaValue c, LuaValue d) {
        return call(padded(new LuaValue[]{a, b, c, d}));
    }

    @Override
    public Varargs invoke(Varargs varargs) {
        LuaValue[] given = new LuaValue[varargs.narg()];
        for (int i = 0; i < given.length; i++) {
            given[i] = varargs.arg(i + 1);
        }
        return call(padded(given));
    }

    private static LuaValue[] padded(LuaValue[] given) {
        LuaValue[] args = new LuaValue[Math.max(MIN_ARGS, given.length)];
        for (int i = 0; i < args.length; i++) {
            args[i] = i < given.length ? given[i] : NIL;
        }
        return args;
    }
}

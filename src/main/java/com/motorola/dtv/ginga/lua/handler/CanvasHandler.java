/*
 * Exposes a LuaCanvas to Lua scripts as a table of functions, so script calls become drawing and
 * attribute calls on one Java canvas object. The constructor fills the table with one function
 * object per script-visible name. Each function is an inner class that reads the enclosing
 * handler's canvas field rather than its first argument, so a function always acts on the canvas
 * of the table it was registered in. The new function builds further handlers with their own
 * canvases, and compose unwraps such handlers through getCanvas to draw one canvas onto another.
 * Setters return nil, and getters return values taken from the canvas.
 */
package com.motorola.dtv.ginga.lua.handler;

import android.util.Log;

import com.motorola.dtv.ginga.lua.canvas.LuaCanvas;
import com.motorola.dtv.ginga.lua.util.ExtendedArgFunction;

import org.luaj.vm2.LuaNumber;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * A Lua table whose entries are the canvas functions; the handler instance itself is the value a
 * script holds and passes around, for example as the source argument of compose.
 */
public class CanvasHandler extends LuaTable {
    /**
     * Stays null until setCanvas runs; the no-argument constructor never sets it, so a handler is
     * usable only after a canvas has been attached.
     */
    private LuaCanvas canvas;

    public CanvasHandler() {
        // Registration happens per instance, so every handler made by newCanvas gets its own
        // function objects bound to its own canvas.
        libraryConstructor();
    }

    @Override
    public LuaValue call(LuaValue modname, LuaValue env) {
        // Installs this table under the given module name in the environment, the usual way a luaj
        // library is loaded, and returns it as the module value.
        env.set(modname, this);
        return this;
    }

    public void setCanvas(LuaCanvas canvas) {
        this.canvas = canvas;
    }

    private void libraryConstructor() {
        set("new", new newCanvas());
        set("measureText", new measureText());
        set("attrSize", new attrSize());
        set("attrOpacity", new attrOpacity());
        set("attrRotation", new attrRotation());
        set("attrFont", new attrFont());
        set("drawPolygon", new drawPolygon());
        set("attrScale", new attrScale());
        set("clear", new clear());
        set("attrClip", new attrClip());
        set("drawLine", new drawLine());
        set("drawRect", new drawRect());
        set("drawRoundRect", new drawRoundRect());
        set("drawEllipse", new drawEllipse());
        set("pixel", new pixel());
        set("attrColor", new attrColor());
        set("flush", new flush());
        set("drawText", new drawText());
        set("attrFlip", new attrFlip());
        set("compose", new compose());
    }

    /**
     * Argument one is the table the call came through and is ignored; arguments two and three
     * choose which LuaCanvas constructor is used.
     */
    private class newCanvas extends ThreeArgFunction{
        @Override
        public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
            CanvasHandler handler;

            // A string second argument is passed on as an image source, for example
            // new("logo.png") builds the canvas from that string alone and argument three is not
            // read.
            if (arg2 instanceof LuaString){
                LuaString imageSource = (LuaString) arg2;

                handler = new CanvasHandler();
                handler.setCanvas(new LuaCanvas(imageSource.checkjstring()));
            }else if (arg2 instanceof LuaNumber && arg3 instanceof LuaNumber){
                LuaNumber width = (LuaNumber) arg2;
                LuaNumber height = (LuaNumber) arg3;

                handler = new CanvasHandler();
                handler.setCanvas(new LuaCanvas(width.checkint(), height.checkint()));
            }else{
                // Any other argument mix still returns a handler, but one whose canvas is unset.
                handler = new CanvasHandler();
            }

            return handler;
        }
    }

    /**
     * Varargs indices start at 1, so arg(2) is the first value after the self table.
     */
    private class measureText extends VarArgFunction{
        @Override
        public Varargs invoke(Varargs args) {
            if (args.arg(2).isstring()){
                String text = String.valueOf(args.arg(2));
                // Returns the canvas's Varargs as-is, so every value it holds reaches the script;
                // a non-string argument yields a single nil instead.
                return canvas.measureText(text);
            }

            return LuaValue.NIL;
        }
    }

    private class attrSize extends VarArgFunction{
        @Override
        public Varargs invoke(Varargs args) {
            return canvas.attrSize();
        }
    }

    /**
     * Doubles as getter and setter: a numeric second argument sets opacity, anything else,
     * including nil, reads it back.
     */
    private class attrOpacity extends TwoArgFunction{
        @Override
        public LuaValue call(LuaValue arg1, LuaValue arg2) {
            if (arg2.isnumber()){
                int opaque = arg2.checkint();

                canvas.attrOpacity(opaque);

                return LuaValue.NIL;
            }

            return LuaValue.valueOf(canvas.attrOpacity());
        }
    }

    /**
     * Unlike attrOpacity, only nil reads the value back; a non-numeric, non-nil argument such as a
     * table changes nothing and returns nil.
     */
    private class attrRotation extends TwoArgFunction{
        @Override
        public LuaValue call(LuaValue arg1, LuaValue arg2) {
            if (arg2.isnil()){
                return LuaValue.valueOf(canvas.attrRotation());
            }else if (arg2.isnumber()){
                int degress = arg2.checkint();

                canvas.attrRotation(degress);

                return LuaValue.NIL;
            }

            return LuaValue.NIL;
        }
    }

    /**
     * Index 0 of args is the self table and is never read; if the array is shorter than an index
     * read, the exception is logged and nil is returned, the same pattern used by every
     * ExtendedArgFunction below.
     */
    private class attrFont extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
                // All three of name, size and style must have the right types or the call silently
                // does nothing.
                if (args[1].isstring() &&
                        args[2].isnumber() &&
                        args[3].isstring()){
                    String fontName = args[1].checkjstring();
                    int size= args[2].checkint();
                    String style = args[3].checkjstring();

                    canvas.attrFont(fontName, size, style);
                }
            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    private class drawPolygon extends TwoArgFunction{
        @Override
        public LuaValue call(LuaValue arg1, LuaValue arg2) {
            return null;
        }
    }

    /**
     * A boolean in one position stands for that dimension being left to the canvas, passed on as
     * -1; for example attrScale(true, 200) becomes attrScale(-1, 200) and attrScale(300, false)
     * becomes attrScale(300, -1).
     */
    private class attrScale extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
                if (args[1].isboolean() &&
                        args[2].isnumber()){
                    canvas.attrScale(-1, args[2].checkint());
                }else if (args[1].isint() &&
                        args[2].isboolean()){
                    canvas.attrScale(args[1].checkint(), -1);
                }else if (args[1].isint() &&
                        args[2].isint()){
                    canvas.attrScale(args[1].checkint(), args[2].checkint());
                }else{
                    // Only the first value of the canvas's scale result is returned to the script.
                    return canvas.attrScale().arg1();
                }
            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    private class clear extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
            // A nil first argument clears the whole canvas; because && stops early, no higher
            // index is read in that case.
            if (args[1].isnil()){
                canvas.clear();
            }else if (args[1].isnumber() &&
                    args[2].isnumber() &&
                    args[3].isnumber() &&
                    args[4].isnumber()){
                canvas.clear(args[1].checkint(), args[2].checkint(),
                        args[3].checkint(), args[4].checkint());
            }
            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    private class attrClip extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
                if (args[1].isnumber() &&
                        args[2].isnumber() &&
                        args[3].isnumber() &&
                        args[4].isnumber()){
                    canvas.attrClip(args[1].checkint(), args[2].checkint(),
                            args[3].checkint(), args[4].checkint());
                }
            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    private class drawLine extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
                if (args[1].isnumber() &&
                        args[2].isnumber() &&
                        args[3].isnumber() &&
                        args[4].isnumber()){
                    canvas.drawLine(args[1].checkint(), args[2].checkint(),
                            args[3].checkint(), args[4].checkint());
                }
            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    private class drawRect extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
                // The first argument is a string passed through unchanged, followed by four
                // numbers; a missing or mistyped value skips the draw without an error.
                if (args[1].isstring() &&
                        args[2].isnumber() &&
                        args[3].isnumber() &&
                        args[4].isnumber() &&
                        args[5].isnumber()){
                    canvas.drawRect(args[1].checkjstring(), args[2].checkint(), args[3].checkint(),
                            args[4].checkint(), args[5].checkint());
                }
            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    private class drawRoundRect extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
                // Takes the same leading string as drawRect plus six numbers; drawEllipse below
                // checks the identical shape.
                if (args[1].isstring() &&
                        args[2].isnumber() &&
                        args[3].isnumber() &&
                        args[4].isnumber() &&
                        args[5].isnumber() &&
                        args[6].isnumber() &&
                        args[7].isnumber()){
                    canvas.drawRoundRect(args[1].checkjstring(), args[2].checkint(), args[3].checkint(),
                            args[4].checkint(), args[5].checkint(), args[6].checkint(),
                            args[7].checkint());
                }
            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    private class drawEllipse extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
                if (args[1].isstring() &&
                        args[2].isnumber() &&
                        args[3].isnumber() &&
                        args[4].isnumber() &&
                        args[5].isnumber() &&
                        args[6].isnumber() &&
                        args[7].isnumber()){
                    canvas.drawEllipse(args[1].checkjstring(), args[2].checkint(), args[3].checkint(),
                            args[4].checkint(), args[5].checkint(), args[6].checkint(),
                            args[7].checkint());
                }
            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    private class pixel extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
                // args[3] is read before the coordinates, so the two-number form still needs the
                // array to reach index 3; when it is nil only x and y are passed.
                if (args[3].isnil() &&
                        args[1].isnumber() &&
                        args[2].isnumber()){
                    canvas.pixel(args[1].checkint(), args[2].checkint());
                }else if (args[1].isnumber() &&
                        args[2].isnumber() &&
                        args[3].isnumber() &&
                        args[4].isnumber() &&
                        args[5].isnumber() &&
                        args[6].isnumber()){
                    canvas.pixel(args[1].checkint(), args[2].checkint(),
                            args[3].checkint(), args[4].checkint(),
                            args[5].checkint(), args[6].checkint());
                }
            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    private class attrColor extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
                // A color name is accepted only when nothing follows it, so attrColor("red", 1)
                // matches neither branch and is ignored.
                if (args[2].isnil() &&
                        args[3].isnil() &&
                        args[4].isnil() &&
                        args[1].isstring()){
                    String name = args[1].checkjstring();

                    canvas.attrColor(name);
                }else if (args[1].isnumber() &&
                        args[2].isnumber() &&
                        args[3].isnumber() &&
                        args[4].isnumber()){
                    // The four numbers are passed as red, green, blue and alpha with no range
                    // check here.
                    int red  = args[1].checkint();
                    int green  = args[2].checkint();
                    int blue  = args[3].checkint();
                    int alpha  = args[4].checkint();

                    canvas.attrColor(red, green, blue, alpha);
                }
            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    private class flush extends OneArgFunction{
        @Override
        public LuaValue call(LuaValue arg1) {
            // The self argument is ignored; only this handler's canvas is flushed.
            canvas.flush();
            return LuaValue.NIL;
        }
    }

    private class drawText extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
                // Coordinates come first and text last, for example drawText(10, 20, "Hi").
                if (args[1].isnumber() &&
                        args[2].isnumber() &&
                        args[3].isstring()) {
                    int x = args[1].checkint();
                    int y =  args[2].checkint();
                    String s =   args[3].checkjstring();

                    canvas.drawText(x, y, s);
                }
            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    private class attrFlip extends ThreeArgFunction{
        @Override
        public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
            // With no second argument this acts as a getter and returns only the first value of
            // the canvas's flip state.
            if (arg2.isnil()) {
                return canvas.attrFlip().arg1();
            } else if (arg2.isboolean() && arg3.isboolean()) {
                boolean x = arg2.checkboolean();
                boolean y = arg3.checkboolean();
                canvas.attrFlip(x, y);
            }

            return LuaValue.NIL;
        }
    }

    /**
     * Draws another handler's canvas onto this one; the source must be a CanvasHandler instance,
     * so a plain Lua table never matches either branch.
     */
    private class compose extends ExtendedArgFunction{
        @Override
        public LuaValue call(LuaValue... args) {
            try {
                // A nil fourth argument selects the short form, placing the whole source canvas at
                // x and y.
                if (args[4].isnil() &&
                        args[1].isnumber() &&
                        args[2].isnumber() &&
                        args[3] instanceof CanvasHandler) {
                    canvas.compose(args[1].checkint(), args[2].checkint(),
                            ((CanvasHandler)args[3]).getCanvas());
                }else if (args[1].isnumber() &&
                        args[2].isnumber() &&
                        args[3] instanceof CanvasHandler &&
                        args[4].isnumber() &&
                        args[5].isnumber() &&
                        args[6].isnumber() &&
                        args[7].isnumber()){
                    canvas.compose(args[1].checkint(), args[2].checkint(),
                           ((CanvasHandler) args[3]).getCanvas(), args[4].checkint(),
                            args[5].checkint(), args[6].checkint(), args[7].checkint());
                }

            }catch (IndexOutOfBoundsException e){
                Log.v("LUA_EXCEPTION","Invalid arg index",e);
            }

            return LuaValue.NIL;
        }
    }

    /**
     * Used by compose to unwrap a source handler; returns null for a handler whose canvas was
     * never set.
     */
    public LuaCanvas getCanvas(){
        return this.canvas;
    }
}

/*
 * Implements the Lua "event" module. Loading it returns a table of register, unregister, post,
 * timer and uptime functions, all backed by one static environment table of listener tables.
 * Register inserts {funct, filter} entries into the listener list, and unregister compacts that
 * list. Post either dispatches an 'in' event to each matching listener, or turns an 'out' event
 * into calls on LuaManager or a Ginga SMS request. sendSMS either sends through the platform
 * SmsManager or posts an 'in' sms event back into Lua. Timers run callbacks through an Android
 * Handler, and uptime counts from the last module load.
 */
package com.motorola.dtv.ginga.lua.handler;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;

import com.motorola.dtv.ginga.Ginga;
import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.lua.manager.LuaManager;
import com.motorola.dtv.ginga.lua.util.ExtendedArgFunction;
import com.motorola.dtv.ginga.lua.util.SMSMessage;
import com.motorola.dtv.ginga.lua.util.ScriptExecutor;
import com.motorola.dtv.ginga.lua.util.SmsSentReceiver;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

import java.util.concurrent.atomic.AtomicInteger;

public class EventHandler extends TwoArgFunction {

    private static final String TAG = "EventHandler";
    /**
     * Source of SMS PendingIntent request codes. Incrementing it on each send gives every pending
     * send its own PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of one that
     * is still waiting.
     */
    private static final AtomicInteger LAST_SMS_REQUEST_CODE = new AtomicInteger();
    /**
     * Keys of the tables kept in the environment table
     */
    private static int REF_QUEUE = 3;
    private static int REF_LISTENERS = 4;
    private static int REF_NEWLISTENERS = 5;
    private static int REF_INPUTEVENT = 6;
    private static int REF_NCLMAP = 7;

    public static LuaTable tab;

    private LuaString x;
    private LuaString error;

    private LuaManager luaManager;

    /**
     * Set on every module load and static, so all instances measure uptime from the most recent
     * load.
     */
    private static long timeZero;

    /**
     * Holds the Handler of the latest timer call. Each CancelTimer keeps its own reference, so
     * overwriting this field does not affect earlier timers.
     */
    private Handler handler;

    /**
     * Static and created only once, so later loads of the module reuse the same listener tables
     * and registrations survive a reload. Its keys are the REF_ constants.
     */
    public static LuaTable environment;

    /**
     * Builds the environment with one empty table per REF_ key and caches the LuaManager
     * singleton.
     */
    private void initializingHandler() {
        environment = new LuaTable();
        environment.rawset(REF_QUEUE, new LuaTable());
        environment.rawset(REF_LISTENERS, new LuaTable());
        environment.rawset(REF_NEWLISTENERS, new LuaTable());
        environment.rawset(REF_INPUTEVENT, new LuaTable());
        environment.rawset(REF_NCLMAP, new LuaTable());
        luaManager = LuaManager.getInstance();
    }

    /**
     * Standard lua call method
     */
    @Override
    public LuaValue call(LuaValue modname, LuaValue env) {

        // Restarting the clock here makes uptime reset each time the module is loaded.
        timeZero = System.currentTimeMillis();

        if (environment == null) {
            initializingHandler();
        }

        // A fresh function table is built on each load, but all of its functions share the static
        // environment.
        LuaTable event = new LuaTable();

        event.set("register", new Register());
        event.set("unregister", new Unregister());
        event.set("post", new Post());
        event.set("timer", new Timer());
        event.set("uptime", new Uptime());

        // The table is stored under the module name in the given environment and also returned,
        // which is the luaj library-loader convention.
        env.set(modname, event);
        return event;
    }

    // inserts t at position pos, shifting the following entries one position up
    private void rearrange(int pos, LuaValue tab, LuaTable t) {
        // Example: tab [A,B,C] with pos 2. At i=2 it stores T and holds B; at i=3 it stores B and
        // holds C; the final rawset puts C at 4, giving [A,T,B,C]. If pos is past the end, no
        // shift happens, aux1 stays t and t is appended.
        boolean shift = false;
        LuaValue aux1 = t;
        LuaValue aux2 = null;
        for (int i = 1; i <= tab.length(); i++) {
            if (i == pos) {
                aux1 = tab.get(i);
                tab.set(i, t);
                shift = true;
            } else if (shift == true) {
                aux2 = tab.get(i);
                tab.set(i, aux1);
                aux1 = aux2;
            }
        }
        // The last displaced entry, or t itself when pos exceeded the length, goes into the new
        // slot at the end; rawset bypasses metatables.
        tab.rawset(tab.length() + 1, aux1);
    }

    // sends the SMS, or posts a not-allowed event back to Lua when sending is not permitted
    public static void sendSMS(final Context context, final SMSMessage smsMessage,
                        final boolean allowed) {
        ScriptExecutor executor = new ScriptExecutor();
        if(!allowed) {
            // The values are spliced into Lua source, so they go through escapeLua. The refusal
            // reaches Lua listeners as an 'in' sms event with sent='false'.
            executor.scriptRun("event.post('in',{ class = 'sms', type = 'send' , to = '" + escapeLua(smsMessage.getPhoneNumber()) + "' , sent = 'false' , id = '" + escapeLua(smsMessage.getMessageID()) + "' , error = 'SMS_IS_NOT_ALLOWED' }) ");
            return;
        }

        // The number and message id are attached to the broadcast intent that the platform fires
        // once the send finishes.
        Intent intent = new Intent(context, SmsSentReceiver.class);
        intent.putExtra("PHONE_NUMBER", smsMessage.getPhoneNumber());
        intent.putExtra("ID", smsMessage.getMessageID());
        PendingIntent pi = PendingIntent.getBroadcast(context, LAST_SMS_REQUEST_CODE.incrementAndGet(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        SmsManager sms = SmsManager.getDefault();
        // No delivery-report intent is passed, so only the sent broadcast is raised.
        sms.sendTextMessage(smsMessage.getPhoneNumber(), null, smsMessage.getMessage(), pi, null);
    }

    // escapes a value for use inside a single-quoted Lua string literal
    private static String escapeLua(Object value) {
        // Backslashes are escaped first so that the backslashes added for quotes and newlines are
        // not doubled; for example it'd becomes it\'d.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Implements Lua event.post. post(table) is treated as an 'out' event and post(cls, table)
     * uses the given class. Any other argument shape returns nil without posting anything.
     */
    private class Post extends TwoArgFunction {

        @SuppressLint("LogConditional")
        @Override
        public LuaValue call(LuaValue arg1, LuaValue arg2) {

            LuaString evtClass;
            LuaTable tmplt;

            if (!arg1.istable()) {
                if (!arg1.isstring()) {
                    return NIL;
                }

                evtClass = valueOf(arg1.toString());
                if (!arg2.istable()) {
                    return NIL;
                }
                tmplt = arg2.checktable();
            } else {
                evtClass = valueOf("out");
                tmplt = arg1.checktable();
            }

            // A GingaException from the out handlers is logged and turned into nil, so Lua sees
            // nil rather than an error.
            try {
                return executePost(evtClass, tmplt);
            } catch (GingaException e) {
                Log.v("LUA_EXCEPTION", e.getMessage());
                return LuaValue.NIL;
            }

        }

        /**
         * 'in' events go to Lua listeners, and 'out' events go to the host according to the event
         * class. A class string other than these two does nothing. Whenever nothing is thrown, the
         * result is TRUE.
         */
        private LuaValue executePost(LuaString evtClass, LuaTable tmplt) throws GingaException {
            if (evtClass.toString().equals("in")) {
                return send(tmplt);
            } else if (evtClass.toString().equals("out")) {
                LuaTable event = tmplt.checktable();
                LuaValue evtType;
                LuaValue refNcl1;

                LuaValue cl = event.get("class");
                if (cl.toString().equals("ncl")) { //confirm ncl class
                    evtType = event.get("type");
                    if (evtType.toString().equals("presentation")) {
                        refNcl1 = environment.get(REF_NCLMAP);
                        // The label names a LuaPlayer registered in LuaManager, which maps the
                        // action string to an ActionTypeEnum constant.
                        LuaManager.getInstance().notifyAction(event.get("label").toString(), event.get("action").toString());
                    } else if (evtType.toString().equals("attribution")) {
                        String action = event.get("action").toString();

                        // Only an attribution carrying the stop action is reported, passing the
                        // event's name and value as the property name and its new value.
                        if(action.equals(ActionTypeEnum.STOP.getValue())) {
                            String id = event.get("name").toString();
                            String property = event.get("value").toString();
                            try {
                                LuaManager.getInstance().notifyAttributionListeners(id, property);
                            } catch (GingaException e) {
                                // Wrapped so that Post.call logs a single message for the failure.
                                throw new GingaException("Error while trying to execute event post", e);
                            }
                        }
                    } else if (evtType.toString().equals("selection")) {

                    }
                } else if (cl.toString().equals("key")) {
                    evtType = event.get("type");
                    if (evtType.toString().equals("press")) {

                    } else if (evtType.toString().equals("release")) {

                    }
                } else if (cl.toString().equals("sms")) {

                    LuaValue smsType = event.get("type");

                    if (smsType.toString().equals("send")) {

                        String phoneNumber = event.get("to").toString();
                        String message = event.get("value").toString();
                        String ID = event.get("id").toString();

                        // Sending is delegated to Ginga. TRUE is returned as soon as the request
                        // is handed over, before any result is known.
                        sendSMSRequest(phoneNumber, message, ID);

                        return TRUE;
                    }
                } else {
                    // Unknown out classes are only logged, and the post still returns TRUE.
                    Log.v("TAG", "Something is wrong! We were not expecting this Class on post out ");
                }
            }
            return TRUE;
        }

        private void sendSMSRequest (String phoneNumber, String message, String ID) {
            Ginga.getInstance().sendSMSRequest(new SMSMessage(phoneNumber, message, ID));
        }

        /**
         * An unset filter field acts as a wildcard; for example, a filter with a nil type matches
         * both press and release.
         */
        private boolean matches(LuaValue filterField, LuaValue value) {
            return filterField.isnil() || filterField.equals(value);
        }

        private LuaValue send(LuaTable name) {
            // The listener table and its length are re-read on each pass, so a callback that
            // registers or unregisters changes which entries the rest of the loop visits.
            for (int evtIndex = 1; evtIndex <= environment.get(REF_LISTENERS).length(); evtIndex++) {
                LuaValue evt, filter;

                evt = environment.get(REF_LISTENERS).get(evtIndex);
                filter = evt.get("filter");

                // A listener without a filter receives every event. Fields are compared by
                // LuaValue equality; an unset type or action matches any value.
                if (!filter.isnil()) {
                    if (filter.get("class").equals(name.get("class")) && matches(filter.get("type"), name.get("type"))) {
                        // The filter's inter is checked against the event's name or label first,
                        // then against its key, and the key path skips the action check. Example:
                        // filter {class='key', inter='RED'} fires for {class='key', type='press',
                        // key='RED'}.
                        if (filter.get("inter").equals(name.get("name")) || filter.get("inter").equals(name.get("label"))) {
                            if (matches(filter.get("action"), name.get("action"))) {
                                evt.get("funct").checkfunction().invoke(name);
                            }
                        } else if (filter.get("inter").equals(name.get("key"))) {
                            evt.get("funct").checkfunction().invoke(name);
                        }
                    }
                } else {
                    evt.get("funct").checkfunction().invoke(name);
                }
            }
            return TRUE;
        }
    }

    /**
     * Implements Lua event.register([index,] func [, class, type, inter, action]) by building
     * {funct, filter} and storing it in the listener list. A FALSE or nil class leaves the filter
     * out, so that listener receives every 'in' event.
     */
    class Register extends ExtendedArgFunction {

        @Override
        public LuaValue call(LuaValue... args) { // if args == nil (ex.:register() ) IndexOutOfBoundsException is present
            try {
                LuaTable tmplt = new LuaTable();
                int index;
                LuaFunction function;
                // An integer first argument is the insert position, and later listeners shift up.
                // Otherwise index is -1 and the listener is appended.
                if (args[0].isint()) {
                    index = args[0].checkint();
                    if (args[1].isfunction()) {
                        function = args[1].checkfunction();
                        tmplt.set("funct", function);
                        if (!args[2].equals(FALSE) && !args[2].isnil()) {
                            tmplt.set("filter", pushToTable(args[2], args[3], args[4], args[5]));
                        }
                    }
                } else {
                    index = -1;
                    function = args[0].checkfunction();
                    tmplt.set("funct", function);
                    if (!args[1].equals(FALSE) && !args[1].isnil()) {
                        tmplt.set("filter", pushToTable(args[1], args[2], args[3], args[4]));
                    }
                }

                int evtIndex;

                if (index != -1) {
                    if (environment.get(REF_LISTENERS).length() > 0) {
                        // rearrange also handles a position beyond the end by appending.
                        rearrange(index, environment.get(REF_LISTENERS), tmplt);
                    } else {
                        environment.get(REF_LISTENERS).set(index, tmplt);
                    }
                    // Every registration is also appended to the end of REF_NEWLISTENERS.
                    if (!environment.get(REF_NEWLISTENERS).isnil()) {
                        evtIndex = environment.get(REF_NEWLISTENERS).length();
                        environment.get(REF_NEWLISTENERS).set(evtIndex + 1, tmplt);
                    }
                } else {
                    evtIndex = environment.get(REF_LISTENERS).length();
                    environment.get(REF_LISTENERS).rawset(evtIndex + 1, tmplt);
                    if (!environment.get(REF_NEWLISTENERS).isnil()) {
                        evtIndex = environment.get(REF_NEWLISTENERS).length();
                        environment.get(REF_NEWLISTENERS).set(evtIndex + 1, tmplt);
                    }
                }
                return TRUE;
            } catch (IndexOutOfBoundsException e) {
                Log.v("LUA_EXCEPTION", "Invalid arg index", e);
                return NIL;
            }
        }

        @Override
        public LuaValue call(LuaValue func) {
            // Pads to six arguments with NIL so the varargs form can read up to args[5].
            // register(f) therefore has no filter.
            return call(func, NIL, NIL, NIL, NIL, NIL);
        }

        @Override
        public LuaValue call(LuaValue func, LuaValue cl) {
            // register(f, cls) builds a filter that holds only the class.
            return call(func, cl, NIL, NIL, NIL, NIL);
        }

        /**
         * Nil fields are left out. Example: register(f, 'ncl') yields {class='ncl'}.
         */
        private LuaTable pushToTable(LuaValue cl, LuaValue type, LuaValue inter, LuaValue action) {
            LuaTable tmplt = new LuaTable();
            if (!cl.isnil()) {
                tmplt.set("class", cl);
            }
            if (!type.isnil()) {
                tmplt.set("type", type);
            }
            if (!inter.isnil()) {
                tmplt.set("inter", inter);
            }
            if (!action.isnil()) {
                tmplt.set("action", action);
            }

            return tmplt;
        }
    }

    /**
     * Implements Lua event.unregister(func) by removing every listener whose funct equals func
     * while keeping the rest in order. For example, [f,g,f] unregistered with f leaves [g] and
     * returns true.
     */
    private class Unregister extends OneArgFunction {

        @Override
        public LuaValue call(LuaValue arg) {
            LuaValue v;
            // The kept entries are copied into a compacted table stored as REF_LISTENERS.
            // Returns TRUE when at least one entry was dropped.
            LuaTable t = new LuaTable();
            int evtIndex = environment.get(REF_LISTENERS).length();
            int removed = 0;
            int s = 0;
            for (int i = 1; i <= evtIndex; i++) {
                v = environment.get(REF_LISTENERS).get(i);
                if (!v.get("funct").equals(arg)) {
                    s++;
                    t.set(s, v);
                } else {
                    removed++;
                }
            }
            environment.set(REF_LISTENERS, t);
            if (removed > 0) {
                return TRUE;
            }
            return FALSE;
        }
    }

    /**
     * Implements Lua event.timer(ms, func): func is posted to run once after ms milliseconds, and
     * the returned function cancels it.
     */
    private class Timer extends TwoArgFunction {

        @Override
        public LuaValue call(LuaValue arg1, LuaValue arg2) {

            // Handler() binds to the current thread's Looper, so the callback runs on the thread
            // that called timer.
            handler = new Handler();
            long delay = arg1.checklong();
            final LuaFunction callback = arg2.checkfunction();
            Runnable runnable;
            runnable = new Runnable() {

                @Override
                public void run() {
                    // Do something after delay
                    callback.invoke();
                }
            };

            handler.postDelayed(runnable, delay);
            // The cancel function returns true even when the callback has already run or was
            // cancelled before.
            return new CancelTimer(handler, runnable);
        }
    }

    private class CancelTimer extends ZeroArgFunction {

        Handler timerHandler;
        Runnable runnableToCancel;

        public CancelTimer(Handler timerHandler, Runnable runnableToCancel) {
            this.timerHandler = timerHandler;
            this.runnableToCancel = runnableToCancel;
        }

        @Override
        public LuaValue call() {
            timerHandler.removeCallbacks(runnableToCancel);
            return valueOf(true);
        }
    }

    /**
     * Returns milliseconds since the module was last loaded; for example, loaded at 1000 and
     * called at 3500 gives 2500.
     */
    private class Uptime extends ZeroArgFunction {
        @Override
        public LuaValue call() {
            return valueOf(System.currentTimeMillis() - timeZero);
        }
    }
}

/*
 * Turns the result of a sent SMS into an sms send event for Lua. The phone number and id come from
 * the intent extras and are escaped for single-quoted Lua strings. They go into an event.post call
 * whose sent and error fields depend on the broadcast result code. Each broadcast builds a fresh
 * ScriptExecutor, so the event runs in a new Lua state and not in a player's.
 */
package com.motorola.dtv.ginga.lua.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

public class SmsSentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ScriptExecutor executor = new ScriptExecutor();
        String mPhone = luaEscape(intent.getStringExtra("PHONE_NUMBER"));
        String mId = luaEscape(intent.getStringExtra("ID"));
        final String event;
        // The sender of the broadcast sets the result code, and codes other than the five listed
        // post no event.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                Log.v("SMS_RECEIVER", "SMS sent");
                // sent is the Lua string 'true', not a boolean, and the error field appears only
                // in the failure events.
                event = "event.post('in',{ class = 'sms', type = 'send' , to = '" + mPhone + "' , sent = 'true' , id = '" + mId + "' }) ";
                executor.scriptRun(event);
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Log.v("SMS_RECEIVER", "SMS Error - Generic failure");
                event = "event.post('in',{ class = 'sms', type = 'send' , to = '" + mPhone + "' , sent = 'false' , id = '" + mId + "' , error = 'ERROR_GENERIC_FAILURE' }) ";
                executor.scriptRun(event);
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Log.v("SMS_RECEIVER", "SMS Error - Radio off");
                event = "event.post('in',{ class = 'sms', type = 'send' , to = '" + mPhone + "' , sent = 'false' , id = '" + mId + "' , error = 'ERROR_RADIO_OFF' }) ";
                executor.scriptRun(event);
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                Log.v("SMS_RECEIVER", "SMS Error - Null PDU");
                event = "event.post('in',{ class = 'sms', type = 'send' , to = '" + mPhone + "' , sent = 'false' , id = '" + mId + "' , error = 'ERROR_NULL_PDU' }) ";
                executor.scriptRun(event);
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Log.v("SMS_RECEIVER", "SMS Error - No service");
                event = "event.post('in',{ class = 'sms', type = 'send' , to = '" + mPhone + "' , sent = 'false' , id = '" + mId + "' , error = 'ERROR_NO_SERVICE' }) ";
                executor.scriptRun(event);
                break;
        }
    }

    // Escapes a value for use inside a single-quoted Lua string literal
    private static String luaEscape(String value) {
        // A missing extra stays null and appears in the script as the text null.
        if (value == null) {
            return null;
        }
        // Only backslash and single quote are escaped, backslash first so the backslashes added
        // before quotes are not doubled.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}

/*
 * STAND-IN for the platform's check-in (analytics) event, which this machine does not have.
 * It keeps the values it is given and, on publish, logs what the platform would receive.
 */
package com.motorola.dtv.checkin;

import android.content.ContentResolver;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class CheckinEvent {
    private static final String TAG = "CheckinEvent";
    private final String mTag;
    private final String mAction;
    private final String mVersion;
    private final Map<String, String> mValues = new LinkedHashMap<>();

    public CheckinEvent(String tag, String action, String version) {
        if (tag == null || tag.isEmpty() || action == null || action.isEmpty()) {
            throw new IllegalArgumentException("tag and action are required");
        }
        mTag = tag;
        mAction = action;
        mVersion = version;
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }

    public void publish(ContentResolver resolver) {
        Log.i(TAG, "publish " + mTag + "/" + mAction + " v" + mVersion + " " + mValues);
    }
}

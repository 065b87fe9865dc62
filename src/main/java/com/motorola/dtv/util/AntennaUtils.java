package com.motorola.dtv.util;

import android.content.Context;
import android.content.Intent;

public class AntennaUtils {
    /**
     * Notifies the FM radio app that the antenna is unavailable.
     */
    public static void sendAntennaUnavailableBroadCast(Context context) {
        if (context == null) {
            return;
        }

        Intent i = new Intent();
        i.setAction("com.motorola.fmplayer.antenna.unavailable");
        // Limits delivery to receivers in that package. A null context sends nothing.
        i.setPackage("com.motorola.fmplayer");
        context.sendBroadcast(i);
    }
}

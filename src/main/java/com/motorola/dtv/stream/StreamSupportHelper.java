/*
 * Decides whether streaming apps are offered on this device. Below API level 28 it matches the
 * "ro.carrier" system property, ignoring case, against a fixed list of carrier codes. From 28 up
 * it checks the SIM operator code instead.
 */
package com.motorola.dtv.stream;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.dtv.util.SystemProperties;

public class StreamSupportHelper {
    private static final String RO_CARRIER_PROPERTY = "ro.carrier";
    private static final String[] BR_CARRIERS = {
            "amxbr", "tefbr", "niibr", "oibr", "timbr", "retbr"
    };
    private static final String BRAZIL_MCC = "724";

    private StreamSupportHelper() {
    }

    public static boolean isStreamSupported(Context context) {
        if (Build.VERSION.SDK_INT < 28) {
            String carrier = SystemProperties.get(RO_CARRIER_PROPERTY);
            // An empty or missing property matches no carrier, so control falls through to the
            // final false.
            if (!(TextUtils.isEmpty(carrier))) {
                for (String br : BR_CARRIERS) {
                    if (br.equalsIgnoreCase(carrier)) {
                        return true;
                    }
                }
            }
        } else {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager gives a null code, which makes the method return false.
            String mccMnc = telephonyManager != null ? telephonyManager.getSimOperator() : null;

            // getSimOperator returns the country code followed by the network code, so a prefix
            // test matches on country alone: "72405" gives true, and "" or "31026" give false.
            return mccMnc != null && mccMnc.startsWith(BRAZIL_MCC);
        }

        return false;
    }
}

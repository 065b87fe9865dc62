/*
 * STAND-IN for the USB tuner driver (com.api.Endeavour: an IT9300 bridge with an FC8350 tuner).
 * It opens the USB device named by the app's device filter through UsbManager, and "tunes" from
 * files: a channel locks when `<dir>/<channel>.ts` exists, where <dir> is the system property
 * dtv.tuner.ts.dir and <channel> the VHF/UHF channel number of the frequency. The TS then streams
 * through Bus.Datagram while the bridge output registers are on. The signal of a locked channel is
 * the host's, read on each status call: RSSI dBm (dtv.tuner.rssi, default -60), C/N dB
 * (dtv.tuner.cn, default 20) and an error rate 0..1 for packets and bits (dtv.tuner.errors,
 * default 0).
 */
package com.api;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Endeavour {
    public static final String TS_DIR_PROPERTY = "dtv.tuner.ts.dir";
    public static final String RSSI_PROPERTY = "dtv.tuner.rssi";
    public static final String CN_PROPERTY = "dtv.tuner.cn";
    public static final String ERRORS_PROPERTY = "dtv.tuner.errors";

    private static final long OK = 0L;
    private static final long ERROR_DEVICE_NOT_FOUND = 0x6000001L;
    private static final long ERROR_WRONG_DEVICE = 0x6000002L;
    private static final long ERROR_NOT_OPEN = 0x6000003L;
    private static final long ERROR_NOT_INITIALIZED = 0x6000004L;

    /** Output enable registers of the IT9300 bridge. */
    private static final int REG_OUTPUT_A = 55884;
    private static final int REG_OUTPUT_B = 55888;

    private static final String RSSI_LOCKED_DBM = "-60";
    private static final int RSSI_NO_SIGNAL_DBM = -100;
    private static final String CN_LOCKED_DB = "20";
    private static final String ERRORS_LOCKED = "0";

    private boolean mOpen;
    private boolean mInitialized;
    private boolean mLocked;
    private int mOutputA;
    private int mOutputB;

    /**
     * Opens the first USB device matching the usb-device entry of the given filter resource.
     * The device must be attached and permitted to this app.
     */
    public long open(UsbManager usbManager, Context context, int xmlResId) {
        int vendorId = -1;
        int productId = -1;
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    vendorId = Integer.parseInt(parser.getAttributeValue(null, "vendor-id"));
                    productId = Integer.parseInt(parser.getAttributeValue(null, "product-id"));
                }
            }
        } catch (Exception e) {
            return ERROR_DEVICE_NOT_FOUND;
        }
        if (usbManager == null) {
            return ERROR_DEVICE_NOT_FOUND;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                if (!usbManager.hasPermission(device)) {
                    return ERROR_WRONG_DEVICE;
                }
                mOpen = true;
                return OK;
            }
        }
        return ERROR_DEVICE_NOT_FOUND;
    }

    public long init() {
        if (!mOpen) {
            return ERROR_NOT_OPEN;
        }
        mInitialized = true;
        return OK;
    }

    public long IT9300_writeRegister(int processor, int address, int value) {
        if (!mOpen) {
            return ERROR_NOT_OPEN;
        }
        if (address == REG_OUTPUT_A) {
            mOutputA = value;
        } else if (address == REG_OUTPUT_B) {
            mOutputB = value;
        }
        Bus.setStreaming(mLocked && mOutputA != 0 && mOutputB != 0);
        return OK;
    }

    /**
     * Tunes to the centre frequency in kHz. The call succeeds whenever the tuner is initialized;
     * locked[0] tells whether the channel's TS file exists.
     */
    public long FC8350_setFrequency(int frequencyKhz, boolean[] locked) {
        if (!mInitialized) {
            return ERROR_NOT_INITIALIZED;
        }
        RandomAccessFile source = null;
        File file = channelFile(frequencyKhz);
        if (file != null && file.isFile()) {
            try {
                source = new RandomAccessFile(file, "r");
            } catch (IOException e) {
                source = null;
            }
        }
        mLocked = source != null;
        Bus.setSource(source);
        Bus.setStreaming(mLocked && mOutputA != 0 && mOutputB != 0);
        locked[0] = mLocked;
        return OK;
    }

    public long IT9300_simplePidFilter_SetMode(int processor, int port, int mode) {
        return mOpen ? OK : ERROR_NOT_OPEN;
    }

    /**
     * Status of the tuned channel. Outputs in order: lock, RSSI in dBm, packet error rate, bit
     * error rate, packet error rate of the bridge, C/N in dB. A locked channel reports the
     * host's signal (the properties above), the error rate in all three rates.
     */
    public long FC8350_getStatus(boolean[] locked, int[] rssi, double[] per, double[] ber,
            double[] perIt, double[] cn) {
        if (!mInitialized) {
            return ERROR_NOT_INITIALIZED;
        }
        double errors = Double.parseDouble(System.getProperty(ERRORS_PROPERTY, ERRORS_LOCKED));
        locked[0] = mLocked;
        rssi[0] = mLocked ? Integer.parseInt(System.getProperty(RSSI_PROPERTY, RSSI_LOCKED_DBM))
                : RSSI_NO_SIGNAL_DBM;
        per[0] = mLocked ? errors : 1;
        ber[0] = mLocked ? errors : 1;
        perIt[0] = mLocked ? errors : 1;
        cn[0] = mLocked ? Double.parseDouble(System.getProperty(CN_PROPERTY, CN_LOCKED_DB)) : 0;
        return OK;
    }

    /** The TS file of the VHF (7-13) or UHF (14-69) channel at this centre frequency. */
    private static File channelFile(int frequencyKhz) {
        String dir = System.getProperty(TS_DIR_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            return null;
        }
        int channel;
        if (frequencyKhz >= 473143) {
            channel = 14 + (frequencyKhz - 473143) / 6000;
        } else {
            channel = 7 + (frequencyKhz - 177143) / 6000;
        }
        return new File(dir, channel + ".ts");
    }
}

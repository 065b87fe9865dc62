/*
 * Decides whether the device supports HD (full-segment) reception and stores the answer in both
 * DTVPreference and AppData. If a preference is already stored it is used directly. Otherwise the
 * tuner is queried asynchronously and onOperationFinished records its reply.
 */
package com.motorola.dtv.util;

import android.content.Context;

import com.motorola.dtv.player.TunerController;

public class TunerConfig implements TunerController.TunerResponseListener {

    private Context mContext;

    /**
     * mContext must be set before the listener is registered, because the callback writes the
     * preference through it.
     */
    public void validateHDSupport(Context context) {
        if (!DTVPreference.isSupportsHDSet(context)) {
            mContext = context;
            TunerController.getInstance().registerResponseListener(this);
            TunerController.getInstance().isFullSegSupported(context);
        } else {
            AppData.getInstance().setSupportsHD(DTVPreference.getSupportsHD(context));
        }
    }

    @Override
    public void onOperationFinished(TunerController.TunerResponseListener.TunerResponse response, int result) {
        switch (response) {
            case TUNER_RESPONSE_FULLSEG_SUPPORTED:
                DTVPreference.setSupportsHD(mContext, true);
                AppData.getInstance().setSupportsHD(true);
                break;
            case TUNER_RESPONSE_FULLSEG_NOTSUPPORTED:
                DTVPreference.setSupportsHD(mContext, false);
                AppData.getInstance().setSupportsHD(false);
                break;
            default:
                break;
        }

        // The listener is removed after any response, so a reply other than the two full-seg
        // results leaves the preference unset.
        TunerController.getInstance().unregisterResponseListener(this);
    }
}

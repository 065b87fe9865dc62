package com.motorola.dtv.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import com.motorola.dtv.isdbt.si.descriptor.ParentalRatingDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.ParentalRatingDescriptor.AgeRating;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ParentalControlController implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "ParentalControlController";

    private static final int AGE_RATING_NONE = 0;
    private static final int AGE_RATING_10 = 1;
    private static final int AGE_RATING_12 = 2;
    private static final int AGE_RATING_14 = 3;
    private static final int AGE_RATING_16 = 4;
    private static final int AGE_RATING_18 = 5;

    private final Context mContext;
    private List<ParentalControlListener> mParentalListeners = new ArrayList<>();
    private Service mCurrentService;
    private SparseArray<ParentalRatingDescriptor.AgeRating> mPMTRating = new SparseArray<>();
    private SparseArray<ParentalRatingDescriptor.AgeRating> mEITRating = new SparseArray<>();
    private boolean mIsParentalEnabled;
    private boolean mIsBlocked = false;
    private boolean mUnblockedByPassword = false;
    private AgeRating mLastBlockRating;

    ParentalControlController(Context context) {
        mContext = context;
        mIsParentalEnabled = DTVPreference.getParentalRating(mContext);
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stops the preference callbacks of a controller that is being replaced.
     */
    void destroy() {
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    void setPMTRating(int serviceId, AgeRating ageRating) {
        mPMTRating.put(serviceId, ageRating);
        checkBlocked();
    }

    void setEITRating(int serviceId, AgeRating ageRating) {
        mEITRating.put(serviceId, ageRating);
        checkBlocked();
    }

    /**
     * Method called by listeners to register for parental changes.
     * Also inform this listener about the actual status of parental control asap registered.
     * And register only if there is no other same listener registered yet.
     *
     * @param listener the recipient object reference should implement the ParentalControlListener
     * interface
     */
    void registerParentalControlListener(ParentalControlListener listener) {
        if (!mParentalListeners.contains(listener)) {
            mParentalListeners.add(listener);
            // Registry a new listener to the list. We need to send a briefing about if it's
            // blocked or unblocked yet
            if (listener != null) {
                if (mIsBlocked && !mUnblockedByPassword) {
                    listener.notifyChannelBlocked();
                } else {
                    listener.notifyChannelUnblocked();
                }
            }
        }
    }

    /**
     * Method called by listeners to unregister parental
     *
     * @param listener the recipient object reference should implement the ParentalControlListener
     * interface
     */
    void unregisterParentalControlListener(ParentalControlListener listener) {
        if (mParentalListeners.contains(listener)) {
            mParentalListeners.remove(listener);
        }
    }

    private synchronized void checkBlocked() {
        if (!mUnblockedByPassword && mIsParentalEnabled && mCurrentService != null) {
            int ageRating = DTVPreference.getAge(mContext);
            AgeRating broadcastAgeRating = null;
            AgeRating unblockedRating =
                    ChannelController.getInstance().getAlreadyUnblockedContent(
                            mCurrentService.getServiceID());
            if (mPMTRating.get(mCurrentService.getServiceID()) != null) {
                broadcastAgeRating = mPMTRating.get(mCurrentService.getServiceID());
            } else {
                if (mEITRating.get(mCurrentService.getServiceID()) != null) {
                    broadcastAgeRating = mEITRating.get(mCurrentService.getServiceID());
                }
            }
            if (broadcastAgeRating == null
                    || ageRating == AGE_RATING_NONE
                    || broadcastAgeRating == AgeRating.NO_RESTRICTION
                    || broadcastAgeRating == AgeRating.RESERVED
                    || (unblockedRating != null  // If current service already has unblocked content
                        && !broadcastAgeRating.isStrongRestrictionThan(unblockedRating))
                    ) {
                notifyUnblockContent();
            } else {    // Otherwise: either PMT or EIT age rating is present, DTV age parental is not 0 and the rating is stronger than any unblocked one
                if (broadcastAgeRating == AgeRating.AGE_18) {
                    notifyBlockContent(AgeRating.AGE_18);
                } else if (ageRating == AGE_RATING_18) {    // Let the event pass the check
                    notifyUnblockContent();
                } else if (broadcastAgeRating == AgeRating.AGE_16) {
                    notifyBlockContent(AgeRating.AGE_16);
                } else if (ageRating == AGE_RATING_16) {
                    notifyUnblockContent();
                } else if (broadcastAgeRating == AgeRating.AGE_14) {
                    notifyBlockContent(AgeRating.AGE_14);
                } else if (ageRating == AGE_RATING_14) {
                    notifyUnblockContent();
                } else if (broadcastAgeRating == AgeRating.AGE_12) {
                    notifyBlockContent(AgeRating.AGE_12);
                } else if (ageRating == AGE_RATING_12) {
                    notifyUnblockContent();
                } else if (broadcastAgeRating == AgeRating.AGE_10) {
                    notifyBlockContent(AgeRating.AGE_10);
                } else if (ageRating == AGE_RATING_10) {
                    notifyUnblockContent();
                }
            }
        } else {
            notifyUnblockContent();
        }
    }

    private synchronized void notifyBlockContent(AgeRating lastBlockAgeRating) {
        Logger.i(TAG, "Content Blocked " + this);
        mLastBlockRating = lastBlockAgeRating;
        // Tell streams to start blocking any data
        ChannelController.getInstance().blockStreams();
        // Only notify about change if not blocked before
        if (!mIsBlocked) {
            mIsBlocked = true;
            for (ParentalControlListener listener : mParentalListeners) {
                listener.notifyChannelBlocked();
            }
        }
    }

    private synchronized void notifyUnblockContent() {
        Logger.i(TAG, "Content Unblocked " + this);
        // Tell streams to start unblocking the streams
        ChannelController.getInstance().unblockStreams();
        // Only notify about change if blocked before
        if (mIsBlocked) {
            mIsBlocked = false;
            for (ParentalControlListener listener : mParentalListeners) {
                listener.notifyChannelUnblocked();
            }
            // Once unblocked by password, save channel and Age rating in ChannelController, so it can remember
            // it in case event is still running and user selects the same channel/program that was
            // unblocked and it checks again the age rating
            if (mUnblockedByPassword) {
                ChannelController.getInstance().setServiceUnblocked(
                        mCurrentService.getServiceID(), mLastBlockRating);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("parental_rating")) {
            mIsParentalEnabled = DTVPreference.getParentalRating(mContext);
            Logger.d(TAG, "Parental control changed to " + mIsParentalEnabled);
            notifyUnblockContent(); // To make sure we have unblocked contents before try to block
            // them when parental is changed from OFF to ON
            ChannelController.getInstance().clearUnblockedServices();
            checkBlocked();
        } else if (key.equals("age")) {
            Logger.d(TAG, "Parental age changed");
            notifyUnblockContent(); // To make sure we have unblocked contents before try to block
            // them when parental age is decreased or unblock them if age is increased
            ChannelController.getInstance().clearUnblockedServices();
            checkBlocked();
        }
    }

    public void setCurrentService(Service service) {
        mUnblockedByPassword = false;
        notifyUnblockContent();
        mIsBlocked = false;
        mCurrentService = service;
        checkBlocked();
    }

    /**
     * Reset the parental lock by using a password, PMT and EIT checks are skipped in checkBlocked()
     * until the current service changes
     */
    void unblockContentByPassword() {
        Logger.d(TAG, "Unblock Parental restriction by using password");
        mUnblockedByPassword = true;
        notifyUnblockContent();
    }
}

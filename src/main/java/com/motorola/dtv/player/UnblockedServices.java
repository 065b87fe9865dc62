/*
 * Remembers, per group of related service IDs, the age rating at which a parental block was
 * lifted. IDs are masked before lookup so several services share one entry, and a later unblock
 * replaces the stored rating only when it is a stronger restriction.
 */
package com.motorola.dtv.player;

import android.util.SparseArray;

import com.motorola.dtv.isdbt.si.descriptor.ParentalRatingDescriptor.AgeRating;

public class UnblockedServices {

    private SparseArray<AgeRating> mServiceRestrictionUnblocked = new SparseArray<>();

    public void unblockService(int service, AgeRating rating) {
        AgeRating previousRating = mServiceRestrictionUnblocked.get(getUnblockId(service));
        // The first unblock for a group is always stored; after that only a stronger rating
        // overwrites it.
        if (previousRating == null || rating.isStrongRestrictionThan(previousRating)) {
            mServiceRestrictionUnblocked.put(getUnblockId(service), rating);
        }
    }

    public AgeRating getRestriction(int service) {
        return mServiceRestrictionUnblocked.get(getUnblockId(service));
    }

    public void clearUnlockedRestrictions() {
        mServiceRestrictionUnblocked.clear();
    }

    private int getUnblockId(int serviceId) {
        // One-seg IDs drop bits 0 to 4, others drop only bits 3 and 4; e.g. 0x0409 and 0x0401 both
        // map to 0x0401, while one-seg 0x0419 maps to 0x0400.
        return serviceId & (isOneSeg(serviceId) ? 0xFFE0 : 0xFFE7);
    }

    // Service type bits (3-4) both set
    private boolean isOneSeg(int serviceId) {
        return (serviceId & 0x18) == 0x18;
    }
}

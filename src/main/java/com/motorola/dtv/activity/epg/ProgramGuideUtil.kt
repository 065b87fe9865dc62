/*
 * Holds stateless helpers for the program guide: checking that a chosen event can be scheduled,
 * saving it through SchedulingDBHelper, and showing a parental age rating icon. validateDates
 * tests in a fixed order and stops at the first failure, showing a toast for it. saveEvent writes
 * the event, and on success confirms it with a toast and re-arms the next alarm of
 * SchedulingService. setAgeRatingIcon picks a matching drawable and accessibility text, or hides
 * the image.
 */
package com.motorola.dtv.activity.epg

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.motorola.dtv.R
import com.motorola.dtv.db.SchedulingDBHelper
import com.motorola.dtv.db.ServiceEntry
import com.motorola.dtv.isdbt.si.descriptor.ParentalRatingDescriptor.AgeRating
import com.motorola.dtv.player.EPGData
import com.motorola.dtv.service.scheduling.SchedulingService

object ProgramGuideUtil {

    @JvmStatic
    fun validateDates(context: Context, startTime: Long, endTime: Long): Boolean {
        // Equal times fail here. For example, start 1000 and end 1000 gives the end-time error
        // before the past-time check runs.
        if (startTime >= endTime) {
            Toast.makeText(context, R.string.scheduling_add_error_end_time, Toast.LENGTH_SHORT).show()
            return false
        } else if (startTime <= System.currentTimeMillis()) {
            Toast.makeText(context, R.string.scheduling_add_error_past_epg, Toast.LENGTH_SHORT).show()
            return false
        } else {
            val status = SchedulingDBHelper.getInstance().isTimeSlotAvailable(context, startTime, endTime)
            when (status) {
                SchedulingDBHelper.TimeslotStatus.TIMESLOT_NOT_AVAILABLE -> {
                    Toast.makeText(context, R.string.scheduling_add_error_conflict_epg, Toast.LENGTH_SHORT).show()
                    return false
                }
                SchedulingDBHelper.TimeslotStatus.TIMESLOT_ALARM_RESTRICTION -> {
                    Toast.makeText(context, R.string.scheduling_add_error_alarm_restriction, Toast.LENGTH_SHORT).show()
                    return false
                }
                else -> return true
            }
        }
    }

    @JvmStatic
    fun saveEvent(context: Context, data: EPGData, service: ServiceEntry, type: Int): Boolean {
        val addEvent = SchedulingDBHelper.getInstance().addEvent(context, service.channelNumber, service.virtualChannelNumber,
            service.serviceId, service.displayName, data.eventName, data.startTime, data.endTime, type)

        if (addEvent) {
            // type 0 schedules playback, anything else a recording
            val message = if (type == 0)
                R.string.scheduling_add_play_success
            else
                R.string.scheduling_add_record_success
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            // The application context is used so the alarm setup does not depend on the calling
            // activity.
            SchedulingService.setNextAlarm(context.applicationContext)
        }

        return addEvent
    }

    @JvmStatic
    fun setAgeRatingIcon(context: Context, ageRating: AgeRating?, image: ImageView) {
        // Null and RESERVED hide the image and clear its description. Any other rating not listed
        // below falls back to the 18 icon and text.
        if (ageRating != null && ageRating != AgeRating.RESERVED) {
            image.visibility = View.VISIBLE
            var resource = R.drawable.ic_age_18
            when(ageRating) {
                AgeRating.NO_RESTRICTION -> resource = R.drawable.ic_age_all
                AgeRating.AGE_10 -> resource = R.drawable.ic_age_10
                AgeRating.AGE_12 -> resource = R.drawable.ic_age_12
                AgeRating.AGE_14 -> resource = R.drawable.ic_age_14
                AgeRating.AGE_16 -> resource = R.drawable.ic_age_16
                else -> {} // do nothing, 18 set already
            }
            image.setImageResource(resource)
            var string = R.string.talkback_age_rating_18
            when(ageRating) {
                AgeRating.NO_RESTRICTION -> string = R.string.talkback_age_rating_all_ages
                AgeRating.AGE_10 -> string = R.string.talkback_age_rating_10
                AgeRating.AGE_12 -> string = R.string.talkback_age_rating_12
                AgeRating.AGE_14 -> string = R.string.talkback_age_rating_14
                AgeRating.AGE_16 -> string = R.string.talkback_age_rating_16
                else -> {} // do nothing, 18 set already
            }
            image.contentDescription = context.getString(string)
        } else {
            image.visibility = View.GONE
            image.contentDescription = ""
        }
    }
}

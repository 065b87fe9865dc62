/*
 * ArrayAdapter backed by the list the caller passes, reusing row views the ListView hands back.
 * Each getView call sets every field of the row, including the delete click listener, so a reused
 * row carries nothing over from its previous entry. Deleting is only forwarded to the listener
 * with the entry's id; the adapter never removes the item itself. Date and time formats are taken
 * once, at construction, from the context.
 */
package com.motorola.dtv.activity.scheduling;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.db.SchedulingEntry;

import java.util.Date;
import java.util.List;

/**
 * Rows of the scheduled events list: type icon, channel, program name, date and time span, and a
 * delete icon.
 */
public class SchedulingAdapter extends ArrayAdapter<SchedulingEntry> {

    /**
     * Receives the id of the entry whose delete icon was tapped.
     */
    interface SchedulingItemListener {
        void onDeleteEvent(int eventId);
    }

    private final SchedulingItemListener mListener;
    /**
     * Fully qualified because the imported DateFormat is Android's helper that creates these
     * formatters.
     */
    private final java.text.DateFormat mDateFormat;
    private final java.text.DateFormat mTimeFormat;

    SchedulingAdapter(Context context, List<SchedulingEntry> events, SchedulingItemListener listener) {
        super(context, R.layout.scheduling_list_item, events);
        mListener = listener;
        // Taken once, so a later change to the device's date or time format shows only in a new
        // adapter.
        mDateFormat = DateFormat.getMediumDateFormat(context);
        mTimeFormat = DateFormat.getTimeFormat(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.scheduling_list_item, parent, false);
        }

        final SchedulingEntry entry = getItem(position);
        // When getItem yields null the inflated or reused row is returned unchanged.
        if (entry == null) {
            return view;
        }

        // Any event type other than record gets the play icon and description.
        boolean isRecording = entry.getEventType() == SchedulingEntry.EVENT_TYPE_RECORD;
        ImageView type = view.findViewById(R.id.scheduling_item_type_iv);
        type.setImageResource(isRecording ? R.drawable.ic_sched_record_active : R.drawable.ic_sched_play_active);
        type.setContentDescription(getContext().getString(isRecording ?
                R.string.scheduling_item_record : R.string.scheduling_item_play));

        TextView channel = view.findViewById(R.id.scheduling_item_channel);
        channel.setText(getContext().getString(R.string.scheduling_item_channel_format,
                entry.getFormattedChannelServiceNumber(), entry.getChannelName()));

        // Events added by hand have no program name.
        TextView program = view.findViewById(R.id.scheduling_item_program);
        String programName = entry.getProgramName();
        program.setText(programName);
        // Visibility is set on every bind because the row may be reused from one that had a name.
        program.setVisibility(programName == null || programName.isEmpty() ? View.GONE : View.VISIBLE);

        TextView time = view.findViewById(R.id.scheduling_item_time);
        // Times are epoch milliseconds; the date comes from the start only, so an event from 23:30
        // to 00:30 shows the start day with both times.
        Date start = new Date(entry.getStartTime());
        time.setText(getContext().getString(R.string.scheduling_item_time_format, mDateFormat.format(start),
                mTimeFormat.format(start), mTimeFormat.format(new Date(entry.getEndTime()))));

        // A new listener per bind captures this row's entry, so a reused row deletes the event it
        // currently shows.
        view.findViewById(R.id.scheduling_item_delete_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDeleteEvent(entry.getId());
            }
        });

        return view;
    }
}

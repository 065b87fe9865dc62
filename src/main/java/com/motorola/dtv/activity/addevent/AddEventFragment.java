/*
 * Holds the new-event form, which has a play/record choice, a channel spinner filled by
 * AddEventLoader, and start and end date/time fields backed by two Calendar objects. Pickers write
 * straight into those calendars. When a start edit reaches or passes the end, the end is pushed to
 * one minute after the start. The hosting activity calls saveEvent, which checks the channel
 * selection, runs validateDates against the clock and the scheduling database, then stores the
 * event, sets the next alarm and finishes the activity. The channel choice and both times survive
 * recreation through the saved-instance bundle.
 */
package com.motorola.dtv.activity.addevent;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.motorola.dtv.R;
import com.motorola.dtv.db.SchedulingDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.service.scheduling.SchedulingService;
import com.motorola.dtv.util.DTVPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/*
 * AddEventFragment holds the form for a new Scheduled Event and
 * validates and saves it.
 */
public class AddEventFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<ServiceEntry>> {

    /**
     * initLoader and restartLoader both use this id, so they address the same AddEventLoader.
     */
    private static final int ADD_EVENT_LOAD_ID = 4;

    /**
     * These bundle keys are written by onSaveInstanceState and read back in onActivityCreated.
     */
    private static final String KEY_LAST_CHANNEL_ID = "last_channel_id";
    private static final String KEY_START_TIME = "start_time";
    private static final String KEY_END_TIME = "end_time";

    /**
     * Tells the picker methods and checkEndTimeDate which calendar and which pair of views an edit
     * targets.
     */
    private enum DateTimeType {
        DATE_TIME_TYPE_START,
        DATE_TIME_TYPE_END
    }

    private RadioGroup mType;
    private Spinner mSpinner;
    private ArrayAdapter<CharSequence> mAdapter;
    private TextView mStartTimeView;
    private TextView mStartDateView;
    /**
     * Both calendars are created along with the field, so they are never null, and
     * onActivityCreated overwrites their values.
     */
    private Calendar mStartTime = Calendar.getInstance();
    private TextView mEndTimeView;
    private TextView mEndDateView;

    private Calendar mEndTime = Calendar.getInstance();

    private List<ServiceEntry> mServices;
    /**
     * Service id, compared with ServiceEntry.getId, that onLoadFinished selects in the spinner
     * once the channel list arrives.
     */
    private int mLastChannelId;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_event, container, false);

        mType = (RadioGroup) view.findViewById(R.id.add_event_type_rg);
        mSpinner = (Spinner) view.findViewById(R.id.add_event_channel_spinner);

        // The adapter holds formatted channel strings whose positions line up with the indices of
        // mServices.
        if (mSpinner != null) {
            mAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                    R.layout.add_event_spinner_item);
            // Specify the layout to use when the list of choices appears
            mAdapter.setDropDownViewResource(R.layout.add_event_spinner_item_dropdown);
            // Apply the adapter to the spinner
            mSpinner.setAdapter(mAdapter);
        }

        mStartTimeView = (TextView) view.findViewById(R.id.add_event_from_time_tv);
        mStartDateView = (TextView) view.findViewById(R.id.add_event_from_date_tv);
        mEndTimeView = (TextView) view.findViewById(R.id.add_event_to_time_tv);
        mEndDateView = (TextView) view.findViewById(R.id.add_event_to_date_tv);

        // Each of the four fields opens a picker for its matching calendar, and a view missing
        // from the layout gets no listener.
        if (mStartTimeView != null) {
            mStartTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTimePicker(DateTimeType.DATE_TIME_TYPE_START);
                }
            });
        }
        if (mStartDateView != null) {
            mStartDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker(DateTimeType.DATE_TIME_TYPE_START);
                }
            });
        }

        if (mEndTimeView != null) {
            mEndTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTimePicker(DateTimeType.DATE_TIME_TYPE_END);
                }
            });
        }
        if (mEndDateView != null) {
            mEndDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker(DateTimeType.DATE_TIME_TYPE_END);
                }
            });
        }
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Defaults are now and one minute later, used only when there is no saved state.
        long startTime = System.currentTimeMillis();
        long endTime = startTime + TimeUnit.MINUTES.toMillis(1); // +1 minute recording

        // The preferred channel is the default selection, and a saved bundle overrides it along
        // with the default times.
        mLastChannelId = DTVPreference.getChannelId(getActivity());
        if (savedInstanceState != null) {
            mLastChannelId = savedInstanceState.getInt(KEY_LAST_CHANNEL_ID, mLastChannelId);
            startTime = savedInstanceState.getLong(KEY_START_TIME, startTime);
            endTime = savedInstanceState.getLong(KEY_END_TIME, endTime);
        } else {
            // Called only on a fresh create, but onResume calls restartLoader in every case, so
            // the list also loads after recreation.
            getLoaderManager().initLoader(ADD_EVENT_LOAD_ID,
                    null, this);
        }

        mStartTime.setTime(new Date(startTime));
        // Seconds and milliseconds are cut to whole minutes, so 10:15:42.300 becomes 10:15:00.000
        // and the default end of 10:16:42 becomes 10:16:00.
        mStartTime.set(Calendar.SECOND, 0);
        mStartTime.set(Calendar.MILLISECOND, 0);

        mEndTime.setTime(new Date(endTime));
        mEndTime.set(Calendar.SECOND, 0);
        mEndTime.set(Calendar.MILLISECOND, 0);

        setDateOnView(mStartDateView, mStartTime);
        setTimeOnView(mStartTimeView, mStartTime);

        setDateOnView(mEndDateView, mEndTime);
        setTimeOnView(mEndTimeView, mEndTime);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Reloads the channel list on every resume, and onLoadFinished rebuilds the spinner from
        // the fresh data.
        getLoaderManager().restartLoader(ADD_EVENT_LOAD_ID,
                null, this);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The spinner position is also an index into mServices. A position of -1 or an empty list
        // saves no channel id, so a restore falls back to the preference.
        int position = -1;
        if (mSpinner != null) {
            position = mSpinner.getSelectedItemPosition();
        }
        if (mServices != null && mServices.size() > 0 && position != -1) {
            ServiceEntry service = mServices.get(position);
            int channelId = service.getId();
            outState.putInt(KEY_LAST_CHANNEL_ID, channelId);
        }

        if (mStartTime != null) {
            // Stored as epoch millis, from which onActivityCreated rebuilds the calendars.
            outState.putLong(KEY_START_TIME, mStartTime.getTimeInMillis());
        }

        if (mEndTime != null) {
            outState.putLong(KEY_END_TIME, mEndTime.getTimeInMillis());
        }

    }

    private void setTimeOnView(TextView view, Calendar time) {
        // isAdded guards getActivity, which the system time format needs to read the 12/24-hour
        // setting.
        if (view != null && time != null && isAdded()) {
            Date date = time.getTime();
            view.setText(DateFormat.getTimeFormat(getActivity()).format(date));
        }
    }

    private void setDateOnView(TextView view, Calendar time) {
        if (view != null && time != null) {
            Date date = time.getTime();
            // Uses the medium date style of the default locale; unlike the time format, it needs
            // no context.
            view.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(date));
        }
    }

    private void showDatePicker(final AddEventFragment.DateTimeType type) {
        Calendar eventTime;

        if (type == DateTimeType.DATE_TIME_TYPE_START) {
            eventTime = mStartTime;
        } else {
            eventTime = mEndTime;
        }

        final TextView eventView;
        if (type == DateTimeType.DATE_TIME_TYPE_START) {
            eventView = mStartDateView;
        } else {
            eventView = mEndDateView;
        }

        // The picker opens on the calendar's current date; MONTH is zero-based in both Calendar
        // and DatePickerDialog.
        int day = eventTime.get(Calendar.DAY_OF_MONTH);
        int month = eventTime.get(Calendar.MONTH);
        int year = eventTime.get(Calendar.YEAR);
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int month, int dayOfMonth) {
                // Only year, month and day change, so the hour and minute already chosen are kept.
                eventTime.set(selectedYear, month, dayOfMonth);
                if (eventView != null) {
                    setDateOnView(eventView, eventTime);
                    checkEndTimeDate(type);
                }
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), callBack, year, month, day);
        datePickerDialog.show();
    }

    private void showTimePicker(final AddEventFragment.DateTimeType type) {
        Calendar eventTime;

        if (type == DateTimeType.DATE_TIME_TYPE_START) {
            eventTime = mStartTime;
        } else {
            eventTime = mEndTime;
        }

        final TextView eventView;
        if (type == DateTimeType.DATE_TIME_TYPE_START) {
            eventView = mStartTimeView;
        } else {
            eventView = mEndTimeView;
        }

        int hour = eventTime.get(Calendar.HOUR_OF_DAY);
        int minute = eventTime.get(Calendar.MINUTE);
        // The picker follows the device's 12/24-hour setting.
        boolean is24h = DateFormat.is24HourFormat(getActivity());

        TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                // Only hour and minute change, and seconds stay at the zero set in
                // onActivityCreated, so times remain whole minutes.
                eventTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                eventTime.set(Calendar.MINUTE, selectedMinute);
                if (eventView != null) {
                    setTimeOnView(eventView, eventTime);
                    checkEndTimeDate(type);
                }
            }
        };
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), callBack, hour, minute, is24h);
        timePickerDialog.show();

    }

    private void checkEndTimeDate(DateTimeType type) {
        // Only start edits trigger this adjustment; a bad end edit is left for validateDates to
        // reject. For example, setting the start to 20:30 while the end is 20:00 moves the end to
        // 20:31.
        if (type == DateTimeType.DATE_TIME_TYPE_START && mStartTime.compareTo(mEndTime) >= 0) {
            // The clone carries over the start's full date as well as its time before the minute
            // is added, and mEndTime now refers to a new object.
            mEndTime = (Calendar) mStartTime.clone();
            mEndTime.add(Calendar.MINUTE, 1);// minimum recording is 1 min
            if (mEndTimeView != null) {
                setTimeOnView(mEndTimeView, mEndTime);
            }
            if (mEndDateView != null) {
                setDateOnView(mEndDateView, mEndTime);
            }
        }
    }

    void saveEvent() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Context context = activity.getApplicationContext();

        // A position below zero means nothing is selected, for example when the channel list is
        // empty.
        if (mSpinner != null && mSpinner.getSelectedItemPosition() < 0) {
            Toast.makeText(context,
                    R.string.scheduling_channel_is_not_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        long startTime = 0;
        long endTime = 0;

        if (mStartTime != null) {
            startTime = mStartTime.getTimeInMillis();
        }
        if (mEndTime != null) {
            endTime = mEndTime.getTimeInMillis();
        }

        // validateDates shows its own toast on failure, so no further message is needed here.
        if (!validateDates(startTime, endTime)) {
            return;
        }

        int messageId;
        int type;

        // The play radio maps to type 0 with the play message; any other state, including no
        // checked button or no radio group, maps to type 1 with the record message.
        if (mType != null && mType.getCheckedRadioButtonId() == R.id.add_event_type_play_rb) {
            messageId = R.string.scheduling_add_play_success;
            type = 0;
        } else {
            messageId = R.string.scheduling_add_record_success;
            type = 1;
        }

        int tunerId = 0;
        int channelNumber = 0;
        int serviceId = 0;
        String channelName = null;

        // Channel fields come from the entry at the spinner position, which follows mServices
        // order; without a list, zeros and a null name are stored.
        if (mSpinner != null && mServices != null) {
            int pos = mSpinner.getSelectedItemPosition();
            ServiceEntry channel = mServices.get(pos);
            channelName = channel.getDisplayName();
            serviceId = channel.getServiceId();
            channelNumber = channel.getChannelNumber();
            tunerId = channel.getVirtualChannelNumber();
        }

        SchedulingDBHelper.getInstance().addEvent(context, channelNumber, tunerId, serviceId,
                channelName, null, startTime, endTime, type);

        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();

        // Runs after addEvent, once the new event has been added, and before the activity closes.
        SchedulingService.setNextAlarm(context);

        activity.finish();

    }

    /**
     * Checks run in order and stop at the first failure, each showing one toast: the end must
     * follow the start, the start must be later than now, and the database slot check must report
     * neither a conflict nor an alarm restriction. For example, a start and end both at 20:00 fail
     * the first check before the clock is read.
     */
    private boolean validateDates(long startTime, long endTime) {
        Context context = getContext();
        // A fragment with no context is treated as invalid, and no toast is shown.
        if (context == null) {
            return false;
        }

        Context applicationContext = context.getApplicationContext();

        if (startTime >= endTime) {
            Toast.makeText(applicationContext,
                    R.string.scheduling_add_error_end_time, Toast.LENGTH_SHORT).show();
            return false;
        }

        long currentTime = System.currentTimeMillis();
        if (startTime <= currentTime) {
            Toast.makeText(applicationContext,
                    R.string.scheduling_add_error_past, Toast.LENGTH_SHORT).show();
            return false;
        }
        // check for availability of Time Slot,
        SchedulingDBHelper.TimeslotStatus timeslotStatus = SchedulingDBHelper.getInstance()
                .isTimeSlotAvailable(applicationContext, startTime, endTime);

        // Any status other than these two passes.
        if (timeslotStatus == SchedulingDBHelper.TimeslotStatus.TIMESLOT_NOT_AVAILABLE) {
            Toast.makeText(applicationContext,
                    R.string.scheduling_add_error_conflict, Toast.LENGTH_SHORT).show();
            return false;
        } else if (timeslotStatus == SchedulingDBHelper.TimeslotStatus.TIMESLOT_ALARM_RESTRICTION) {
            Toast.makeText(applicationContext,
                    R.string.scheduling_add_error_alarm_restriction, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @NonNull
    @Override
    public Loader<List<ServiceEntry>> onCreateLoader(int id, Bundle args) {
        return new AddEventLoader(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<ServiceEntry>> loader, List<ServiceEntry> data) {
        // Entries are added to the adapter in list order, so spinner position i corresponds to
        // mServices.get(i).
        mServices = data;
        if (mAdapter != null && mSpinner != null) {
            mAdapter.clear();

            for (ServiceEntry channel : mServices) {
                String channelName = getString(R.string.scheduling_item_channel_format,
                        channel.getFormattedChannelServiceNumber(), channel.getDisplayName());
                mAdapter.add(channelName);
                // If several entries share the id, the last one is selected; with no match, no
                // selection is made here.
                if (channel.getId() == mLastChannelId) {
                    mSpinner.setSelection(mAdapter.getCount() - 1);
                }
            }
        }

    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<ServiceEntry>> loader) {
        // Drops the loader's data, so until a new load, saveEvent has no list to read channel
        // fields from and stores zeros.
        if (mAdapter != null) {
            mAdapter.clear();
        }
        mServices = null;
    }

}

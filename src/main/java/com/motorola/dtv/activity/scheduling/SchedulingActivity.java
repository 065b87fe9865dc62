package com.motorola.dtv.activity.scheduling;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.DTVBaseActivity;
import com.motorola.dtv.activity.addevent.AddEventActivity;
import com.motorola.dtv.db.SchedulingDBHelper;
import com.motorola.dtv.db.SchedulingEntry;
import com.motorola.dtv.service.scheduling.SchedulingService;

import java.util.ArrayList;

/**
 * Lists the scheduled recordings and reminders. A row's delete icon removes the event, and the
 * toolbar's add icon opens the Add Event screen. The list is read again on every resume and
 * whenever an event is removed.
 */
public class SchedulingActivity extends DTVBaseActivity
        implements SchedulingAdapter.SchedulingItemListener, SchedulingDBHelper.SchedulingDBListener {

    private final ArrayList<SchedulingEntry> mList = new ArrayList<>();
    private SchedulingAdapter mAdapter;
    private View mEmptyView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scheduling);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageView addIcon = (ImageView) toolbar.findViewById(R.id.scheduling_add_iv);
        if (addIcon != null) {
            addIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(SchedulingActivity.this, AddEventActivity.class));
                }
            });
        }

        mAdapter = new SchedulingAdapter(this, mList, this);
        ListView listView = (ListView) findViewById(R.id.scheduling_list_lv);
        mEmptyView = findViewById(R.id.scheduling_empty_tv);
        if (listView != null) {
            listView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SchedulingDBHelper.getInstance().addListener(this);
        refreshList();
    }

    @Override
    public void onPause() {
        SchedulingDBHelper.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDeleteEvent(int eventId) {
        // As in the channel list: the row goes first, then the service drops its alarm and
        // notification. The listener callback refreshes the list.
        SchedulingDBHelper.getInstance().deleteEvent(this, eventId);
        SchedulingService.eventDeleted(this, eventId);
        Toast.makeText(this, R.string.scheduling_add_event_deleted, Toast.LENGTH_SHORT).show();
    }

    /**
     * Also called from the scheduling service's thread, so the refresh is posted to the main
     * thread.
     */
    @Override
    public void onEventRemoved() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    private void refreshList() {
        mList.clear();
        mList.addAll(SchedulingDBHelper.getInstance().getSchedulingList(this));
        mAdapter.notifyDataSetChanged();
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}

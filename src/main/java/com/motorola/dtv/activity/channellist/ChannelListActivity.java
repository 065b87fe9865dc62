/*
 * Hosts the channel-list fragment on a screen kept awake, and passes back presses and accepted
 * program-guide schedule choices on to that fragment. Rotating to portrait and any multi-window
 * change run the same back handling. Regaining window focus unmutes audio through the shared
 * channel controller, and granted storage permission opens the add-event screen.
 */
package com.motorola.dtv.activity.channellist;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.addevent.AddEventActivity;
import com.motorola.dtv.activity.epg.ProgramGuideScheduleDialog;
import com.motorola.dtv.activity.main.PermissionBaseActivity;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.player.ChannelController;

public class ChannelListActivity extends PermissionBaseActivity
    implements ProgramGuideScheduleDialog.EPGDialogListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_channel_list);
  }

  @Override
  public void onBackPressed() {
    // The fragment is looked up by its layout id on each call; if it is absent the press is
    // ignored, because the default back behaviour is never called here.
    ChannelListFragment channelListFragment = (ChannelListFragment)
        getFragmentManager().findFragmentById(R.id.channel_list_fragment);
    if (channelListFragment != null) {
      channelListFragment.onBackPressed();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Only portrait acts like a back press, and it does so before the framework handles the new
    // configuration.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      onBackPressed();
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    super.onMultiWindowModeChanged(isInMultiWindowMode);
    onBackPressed();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      ChannelController.getInstance().unmuteAudio();
    }
  }

  @Override
  protected void storagePermissionsAlreadyGranted() {
    Intent intent = new Intent(this, AddEventActivity.class);
    startActivity(intent);
  }

  @Override
  public void onScheduleAccepted(int index, int type, ServiceEntry service) {
    ChannelListFragment channelListFragment = (ChannelListFragment)
            getFragmentManager().findFragmentById(R.id.channel_list_fragment);
    if (channelListFragment != null) {
      channelListFragment.saveEvent(index, type, service);
    }
  }

  @Override
  public void onScheduleCancelled() {
    // no op
  }
}

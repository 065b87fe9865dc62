/*
 * Hosts the preset list screen and carries out the actions that its list fragment and delete
 * dialog report back. Selecting a preset makes it the active one in the service database, stores
 * its channel count, clears the stored channel and returns to the previous screen. Deleting first
 * goes through a confirmation dialog. Once the user accepts, the preset is removed from the
 * database and the visible list drops the same row. If the removed preset was the active one, the
 * stored channel count and channel are reset.
 */
package com.motorola.dtv.activity.presetlist;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.DTVBaseActivity;
import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.db.PresetDBHelper;
import com.motorola.dtv.db.PresetEntry;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.util.DTVPreference;

/**
 * A simple activity to handle {@link com.motorola.dtv.db.PresetEntry} lists.
 */
public class PresetListActivity extends DTVBaseActivity
        implements PresetDeleteDialog.DeleteDialogListener, PresetListFragment.PresetActionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preset_list);

        // The layout's toolbar serves as the action bar, and onOptionsItemSelected handles its up
        // arrow as a back press.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSelectAction(int presetId, int channelsCount) {
        ServiceDBHelper.getInstance().changePreset(this, presetId);

        DTVPreference.setServicesCount(this, channelsCount);
        // Channel id -1 is stored with the new count; onDeleteAccepted writes the same pair when
        // the active preset is removed.
        DTVPreference.setChannelId(this, -1);
        DTVCheckinHelper.addLoadChannelList();

        onBackPressed();
    }

    @Override
    public void onDeleteAction(int presetId, int itemPosition) {
        PresetDeleteDialog dialog =  new PresetDeleteDialog();
        dialog.setPresetId(presetId);
        dialog.setItemPosition(itemPosition);
        // The dialog carries the preset id and list position so that onDeleteAccepted gets both
        // back; the localized title string also serves as the fragment tag.
        dialog.show(getFragmentManager(), getString(R.string.delete_dialog_title));
    }

    @Override
    public void onDeleteCancelled() { }

    @Override
    public void onDeleteAccepted(int presetId, int itemPosition) {
        // Read before the removal, because the comparison below needs the active preset id as it
        // was before this preset was deleted.
        int currentPresetId = DTVPreference.getPresetId(this);

        PresetDBHelper.getInstance().removePreset(this, presetId);

        Fragment fragment = getFragmentManager().findFragmentById(R.id.preset_fragment);
        // The instanceof test also covers a null result when no fragment with this id is attached.
        if (fragment instanceof PresetListFragment) {
            ((PresetListFragment)fragment).onPresetListUpdated(itemPosition);
        }

        if (currentPresetId == presetId) {
            // Queried after the removal, so the count comes from whatever preset the database now
            // reports as current.
            PresetEntry currentPreset = PresetDBHelper.getInstance().getCurrentPreset(this);

            DTVPreference.setServicesCount(this, currentPreset.getChannelsCount());
            DTVPreference.setChannelId(this, -1);
        }
    }
}

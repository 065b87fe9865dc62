/*
 * Covers the saved channel list screen: opening a saved list so it becomes the live channel list,
 * and deleting one after a confirmation dialog. setUp builds two saved lists through the database
 * helpers and then empties the live services, so any services found afterwards came from loading a
 * saved list. The private helpers reach the ListView and unwrap its adapter, which sits inside a
 * header adapter.
 */
package com.motorola.dtv.activity.presetlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.db.PresetDBHelper;
import com.motorola.dtv.db.PresetEntry;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.util.DTVPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresetListActivityTest {

    /**
     * Robolectric's application, used as the context for every database helper and preference
     * call.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Two saved lists, each saved after a scan: "Casa" with channel 27, then "Praia" with
        // channels 27 and 33.
        ServiceDBHelper services = ServiceDBHelper.getInstance();
        PresetDBHelper presets = PresetDBHelper.getInstance();
        services.addChannel(mApp, 27, "Canal", 5);
        services.addService(mApp, 27, 0x0640, "Canal HD", false, 0, false);
        // updatePresetData then createNewPreset is run after each batch of channels is added, so
        // the second list is saved with both channels present.
        presets.updatePresetData(mApp, 0, 1);
        presets.createNewPreset(mApp, "Casa", 0, 1);
        services.addChannel(mApp, 33, "Outro", 9);
        services.addService(mApp, 33, 0x0840, "Outro HD", false, 0, false);
        presets.updatePresetData(mApp, 0, 2);
        presets.createNewPreset(mApp, "Praia", 0, 2);
        // Emptying the live services means the first test's service list can only come from the
        // chosen saved list.
        services.deleteServices(mApp);
    }

    @Test
    public void loadsASavedChannelList() {
        PresetListActivity activity = Robolectric.buildActivity(PresetListActivity.class).setup().get();
        PresetListAdapter adapter = adapter(activity);
        // The adapter lists both saved lists in creation order, with "Casa" first.
        assertEquals(2, adapter.getCount());
        View casa = adapter.getView(0, null, list(activity));
        assertEquals("Casa", ((TextView) casa.findViewById(R.id.preset_item_name)).getText().toString());
        // With one channel, the count line uses the singular string formatted with 1.
        assertEquals(mApp.getString(R.string.preset_channels_found_singular, 1),
                ((TextView) casa.findViewById(R.id.preset_item_channels_count)).getText().toString());

        // Clicking the card loads "Casa". The live services become just its one service, its id
        // and a services count of 1 go to preferences, the channel id is reset to -1, and the
        // screen finishes.
        casa.findViewById(R.id.preset_item_card).performClick();

        List<String> names = new ArrayList<>();
        for (ServiceEntry service : ServiceDBHelper.getInstance().getServiceList(mApp, false)) {
            names.add(service.getServiceName());
        }
        assertEquals(List.of("Canal HD"), names);
        assertEquals(adapter.getItem(0).getId(), DTVPreference.getPresetId(mApp));
        assertEquals(1, DTVPreference.getServicesCount(mApp));
        assertEquals(-1, DTVPreference.getChannelId(mApp));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletesASavedChannelListAfterConfirmation() {
        PresetListActivity activity = Robolectric.buildActivity(PresetListActivity.class).setup().get();
        PresetListAdapter adapter = adapter(activity);
        // Position 1 is "Praia". Its delete icon opens a confirmation dialog, which appears only
        // after the main looper is idled.
        adapter.getView(1, null, list(activity)).findViewById(R.id.preset_item_delete_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.preset_delete_message), shadowOf(confirmation).getMessage().toString());
        // Confirming removes the list from both the adapter, leaving "Casa" alone, and the
        // database.
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, adapter.getCount());
        assertEquals("Casa", adapter.getItem(0).getPresetName());
        List<String> saved = new ArrayList<>();
        for (PresetEntry preset : PresetDBHelper.getInstance().getPresetList(mApp)) {
            saved.add(preset.getPresetName());
        }
        assertTrue(saved.contains("Casa"));
        assertTrue(!saved.contains("Praia"));
    }

    private static ListView list(PresetListActivity activity) {
        return activity.findViewById(R.id.preset_list_lv);
    }

    /**
     * The ListView has header views, so getAdapter returns a HeaderViewListAdapter; the cast
     * reaches the PresetListAdapter it wraps.
     */
    private static PresetListAdapter adapter(PresetListActivity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        return (PresetListAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
    }
}

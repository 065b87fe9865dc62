/*
 * Hosts the add-event form. It sets up the toolbar with an up button, can show a warning dialog,
 * and sends taps on the toolbar save icon through the base activity's permission request. Saving
 * happens in permissionsAlreadyGranted, which finds the form fragment by its layout id and calls
 * its saveEvent. The denial callbacks do nothing, so the screen simply stays open.
 */
package com.motorola.dtv.activity.addevent;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.main.PermissionBaseActivity;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.UserUtil;

/*
 * AddEventActivity is the Add Event screen, which helps to add a new
 * Scheduled Event to add the schedule. All the roles/validation functions are
 * implemented by the AddEventFragment class.
 */
public class AddEventActivity extends PermissionBaseActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_event);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // pop-up warning on the initial activity create, unless already acknowledged,
        // on devices supporting multiple users
        if (savedInstanceState == null
                && !DTVPreference.getScheduleWarning(getApplicationContext())
                && UserUtil.supportsMultiUsers(this)) {
            // The dialog is made non-cancelable after it is shown, so back presses and outside
            // taps cannot dismiss it. It goes through the framework fragment manager, and its tag
            // is the warning string resource.
            AddEventDialog dialog = new AddEventDialog();
            dialog.show(getFragmentManager(), getString(R.string.scheduling_warning));
            dialog.setCancelable(false);
        }

        // The save icon belongs to the toolbar layout, so it is looked up in the toolbar rather
        // than in the content view.
        ImageView saveIcon = (ImageView) toolbar.findViewById(R.id.schedule_add_save_iv);
        if (saveIcon != null) {
            saveIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing is saved directly here; the form is saved from
                    // permissionsAlreadyGranted, an override that belongs to the base permission
                    // flow.
                    askForPermissions();
                }
            });
        }

    }

    @Override
    protected boolean shouldShowExplanationDialogsForScoped() {
        return true;
    }

    @Override
    protected boolean shouldShowExplanationDialogsForPermission(String permission) {
        // Explanation dialogs are asked for only when the base class reports the permission as a
        // storage permission.
        return isStoragePermission(permission);
    }

    @Override
    protected void permissionsAlreadyGranted() {
        FragmentManager fm = getSupportFragmentManager();
        AddEventFragment mAddEventFragment = (AddEventFragment) fm.
                findFragmentById(R.id.fragment);

        // If the layout holds no such fragment, the tap ends here with nothing saved.
        if (null != mAddEventFragment) {
            mAddEventFragment.saveEvent();
        }
    }

    /**
     * Left empty, so on denial nothing is saved and the form keeps its current values.
     */
    @Override
    protected void onScopedPermissionsDenied() {
    }

    @Override
    protected void onPermissionsDenied(String[] permissions) {
    }

}

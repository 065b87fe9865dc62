/*
 * Shown while the Mod is absent. It loops a bundled video and offers a quit button plus a second
 * button. Before the introduction has been seen, that button opens the Moto Mods store. After it
 * has been seen, the button opens recordings in offline mode, if storage permission is not needed
 * and HasRecordingsLoader finds any recordings. In onStart, if ModApi reports ready and attached,
 * it returns straight to the app; otherwise it waits for a local "mod_connected" broadcast and
 * returns 500 ms after it. On destroy it shuts down the Mod service if the app has no focus.
 */
package com.motorola.dtv.activity.mod;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.DTVPlayerApplication;
import com.motorola.dtv.R;
import com.motorola.dtv.activity.BaseActivity;
import com.motorola.dtv.activity.filelist.FileListActivity;
import com.motorola.dtv.activity.main.PermissionHelper;
import com.motorola.dtv.intro.IntroPreferences;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.PackageUtils;

public class ModNotConnectedActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Boolean> {

    /**
     * This is the package whose launch intent goToModsStore asks the package manager for.
     */
    private static final String PACKAGE_NAME_MOTO_MODS = "com.motorola.modstore";

    private VideoView mVideoView;
    /**
     * Its text and click action depend on whether the introduction was seen; the loader result
     * only changes its visibility.
     */
    private AppCompatButton mBtnModStoreRecordings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mod_not_connected);

        mVideoView = findViewById(R.id.vv_mod_detached);
        if (mVideoView != null) {
            // A resource URI built from the package name and the raw resource id lets VideoView
            // play the bundled clip.
            mVideoView.setVideoURI(Uri.parse("android.resource://"
                    + getPackageName() + "/" + R.raw.automatic));
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping is set once the player is prepared; playback itself starts in
                    // onStart.
                    mp.setLooping(true);

                }
            });
        }

        findViewById(R.id.btn_mod_detached_quit)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        boolean hasSeenIntroduction = IntroPreferences.hasSeenIntroduction(this);
        mBtnModStoreRecordings
                = findViewById(R.id.btn_mod_detached_store_or_recording);
        TextView txtDescription = findViewById(R.id.tv_detached_description);

        // This branch sets visibility explicitly. In the recordings branch, visibility stays as
        // the layout defines it until the loader reports back.
        if (!hasSeenIntroduction) {
            // First launch: offer a visit to the Moto Mods store
            if (mBtnModStoreRecordings != null) {
                mBtnModStoreRecordings.setText(R.string.mod_detached_btn_txt_visit_store);
                mBtnModStoreRecordings.setVisibility(View.VISIBLE);
                mBtnModStoreRecordings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToModsStore();
                    }
                });
            }
            // Unlike the button, the description view is used without a null check.
            txtDescription.setText(R.string.mod_detached_description_text);
        } else {
            // The Mod was launched before: offer the recordings, if there are any
            if (!PermissionHelper.needStoragePermission(this)) {
                if (mBtnModStoreRecordings != null) {
                    mBtnModStoreRecordings.setText(R.string.mod_detached_btn_txt_recording);
                    mBtnModStoreRecordings.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToRecordings();
                        }
                    });
                    // Loader id 5 is reused by initLoader after a recreation. HasRecordingsLoader
                    // forces a new check on each start.
                    getLoaderManager().initLoader(5,
                            null, this);
                }
            }
            txtDescription.setText(R.string.mod_detached_description_text_already_launched);
        }
    }

    @Override
    protected boolean isThemedActivity() {
        return false;
    }

    @Override
    protected boolean shallDisplayActionBar() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        ModApi modApi = ModApi.get();
        // Both conditions are required; an attached Mod that is not ready yet makes the screen
        // wait for the broadcast.
        if (modApi.isReady() && modApi.isAttached()) {
            goBackToPlayerActivity();
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction("mod_connected");

            LocalBroadcastManager.getInstance(this).registerReceiver(mModConnectedReceiver, filter);

            if (mVideoView != null) {
                mVideoView.start();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mModConnectedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The Mod service is shut down only when AppData reports that the app has no focus.
        if (!AppData.getInstance().getAppHasFocus()) {
            ChannelController.getInstance().shutdownModService();
        }
    }

    private final BroadcastReceiver mModConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The return to the app happens 500 ms after the broadcast, on the looper of the
            // thread that delivered it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goBackToPlayerActivity();
                }
            }, 500);
        }
    };

    /**
     * Finishing after startApp removes this screen, so Back does not return to it.
     */
    private void goBackToPlayerActivity() {
        ((DTVPlayerApplication) getApplication()).startApp(this, true);
        finish();
    }

    private void goToModsStore() {
        Intent intent = PackageUtils.getLaunchIntent(getPackageManager()
                , PACKAGE_NAME_MOTO_MODS);
        // If the store app has no launch intent, nothing starts, but the screen still finishes.
        if (intent != null) {
            startActivity(intent);
        }

        finish();
    }

    private void goToRecordings() {
        FileListActivity.startActivityOfflineMode(this);
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        return new HasRecordingsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean hasRecordings) {
        if (mBtnModStoreRecordings != null) {
            mBtnModStoreRecordings.setVisibility(hasRecordings ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * No loader data is held, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader<Boolean> loader) {

    }
}

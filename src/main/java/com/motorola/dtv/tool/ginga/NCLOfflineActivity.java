/*
 * Tunes a broadcast channel, plays one of its services on a surface, and runs a local NCL
 * application through the Ginga singleton over that video, tearing everything down once the screen
 * is no longer visible. onCreate reads the channel, base path, start file and resolution id sent
 * by NCLListFragment, registers for tuner and service list callbacks, then loads the application.
 * Ginga reports back through an ApplicationListener: a successful load triggers startApplication
 * at the size chosen from GingaResolution, and failures show a toast. Service playback starts only
 * when ChannelController delivers a service list to onListUpdated.
 */
package com.motorola.dtv.tool.ginga;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.motorola.dtv.R;
import com.motorola.dtv.ginga.ApplicationListener;
import com.motorola.dtv.ginga.ErrorCode;
import com.motorola.dtv.ginga.Ginga;
import com.motorola.dtv.ginga.GingaAppInfo;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.player.service.ServiceListListener;
import com.motorola.dtv.util.DTVConstants;
import com.motorola.dtv.util.Logger;

import java.util.List;

public class NCLOfflineActivity extends Activity implements
		TunerController.TunerResponseListener, ServiceListListener {
	public static final String RESOLUTION_ID = "resolution_id";
	public static final String CHANNEL_NUMBER = "channel_number";
	public static final String NCL_BASE_PATH = "file_name";
	public static final String INITIAL_NCL = "initial_ncl";
	private static final String LOG_TAG = "NCLOfflineActivity";

	private FrameLayout mFrameLayout;
	private SurfaceView mSurfaceView;
	/**
	 * Set once in onCreate from the intent; read in applicationLoaded to size the running
	 * application.
	 */
	private GingaResolution mResolution;
	/**
	 * Window size in pixels captured by setupView; GingaResolution uses it to fill open sides.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ncloffline);

		Intent i = getIntent();
		// Without extras the channel falls back to 18 and the resolution id to 0, which is
		// MULTIPLE_RESOLUTION (full window size).
		int channel = i.getIntExtra(CHANNEL_NUMBER, 18);
		String basePath = i.getStringExtra(NCLOfflineActivity.NCL_BASE_PATH);
		String initialNCL = i.getStringExtra(NCLOfflineActivity.INITIAL_NCL);
		mResolution = GingaResolution.getRes(i.getIntExtra(RESOLUTION_ID, 0));

		// The listener is registered before tuning so that the response to this tune can reach
		// onOperationFinished.
		TunerController.getInstance().registerResponseListener(this);
		TunerController.getInstance().tuneChannel(
				this.getApplicationContext(), channel);
		// setupView must run before startGingaNCL, which reads the context of mFrameLayout and the
		// screen size.
		setupView();
		ChannelController.getInstance().setServiceListListener(this);
		startGingaNCL(basePath, initialNCL);
	}

	private void setupView() {
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceViewContainer);
		mFrameLayout = (FrameLayout) findViewById(R.id.ginga_container);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		mScreenWidth = size.x;
		mScreenHeight = size.y;
	}

	private void startGingaNCL(String basePath, String initialNCL) {
		Logger.d(LOG_TAG, "startGingaNCL   base:" + basePath + "  initialNCL: " + initialNCL);
		GingaAppInfo appInfo = new GingaAppInfo("NCLTeste", basePath, initialNCL);
		
		Ginga.getInstance().setApplicationListener(new ApplicationListener() {
			
			// Called after loadApplication succeeds; the app is started in the same frame at the
			// size of the resolution, e.g. RES_1280_720 gives 1280x720 on any screen and
			// MULTIPLE_RESOLUTION gives the full window size.
			@Override
			public void applicationLoaded(String appId) {
				Logger.d(LOG_TAG, "applicationLoaded  width: " + mResolution.getWidthInPixels(mScreenWidth, mScreenHeight)
						+ "   Height: " + mResolution.getHeightInPixels(mScreenWidth, mScreenHeight));
				
				Ginga.getInstance().startApplication(appId, mFrameLayout, 
						mResolution.getWidthInPixels(mScreenWidth,mScreenHeight), mResolution.getHeightInPixels(mScreenWidth, mScreenHeight));
				
			}
			
			@Override
			public void applicationAbortFail(String appId, ErrorCode errorCode) {
				Logger.d(LOG_TAG, "applicationAbortFail");
				Toast.makeText(getBaseContext(), "Application " + appId + " could not be aborted.", android.widget.Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void applicationAborted(String appId) {
				Logger.d(LOG_TAG, "applicationAborted");
			}
			
			@Override
			public void applicationClosed(String appUrl) {
			}
			
			@Override
			public void applicationLoadFail(String appId, ErrorCode errorCode) {
				Logger.d(LOG_TAG, "applicationLoadFail: (((" + errorCode.name() + "     error: " + errorCode.ordinal());
				Toast.makeText(getBaseContext(), "Application " + appId + " could not be loaded.", android.widget.Toast.LENGTH_SHORT).show();
			}

			@Override
			public void applicationResumeFail(String appId, ErrorCode errorCode) {
				Logger.d(LOG_TAG, "applicationResumeFail");
				Toast.makeText(getBaseContext(), "Application " + appId + " could not be resumed.", android.widget.Toast.LENGTH_SHORT).show();
			}

			@Override
			public void applicationResumed(String appId) {
				Logger.d(LOG_TAG, "applicationResumed");
			}

			@Override
			public void applicationPauseFail(String appId, ErrorCode errorCode) {
				Logger.d(LOG_TAG, "applicationPauseFail");
				Toast.makeText(getBaseContext(), "Application " + appId + " could not be paused.", android.widget.Toast.LENGTH_SHORT).show();
			}

			@Override
			public void applicationPaused(String appId) {
				Logger.d(LOG_TAG, "applicationPaused");
			}

			@Override
			public void applicationStartFail(String appId, ErrorCode errorCode) {
				Logger.d(LOG_TAG, "applicationStartFail: (((" + errorCode.name() + "     error: " + errorCode.ordinal());
				Toast.makeText(getBaseContext(), "Application " + appId + " could not be started.", android.widget.Toast.LENGTH_SHORT).show();
			}

			@Override
			public void applicationStarted(String appId) {
				Logger.d(LOG_TAG, "applicationStarted");
			}

			@Override
			public void applicationStopFail(String appId, ErrorCode errorCode) {
				Logger.d(LOG_TAG, "applicationStopFail");
				Toast.makeText(getBaseContext(), "Application " + appId + " could not be stopped.", android.widget.Toast.LENGTH_SHORT).show();
			}

			@Override
			public void applicationStopped(String appId) {
				Logger.d(LOG_TAG, "applicationStopped");
			}

			// If SEND_SMS is not yet granted, the answer to Ginga waits for
			// onRequestPermissionsResult; otherwise Ginga gets true at once.
			@Override
			public void sendSMSRequest() {
				if (ContextCompat.checkSelfPermission(NCLOfflineActivity.this,
		                Manifest.permission.SEND_SMS)
		                != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(NCLOfflineActivity.this,
		                        new String[]{Manifest.permission.SEND_SMS},
		                        1);
		        } else {
		        	Ginga.getInstance().smsRequestResult(getApplicationContext(), true);
		        }
				
			}
		});
		
        // The load size comes from the display metrics, while the start size in applicationLoaded
        // comes from mResolution, so the two can differ.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mFrameLayout.getContext()).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
		
		Ginga.getInstance().loadApplication(mFrameLayout, appInfo, metrics.widthPixels, metrics.heightPixels);
	}

	@Override
	public void onListUpdated(List<Service> services) {
        // Prefers the first service whose type is 192; playService selects it and startDecoding
        // renders it on mSurfaceView. Without such a service the first in the list is played, and
        // an empty list leaves playback idle.
        for (Service service : services) {
            if (service.getServiceType() == 192) {
                ChannelController.getInstance().playService(service, -1);
                ChannelController.getInstance().startDecoding(mSurfaceView);
                return;
            }
        }
        if (!services.isEmpty()) {
        	ChannelController.getInstance().playService(services.get(0), -1);
        	ChannelController.getInstance().startDecoding(mSurfaceView);
        }
	}

	@Override
	public void onOperationFinished(TunerController.TunerResponseListener.TunerResponse response, int result) {
		Logger.d(LOG_TAG, "Tuner response=" + response);
		// Only logs: no tuner response, including TUNE_OK, changes state here.
		switch (response) {
		case TUNER_RESPONSE_TUNE_OK:
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == DTVConstants.ID_PERMISSION_SEND_SMS) {
			// An empty grantResults, as when the request is cancelled, counts as denied.
			Ginga.getInstance().smsRequestResult(getApplicationContext(),
					grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}
	}

	@Override
	protected void onStop() {
		// The listener is removed first so that later list updates cannot restart playback during
		// teardown; decoding, streams and the tuner are then stopped in turn.
		ChannelController.getInstance().removeServiceListListener(this);
		ChannelController.getInstance().stopDecoding();
		ChannelController.getInstance().stopStreams();
		TunerController.getInstance().stopTuner();
		super.onStop();
		// finish ends the activity on every stop, so leaving the screen cannot resume this
		// session, and a new launch from the list starts over.
		finish();
	}

}

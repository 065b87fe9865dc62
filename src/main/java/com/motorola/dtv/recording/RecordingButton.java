/*
 * A compound view built from a layout that holds a ViewSwitcher: one face has the start button,
 * the other holds stop, pause/resume and the elapsed time text. Taps change the state through
 * setState and then report the new state to the registered listener; callers can also call
 * setState directly, passing configChanged to jump to the right face without animation.
 * mAnimRecording records which face is showing, so repeated RECORDING or PAUSED states flip the
 * switcher only once. updateTime refreshes the elapsed count shown while recording.
 */
package com.motorola.dtv.recording;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.motorola.dtv.R;

import java.util.concurrent.TimeUnit;

public class RecordingButton extends RelativeLayout {
	
	/**
	 * Duration in milliseconds of the in and out animations when the switcher changes face.
	 */
	private static final int ANIM_DURATION = 800;
	public static final int TEXT_ANIMATION_DURATION = 300;
	
	public enum ButtonState {
		STATE_STOPPED,
		STATE_RECORDING,
		STATE_PAUSED
	}

	private ImageView mPauseRecButton;
	private TextView mTextView;
	private ViewSwitcher mViewSwitcher;
	/**
	 * True while the switcher shows the recording controls; setState uses it so the switcher is
	 * flipped only when moving between stopped and not stopped.
	 */
	private boolean mAnimRecording = false;
	private long mTimeSeconds;
	private ButtonState mState = ButtonState.STATE_STOPPED;
	private RecordButtonClickListener mRecordButtonClickListener;

	public RecordingButton(Context context) {
		super(context);
		init(context);
	}

	public RecordingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RecordingButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) return;

        inflater.inflate(R.layout.record_button_layout, this);
        // Retrieve layout elements
        mViewSwitcher = (ViewSwitcher) getChildAt(0);
        Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.rec_btn_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.rec_btn_out);
        in.setDuration(ANIM_DURATION);
        out.setDuration(ANIM_DURATION);
        mViewSwitcher.setInAnimation(in);
        mViewSwitcher.setOutAnimation(out);
        mTextView = (TextView) mViewSwitcher.findViewById(R.id.rec_btn_text);

        ImageView mStartRecButton = (ImageView) mViewSwitcher.findViewById(R.id.rec_btn_rec);
        ImageView mStopRecButton = (ImageView) mViewSwitcher.findViewById(R.id.rec_btn_stop);
        mPauseRecButton = (ImageView) mViewSwitcher.findViewById(R.id.rec_btn_pause);

        // Setup actions for the Buttons
        mStartRecButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Starts only from STOPPED, so a second tap cannot restart the time count.
				if (mState == ButtonState.STATE_STOPPED) onRecording();
			}
		});
        mStopRecButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onStop();
			}
		});
        mPauseRecButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onPauseResume();
			}
		});
        
        setClickable(true);
	}

	/**
	 * Consumes touches that reach the container itself while recording or paused; when stopped it
	 * returns false so they pass on.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mState != ButtonState.STATE_STOPPED; 
	}

	private void onRecording() {
		mTimeSeconds = 0;
		// The count is cleared first so the text shows zero when the recording face appears.
		setState(mTimeSeconds, ButtonState.STATE_RECORDING, false);
		callListener();
	}
	
	private void onStop() {
		// -1 leaves the count alone; the STOPPED branch of setState clears it anyway.
		setState(-1, ButtonState.STATE_STOPPED, false);
		callListener();
	}
	
	/**
	 * RECORDING goes to PAUSED, any other state goes to RECORDING; -1 keeps the current count.
	 */
	private void onPauseResume() {
		if (mState == ButtonState.STATE_RECORDING) {
			setState(-1, ButtonState.STATE_PAUSED, false);
		} else {
			setState(-1, ButtonState.STATE_RECORDING, false);
		}
		callListener();
	}
	
	/**
	 * Sets the RecordingButton to a desired state, which can be PAUSED, RECORDING or STOPPED.
	 * The time count in RECORDING or PAUSED state is updated when 'time' is not negative.
	 * When 'configChanged' is set, the view switcher is reset and switched without animation.
	 * 	  
	 * @param time The time count to update the mTimeSeconds
	 * @param state The Button state to be set to. The values can be PAUSED, RECORDING or STOPPED
	 * @param configChanged Whether the view switcher should be reset instead of animated
	 */
	public void setState(long time, ButtonState state, boolean configChanged) {
		mState = state;
		if (state == ButtonState.STATE_RECORDING || state == ButtonState.STATE_PAUSED) {
			// A negative time keeps the current count, as the tap handlers rely on.
			mTimeSeconds = (time < 0) ? mTimeSeconds : time;
			mTextView.setText(getFormattedTime());
			
			// Flips only when coming from the stopped face; with configChanged the switcher is
			// reset and shown without animation.
			if (!mAnimRecording) {
				if (configChanged) {
					mViewSwitcher.reset();
					mViewSwitcher.setAnimateFirstView(false);
					mViewSwitcher.showPrevious();
				} else {
					mViewSwitcher.showNext();
				}
				mAnimRecording = true;
			}
			// Recording shows the pause icon and a steady time; paused shows the record icon and
			// makes the time text blink.
			if (state == ButtonState.STATE_RECORDING) {
				mPauseRecButton.setImageResource(R.drawable.ic_rec_controls_pause);
				mPauseRecButton.setContentDescription(getContext().getString(R.string.talkback_pause_record));
				mTextView.clearAnimation();
			} else {
				mPauseRecButton.setImageResource(R.drawable.ic_rec_controls_rec);
				mPauseRecButton.setContentDescription(getContext().getString(R.string.talkback_resume_record));
				Animation blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rec_animation);
				blinkAnimation.setDuration(TEXT_ANIMATION_DURATION);
				mTextView.setAnimation(blinkAnimation);
			}
		} else { // STOPPED
			// Flips back only if the recording face is showing, mirroring the branch above.
			if (mAnimRecording) {
				mTextView.clearAnimation();
				if (configChanged) {
					mViewSwitcher.reset();
					mViewSwitcher.setAnimateFirstView(false);
					mViewSwitcher.showNext();
				} else {
					mViewSwitcher.showPrevious();
				}
				mAnimRecording = false;
			}
			mTimeSeconds = 0;
		}
	}

	private String getFormattedTime() {
		// Seconds are split into hours, minutes and seconds; e.g. 3725 gives 1, 2 and 5 and uses
		// the hours format, while 125 gives 0, 2 and 5 and uses the minutes-and-seconds format.
		long s = mTimeSeconds * 1000;
		long ss = TimeUnit.MILLISECONDS.toSeconds(s) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(s));
		long mm = TimeUnit.MILLISECONDS.toMinutes(s) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(s));
        long hh = TimeUnit.MILLISECONDS.toHours(s);
        return (hh > 0) ?
        		String.format(getContext().getString(R.string.recording_hours_minutes_seconds), hh, mm, ss) :
        		String.format(getContext().getString(R.string.recording_minutes_seconds), mm, ss);
	}

	private void callListener() {
		if (mRecordButtonClickListener != null) {
			mRecordButtonClickListener.onRecordButtonStateChanged(this, mState);
		}
	}

	public void setRecordButtonClickListener(RecordButtonClickListener recordButtonClickListener) {
		mRecordButtonClickListener = recordButtonClickListener;
	}

	/**
	 * Always stores the count but redraws the text only when the view is not GONE; the state is
	 * not changed.
	 */
	public void updateTime(int seconds) {
		mTimeSeconds = seconds;
		if (this.getVisibility() != View.GONE) {		
			mTextView.setText(getFormattedTime());
		}
	}

	/**
	 * Called after each tap-driven state change with the new state, not for direct setState calls.
	 */
	public interface RecordButtonClickListener {
		void onRecordButtonStateChanged(RecordingButton view, ButtonState state);
	}
}

/*
 * Shows one image inside its own FrameLayout on the shared Ginga base view, and drives its NCL
 * lifecycle and its focus highlighting. play formats the image, then on the UI thread reattaches
 * the frame to the base view and starts any input and output transitions. stop and abort stop
 * those transitions and detach the frame, and each lifecycle call then notifies the registered
 * listeners. Focus works as a small state machine over isFocus and isSrcChanged: a first focus
 * draws a border and changeSrc swaps in the focus image, a repeated focus flashes a selection look
 * and restores it after CLICK_DURATION ms, and losing focus resizes the frame back to its region
 * and reformats the original image. Every resize goes through formatFramelayout, so
 * setCurrentElement must be given a descriptor with a region before any focus call.
 */
package com.motorola.dtv.ginga.player;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.formatter.IMediaFormatter;
import com.motorola.dtv.ginga.formatter.ImageFormatter;
import com.motorola.dtv.ginga.listener.IPlayerListener;
import com.motorola.dtv.ginga.manager.FocusManager;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.model.NCLDescriptor;
import com.motorola.dtv.ginga.model.NCLTransition;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <b>Class details</b>
 * <p>
 * Image player class
 * 
 */
public class ImagePlayer implements IFramedPlayer {

	private FrameLayout frameLayout;
	private List<IPlayerListener> listeners;
	private List<NCLTransition> inputTransitions;
	private List<NCLTransition> outputTransitions;
	private Uri uri;
	private IMediaFormatter mediaFormatter;
	/**
	 * True once changeSrc has shown the focus image; until cancelBorder clears it, further
	 * changeSrc calls only record clickedUri.
	 */
	private boolean isSrcChanged = false;
	private boolean isFocus = false;
	private NCLDescriptor currentElementDescriptor;
	/**
	 * Border padding and colour captured on the first focus (original*) and on a repeated focus
	 * (sel*); the delayed restore in startHandler reads the original ones.
	 */
	private int orinalCol, originalPad,selCol,selPadding;
	private float borderAlpha;
	/**
	 * focusUri is the image shown while focused and restored after a selection flash; clickedUri
	 * is the image shown during the flash.
	 */
	private Uri focusUri ,clickedUri;

	/**
	 * Milliseconds the selection look stays before startHandler's delayed task restores the focus
	 * look.
	 */
	private static final long CLICK_DURATION = 100;
	/**
	 * Image Player constructor
	 */
	public ImagePlayer() {

	}

	/**
	 * Image Player constructor
	 * 
	 * @param context
	 *            Android context.
	 * @param uri
	 *            URI of an image.
	 * @param descriptorParameters
	 *            Descriptor parameters.
	 */
	public ImagePlayer(Context context, Uri uri,
			Map<String, String> descriptorParameters ,List<NCLTransition> inputTransitions,
			List<NCLTransition> outputTransitions) {
		this.inputTransitions=inputTransitions;
		this.outputTransitions=outputTransitions;
		frameLayout = new FrameLayout(context);
		this.uri = uri;
		// The formatter is an ImageFormatter; the focus methods cast it back to reach formatBorder
		// and formatSRC.
		mediaFormatter = new ImageFormatter(descriptorParameters);
		listeners = new ArrayList<IPlayerListener>();
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#setVisibility(int
	 *      visibility)
	 */
	@Override
	public void setVisibility(final int visibility) throws GingaException {

		FrameLayout view = (FrameLayout) LayoutManager.getInstance()
				.getGingaBaseView();
		// Without a base view the change is skipped, yet FocusManager below is still told about a
		// VISIBLE change; the UI change is posted, so it may apply after that notification.
		if (view != null) {
			final Activity context = (Activity) view.getContext();
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					frameLayout.setVisibility(visibility);
				}
			});
		}

		// visivel
		if (visibility == View.VISIBLE) {
			FocusManager.getInstance().eventStartNotification();
		}

	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#play()
	 */
	@Override
	public void play() throws GingaException {
		final Activity context;
		final FrameLayout view = (FrameLayout) LayoutManager.getInstance()
				.getGingaBaseView();
		// Unlike setVisibility, the base view is not null-checked here, so play needs it to exist.
		context = (Activity) view.getContext();
		// Runs on the calling thread, before the posted attach below.
		mediaFormatter.formatMedia(frameLayout, uri);
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Hidden first so the frame only appears through runInputTransitionIfAny.
				frameLayout.setVisibility(View.INVISIBLE);
				// Detaching from any previous parent lets play be called again; addView fails on a
				// view that still has a parent.
				ViewGroup vg = (ViewGroup) frameLayout.getParent();
				if (vg != null) {
					vg.removeView(frameLayout);
				}
				view.addView(frameLayout);
				runInputTransitionIfAny(frameLayout);
			}
		});
		// Sent once the attach is posted, so unless play runs on the UI thread listeners may hear
		// START before the frame is on screen.
		notifyExecutionListener(ActionTypeEnum.START);
	}
	
	private void runInputTransitionIfAny(FrameLayout fLayout){
		
		// check for input transition
		if (inputTransitions != null && !inputTransitions.isEmpty()) {

			for (NCLTransition t : inputTransitions) {
				TransitionPlayer.getInstance().startTransitionIn(t, fLayout);
			}
		} else {
			fLayout.setVisibility(View.VISIBLE);
		}
		// check output transitions
		if (outputTransitions != null && !outputTransitions.isEmpty()) {

			for (NCLTransition t : outputTransitions) {
				TransitionPlayer.getInstance().startTransitionOut(t, fLayout);
			}
		} else if (inputTransitions == null || inputTransitions.isEmpty()) {
			fLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#stop()
	 */
	@Override
	public void stop() throws GingaException {
		final FrameLayout view = (FrameLayout) LayoutManager.getInstance()
				.getGingaBaseView();
		final Activity context = (Activity) view.getContext();

		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Transitions are stopped before the frame is detached, both on the UI thread.
				TransitionPlayer.getInstance().stopTransitions(frameLayout);
				view.removeView(frameLayout);
			}
		});
		notifyExecutionListener(ActionTypeEnum.STOP);
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#pause()
	 */
	@Override
	public void pause() throws GingaException {

		// Runs on the calling thread and only toggles clicks and enabling, so the image stays on
		// screen; pauseTransition takes no frame argument.
		frameLayout.setClickable(false);
		frameLayout.setEnabled(false);

		// pause transition
		TransitionPlayer.getInstance().pauseTransition();
		notifyExecutionListener(ActionTypeEnum.PAUSE);
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#resume()
	 */
	@Override
	public void resume() throws GingaException {

		frameLayout.setClickable(true);
		frameLayout.setEnabled(true);
		// resume from the pause Transition
		TransitionPlayer.getInstance().resumeTransition();
		notifyExecutionListener(ActionTypeEnum.RESUME);
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#abort()
	 */
	@Override
	public void abort() throws GingaException {
		// Same steps as stop; only the notified event differs.
		final FrameLayout view = (FrameLayout) LayoutManager.getInstance()
				.getGingaBaseView();
		Activity context = (Activity) view.getContext();
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TransitionPlayer.getInstance().stopTransitions(frameLayout);
				view.removeView(frameLayout);
			}
		});
		notifyExecutionListener(ActionTypeEnum.ABORT);
	}

	@Override
	public FrameLayout getFrameLayout() {
		return frameLayout;
	}

	@Override
	public void setFrameLayout(FrameLayout frameLayout) {
		this.frameLayout = frameLayout;
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#addExecutionListener(
	 *      com.motorola.dtv.ginga.listener.IPlayerListener listener)
	 */
	@Override
	public void addExecutionListener(IPlayerListener listener) {
		listeners.add(listener);
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#removeExecutionListener(
	 *      com.motorola.dtv.ginga.listener.IPlayerListener listener)
	 */
	@Override
	public void removeExecutionListener(IPlayerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @see com.motorola.dtv.ginga.player.IPlayer#notifyExecutionListener(
	 *      com.motorola.dtv.ginga.enums.ActionTypeEnum ate)
	 */
	@Override
	synchronized public void notifyExecutionListener(ActionTypeEnum ate)
			throws GingaException {
		// Iterates a copy, so a listener may add or remove listeners from inside its callback.
		for (IPlayerListener listener : new ArrayList<IPlayerListener>(
				listeners)) {
			switch (ate) {
			case START:
				listener.playerStarted();
				break;
			case PAUSE:
				listener.playerPaused();
				break;
			case ABORT:
				listener.playerAborted();
				break;
			case STOP:
				listener.playerStopped();
				break;
			case RESUME:
				listener.playerResumed();
			default:
				break;
			}
		}
	}

	/**
	 * Check element is Focus.
	 * 
	 * @return boolean
	 */
	private boolean isFocusSel() {
		return isFocus;
	}
	
	/**
	 * Set focus
	 * 
	 * @param isFocus
	 *            is it currently focused element.
	 */
	private void setFocusSel(boolean isFocus) {
		this.isFocus = isFocus;
	}
	
	/**
	 * Set an element to player.
	 * 
	 * @param descriptor
	 *            NCLDescriptor entity.
	 */
	public void setCurrentElement(NCLDescriptor descriptor) {
		// Needed before any focus call, because formatFramelayout reads this descriptor's region.
		currentElementDescriptor = descriptor;
	}
	
	/**
	 * Gets current element.
	 * 
	 * @return NCLDescriptor entity.
	 */
	public NCLDescriptor getCurrentElement() {
		return currentElementDescriptor;
	}
	
	/**
	 * Check if a given descriptor is focused for player.
	 * 
	 * @param focus
	 *            boolean
	 * @param originalPad
	 *            int
	 * @param orinalCol
	 *            int
	 * @param borderAlpha
	 *            float
	 */
	@Override
	public void setFocus(boolean focus, int originalPad, int orinalCol,
			float borderAlpha) {

		// Not focused plus focus stores the original padding, colour and alpha and draws the
		// border; focused plus focus again runs the selection flash through setHandller; unfocus
		// in either state restores the plain image through cancelBorder. Only the first case
		// stores the originals, so a repeated focus keeps the first values.
		if (!isFocusSel()) {
			if (focus) {
				setFocusSel(true);
				this.originalPad = originalPad;
				this.orinalCol = orinalCol;
				this.borderAlpha = borderAlpha;
				settingBorder(originalPad, orinalCol, borderAlpha);
			} else {
				cancelBorder();
				setBorderAdd(false);
			}
		} else {
			if (focus) {
				setHandller(originalPad, orinalCol);
			} else {
				cancelBorder();
				setBorderAdd(false);
			}
		}
	}

	private boolean borderAdd;

	/**
	 * Check if the border flag is set.
	 * 
	 * 
	 * @return boolean
	 */
	private boolean isBorderAdd() {
		return borderAdd;
	}

	/**
	 * Set the border flag.
	 * 
	 * @param borderAdd
	 *            boolean
	 */
	private void setBorderAdd(boolean borderAdd) {
		this.borderAdd = borderAdd;
	}

	/**
	 * Set border to the edges of selected neighbor.
	 * 
	 * @param padding
	 *            int
	 * @param col
	 *            int
	 * @param alpha
	 *            float
	 */
	private void settingBorder(final int padding, final int col, final float alpha) {

		// Does nothing when the base view is missing.
		FrameLayout fLayout = (FrameLayout) LayoutManager.getInstance()
				.getGingaBaseView();
		final Activity context;
		if (fLayout != null) {

			context = (Activity) fLayout.getContext();
			context.runOnUiThread(new Runnable() {
				public void run() {
					// A positive padding grows the frame by padding on each side and offsets it by
					// padding before drawing; a negative one draws the border on the frame as it
					// is; zero draws nothing.
					if (padding > 0) {
						frameLayout = formatFramelayout(padding, padding,
								false);
						// Alpha becomes the top byte over the colour's low 24 bits; e.g. alpha 0.5
						// and col 0xFF0000 give (int)127.5 = 0x7F, so 0x7FFF0000.
						int colorWithAlpha = ((int) (alpha * 255.0f) << 24)
								| (0x00FFFFFF & col);

						((ImageFormatter) mediaFormatter).formatBorder(
								frameLayout, uri, colorWithAlpha);
					} else if (padding < 0) {
						int colorWithAlpha = ((int) (alpha * 255.0f) << 24)
								| (0x00FFFFFF & col);
						((ImageFormatter) mediaFormatter).formatBorder(
								frameLayout, uri, colorWithAlpha);
					}
				}

			});
		}

	}

	/**
	 * Remove the border from current player.
	 * 
	 */
	private void cancelBorder() {

		// Clearing both flags lets the next setFocus(true) and changeSrc behave as a first focus.
		setIsSrcChanged(false);
		setFocusSel(false);
		originalSrc();

	}

	/**
	 * Set src changed.
	 * 
	 * @param isSrcChanged
	 *            boolean
	 */
	private void setIsSrcChanged(boolean isSrcChanged) {
		this.isSrcChanged = isSrcChanged;
	}

	/**
	 * Check current src.
	 * 
	 * @return boolean
	 */
	private boolean getIsSrcChanged() {
		return isSrcChanged;
	}

	/**
	 * Change the current player src to a different media.
	 * 
	 * @param uri
	 *            uri
	 * @param focusBorderWidith
	 *            int
	 */
	@Override
	public void changeSrc(final Uri uri, final int focusBorderWidith) {

		// Only the first call after a cancel shows a new image; later calls just remember uri as
		// clickedUri for the next selection flash.
		if (!getIsSrcChanged()) {

			FrameLayout fl = (FrameLayout) LayoutManager.getInstance()
					.getGingaBaseView();
			final Activity context = (Activity) fl.getContext();
			context.runOnUiThread(new Runnable() {
				public void run() {

					// formatFramelayout returns this same frameLayout object, so the field keeps
					// pointing at it; the resize is posted while formatSRC below runs on the
					// calling thread.
					frameLayout = formatFramelayout(focusBorderWidith,
							focusBorderWidith, false);
				}

			});

			// A null uri falls back to the player's own image, so focusUri is not null after
			// either branch.
			if (uri != null) {
				focusUri = uri;
				((ImageFormatter) mediaFormatter).formatSRC(frameLayout,
						uri, focusBorderWidith);
				setIsSrcChanged(true);
			} else {
				focusUri = this.uri;
				((ImageFormatter) mediaFormatter).formatSRC(frameLayout,
						this.uri, focusBorderWidith);
				setIsSrcChanged(true);
			}
		} else {
			clickedUri = uri;
		}

	}

	/**
	 * Remove the focus and replace the element with original one.
	 * 
	 */
	private void originalSrc() {

		try {

			FrameLayout fl = (FrameLayout) LayoutManager.getInstance()
					.getGingaBaseView();
			Activity context = (Activity) fl.getContext();
			context.runOnUiThread(new Runnable() {
				public void run() {
					// With org true the frame gets its region's plain size, dec 0 leaves the
					// margins unshifted, and originalPad has no effect.
					frameLayout = formatFramelayout(originalPad, 0, true);

				}
			});
			// Runs on the calling thread; a formatting failure is only printed, and focus has
			// already been cleared by then.
			mediaFormatter.formatMedia(frameLayout, uri);

		} catch (GingaException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Set handler.
	 * 
	 * @param padding
	 *            int
	 * @param col
	 *            int
	 * 
	 */
	private void setHandller(int padding, int col) {

		selPadding = padding;
		selCol = col;

		startHandler();

	}

	/**
	 * Start Handler.
	 * 
	 */
	private void startHandler() {

		// Draws the selection border first, then optionally shows clickedUri, then schedules the
		// restore.
		settingBorder(selPadding, selCol, borderAlpha);
		FrameLayout fLayout = (FrameLayout) LayoutManager.getInstance()
				.getGingaBaseView();
		final Activity context = (Activity) fLayout.getContext();

		// clickedUri is set only by changeSrc while a focus image is already shown; when it is
		// null the flash changes only the border.
		if (clickedUri != null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					frameLayout = formatFramelayout(selPadding,
							selPadding, false);

					((ImageFormatter) mediaFormatter).formatSRC(frameLayout,
							clickedUri, selPadding);
				}
			});

		}
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Created on the UI thread, so the Handler posts to that thread's looper and the
				// restore runs there after CLICK_DURATION.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Puts back the first-focus border and the focus image, undoing the
						// selection look.
						settingBorder(originalPad, orinalCol, borderAlpha);
						frameLayout = formatFramelayout(originalPad,
								originalPad, false);

						((ImageFormatter) mediaFormatter).formatSRC(
								frameLayout, focusUri, originalPad);
					}
				}, CLICK_DURATION);
			}
		});

	}

	/**
	 * Format current frameLayout with new parameters.
	 * 
	 * 	           width and height of the media will be changed.
	 *             left and top of the media will be changed.
	 * 
	 * @return FrameLayout the current frame.
	 */
	private FrameLayout formatFramelayout(int padding, int dec, boolean org) {

		int height;
		int width;
		int topMargin;
		int leftMargin;
		// Width and height grow by padding on each side; e.g. a 100x50 region at left 20, top 10
		// with padding 3 and dec 3 gives 106x56 with left margin 17, top 7, right 117 and bottom
		// 57.
		int total = (2 * padding);

		height = Math.round(getCurrentElement().getRegion().getComputedHeight(LayoutManager
				.getInstance().getApplicationHeight()));
		width = Math.round(getCurrentElement().getRegion()
				.getComputedWidth(LayoutManager.getInstance()
						.getApplicationWidth()));
		topMargin = Math.round(getCurrentElement().getRegion().getComputedTop(LayoutManager
				.getInstance().getApplicationHeight()))
				- dec;
		leftMargin = Math.round(getCurrentElement().getRegion().getComputedLeft(LayoutManager
				.getInstance().getApplicationWidth()))
				- dec;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width + total, height
				+ total);
		if (org) {
			// org keeps the region's own size, but the margins are still shifted by dec.
			lp = new FrameLayout.LayoutParams(width, height);
		}
		lp.setMargins(leftMargin, topMargin, width + leftMargin, height
				+ topMargin);

		// Applies the params to the field and returns that same object.
		frameLayout.setLayoutParams(lp);
		return frameLayout;

	}

	
}

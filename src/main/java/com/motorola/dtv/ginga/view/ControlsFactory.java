/*
 * Builds the remote-control overlay: a number pad and a navigation pad, one shown at a time, plus
 * a minimized pad, all placed in one ControlFrameLayout whose inner container is moved by
 * dragging. Click handlers swap pad visibility, remember in a static field which pad was
 * minimized, and stop the running document on close. Touch handlers on each pad's drag button turn
 * raw touch coordinates into margins on the inner container, clamped to the screen and kept below
 * a top band, and pass the drag origin between pads through the container's lastX, lastY and
 * switch flag.
 */
package com.motorola.dtv.ginga.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.motorola.dtv.ginga.ErrorCode;
import com.motorola.dtv.ginga.Ginga;
import com.motorola.dtv.ginga.GingaAppInfo;
import com.motorola.dtv.ginga.R;
import com.motorola.dtv.ginga.formatter.Formatter;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

public class ControlsFactory {

	/**
	 * Pad hidden by the most recent minimize click, shown again by the restore button; static, so
	 * shared by every control built here, and null until the first minimize.
	 */
	private static GridLayout minimizer;
	/**
	 * Drag origin of the number pad's touch handler: the raw touch position taken on a touch down
	 * with the container at its origin, subtracted from later touches to get margins.
	 */
	private static Integer previousX = 0;
	private static Integer previousY = 0;
	/**
	 * Height of the band at the top of the screen, as a percentage of screen height, into which
	 * the container cannot be dragged.
	 */
	private static final int TOP_PORCENTAGE_GAP = 8;

	public static ControlFrameLayout createGingaControl(View view, GingaAppInfo appInfo) {
		ControlFrameLayout controlFrame = new ControlFrameLayout(view.getContext());
		GridLayout numberPad = createNumbersControl(view.getContext());
		GridLayout navigationPad = createNavigationControl(view.getContext());
		FrameLayout acutalPad = createMinimizedControl(view.getContext());
		bindActions(controlFrame, numberPad, navigationPad, acutalPad, appInfo);
		controlFrame.addDragableView(numberPad);
		controlFrame.addDragableView(navigationPad);
		controlFrame.addDragableView(acutalPad);
		// The navigation pad starts visible and the number pad hidden; the minimized pad keeps
		// whatever visibility its layout inflates with.
		numberPad.setVisibility(View.INVISIBLE);
		navigationPad.setVisibility(View.VISIBLE);
		return controlFrame;
	}

	/**
	 * Reports success to the Ginga listener only after the document loads; a GingaException is
	 * reported as a compile error, and any other exception reaches the caller.
	 */
	public static void loadApplication(GingaAppInfo app) {
		try {
			Formatter.getInstance().loadDocument(app);
			Ginga.getInstance().getListener().applicationLoaded(app.getId());
		} catch (GingaException e) {
            Ginga.getInstance().getListener().applicationLoadFail(app.getId(), ErrorCode.COMPILE_ERROR);  
		}
	}

	private static FrameLayout createMinimizedControl(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		FrameLayout minimize = (FrameLayout) inflater.inflate(R.layout.keyboard_minimize, null);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Inflated without a parent, so its layout params are set here, placing it 114 dp down
		// inside the inner container.
		layoutParams.topMargin = convertDpToPixels(context, 114);
		minimize.setLayoutParams(layoutParams);
		return minimize;
	}

	private static void bindActions(final ControlFrameLayout controlFrame, final GridLayout numberPad, final GridLayout navigationPad,
			final FrameLayout minimizePad, GingaAppInfo appInfo) {
		final ImageButton minimizerButton = (ImageButton) minimizePad.findViewById(R.id.minimizeBtn);
		minimizerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing happens until a minimize button has recorded which pad to restore.
				if (minimizer != null) {
					minimizer.setVisibility(View.VISIBLE);
					minimizePad.setVisibility(View.INVISIBLE);
				}
			}
		});
		final ImageButton minimizeButton = (ImageButton) numberPad.findViewById(R.id.numbMinimize);
		minimizeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (numberPad.isShown()) {
					minimizer = numberPad;
					numberPad.setVisibility(View.INVISIBLE);
					minimizePad.setVisibility(View.VISIBLE);
				}
			}
		});

		final ImageButton minimizeGButton = (ImageButton) navigationPad.findViewById(R.id.navMinimize);
		minimizeGButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (navigationPad.isShown()) {
					minimizer = navigationPad;
					navigationPad.setVisibility(View.INVISIBLE);
					minimizePad.setVisibility(View.VISIBLE);
				}
			}
		});

		ImageButton numberButton = (ImageButton) numberPad.findViewById(R.id.switchToNavigation);
		numberButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (numberPad.isShown()) {
					// Raising the switch flag lets the next touch down on the navigation drag
					// button, with the container away from its origin, start from the offsets the
					// number pad stored instead of keeping its own.
					controlFrame.getDragable().setSwitch(true);
					navigationPad.setVisibility(View.VISIBLE);
					numberPad.setVisibility(View.INVISIBLE);
				}
			}
		});
		Button graphicsButton = (Button) navigationPad.findViewById(R.id.switchToNumbers);
		graphicsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (navigationPad.isShown()) {
					controlFrame.getDragable().setSwitch(true);
					navigationPad.setVisibility(View.INVISIBLE);
					numberPad.setVisibility(View.VISIBLE);
				}
			}
		});
		ImageButton navigationCloseButton = (ImageButton) navigationPad.findViewById(R.id.navClose);
		navigationCloseButton.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("LogConditional")
			@Override
			public void onClick(View v) {
				// Closing hides only this pad and stops the running document; a failure to stop is
				// logged at verbose level and otherwise ignored.
				navigationPad.setVisibility(View.INVISIBLE);
				try {
					Formatter.getInstance().stopDocument();
				} catch (GingaException e) {
					Log.v("CONTROL_FACTORY", e.getMessage());
				}
			}
		});
		ImageButton numberCloseButton = (ImageButton) numberPad.findViewById(R.id.numClose);
		numberCloseButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("LogConditional")
			@Override
			public void onClick(View v) {
				numberPad.setVisibility(View.INVISIBLE);
				try {
					Formatter.getInstance().stopDocument();
				} catch (GingaException e) {
					Log.v("CONTROL_FACTORY", e.getMessage());
				}
			}
		});
	}

	private static GridLayout createNavigationControl(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		GridLayout navigationPad = (GridLayout) inflater.inflate(R.layout.keyboard_actions, null);
		navigationPad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ImageButton dragButton = (ImageButton) navigationPad.findViewById(R.id.navDragButton);

		dragButton.setOnTouchListener(new View.OnTouchListener() {
			// These fields shadow the class's static previousX and previousY, so this handler
			// keeps its own origin apart from the number pad's.
			public int previousX = 0;

			public int previousY = 0;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int height = LayoutManager.getInstance().getScreenHeight();
				int width = LayoutManager.getInstance().getScreenWidth();
				int tGap = height * TOP_PORCENTAGE_GAP / 100;
				// Casts the ancestor three levels above the drag button to the inner container; a
				// layout that nests the button differently fails here with a ClassCastException.
				ControlFrameLayout.DragableFrameLayout botonialoca = (ControlFrameLayout.DragableFrameLayout) view.getParent().getParent().getParent();
				int btnHeight = botonialoca.getHeight();
				int btnWidth = botonialoca.getWidth();
				int X = (int) event.getRawX();
				int Y = (int) event.getRawY();
				// Margins are the raw touch position minus the origin; an origin at x 100 and a
				// finger at x 400 give a left margin of 300.
				int mgLeft = X - this.previousX;
				if (X >= width) {
					mgLeft = width - this.previousX;
				}
				// Checked last, so a touch closer to the left edge than the container's width
				// forces the margin to 0 even if the right-edge clamp also applied.
				if ((X - btnWidth) < 0) {
					mgLeft = 0;
				}
				int mgTop = Y - this.previousY;
				if ((Y + btnHeight) >= height) {
					mgTop = height - btnHeight - this.previousY;
				}
				// Checked after the bottom clamp, so the top band wins; on a 1080 pixel screen
				// tGap is 86, and a touch at y 50 gives a top margin of 86 minus the origin's y.
				if (Y <= tGap) {

					mgTop = tGap - this.previousY;
				}
				// Margins are computed for every action but applied only on ACTION_MOVE.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_MOVE:
					FrameLayout.LayoutParams screenLayoutParamsB = (FrameLayout.LayoutParams) botonialoca.getLayoutParams();
					screenLayoutParamsB.leftMargin = mgLeft;
					screenLayoutParamsB.topMargin = mgTop;
					botonialoca.setLayoutParams(screenLayoutParamsB);

					break;
				case MotionEvent.ACTION_UP:

					break;
				// A press at the origin takes the touch point as the new origin; after a pad
				// switch it takes the origin the number pad saved on its last touch up; otherwise
				// the previous origin is kept.
				case MotionEvent.ACTION_DOWN:
					 if (botonialoca.isInOrigin()) {
				          this.previousX = X;
				          this.previousY = Y;
				        } else if (botonialoca.justSwitch()) {
				          botonialoca.setSwitch(false);
				          this.previousX = botonialoca.getLastX();
				          this.previousY = botonialoca.getLastY();
				        }
					break;
				default:
					break;
				}
				botonialoca.invalidate();
				return true; // Indicates that this has been handled by you and will not be forwarded further.
			}
		});

		return navigationPad;
	}

	public static int convertDpToPixels(Context context, int i) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5
		// plus 0.5, so 8.
		return (int) (i * scale + 0.5f);

	}

	private static GridLayout createNumbersControl(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		GridLayout numberPad = (GridLayout) inflater.inflate(R.layout.keyboard_number, null);
		numberPad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ImageButton dragButton = (ImageButton) numberPad.findViewById(R.id.numbDragButton);

		dragButton.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Here the drag button sits two levels below the inner container, one fewer than
				// in the navigation pad.
				ControlFrameLayout.DragableFrameLayout botonialoca = (ControlFrameLayout.DragableFrameLayout) view.getParent().getParent();
				int X = (int) event.getRawX();
				int Y = (int) event.getRawY();
				int height = LayoutManager.getInstance().getScreenHeight();
				int width = LayoutManager.getInstance().getScreenWidth();
				int btnWidth = botonialoca.getWidth();
				int btnHeight = botonialoca.getHeight();
				int tGap = height * TOP_PORCENTAGE_GAP / 100;
				// Uses the static previousX and previousY, shared by every number pad built by
				// this class.
				int mgLeft = X - previousX;
				if (X >= width) {
					mgLeft = width - previousX;
				}
				if ((X - btnWidth) < 0) {
					mgLeft = 0;
				}
				int mgTop = Y - previousY;
				if ((Y + btnHeight) >= height) {
					mgTop = height - btnHeight - previousY;
				}
				if (Y <= tGap) {

					mgTop = tGap - previousY;
				}

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Once set, the origin stays fixed for later drags, since nothing here assigns
					// it 0 again.
					if (previousX == 0) { //just set when the origin is not set
						if (botonialoca.isInOrigin()) {
							previousX = X;
							previousY = Y;
						} else if (botonialoca.justSwitch()) {
							botonialoca.setSwitch(false);
							previousX = botonialoca.getLastX();
							previousY = botonialoca.getLastY();
						}
					}
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					break;

				case MotionEvent.ACTION_MOVE:

					FrameLayout.LayoutParams newLayout = (FrameLayout.LayoutParams) botonialoca.getLayoutParams();
					newLayout.leftMargin = mgLeft;
					newLayout.topMargin = mgTop;
					botonialoca.setLayoutParams(newLayout);
					break;
				case MotionEvent.ACTION_UP:
					// Saves this handler's origin on the inner container so the navigation pad's
					// handler can adopt it after a switch.
					botonialoca.setLastX(previousX);
					botonialoca.setLastY(previousY);
					break;

				case MotionEvent.ACTION_POINTER_UP:
					break;

				default:
					// Any other action, ACTION_CANCEL included, is ignored.
					break;
				}
				botonialoca.invalidate();
				return true; // Indicates that this has been handled by you and will not be forwarded further.
			}
		});
		return numberPad;
	}

}

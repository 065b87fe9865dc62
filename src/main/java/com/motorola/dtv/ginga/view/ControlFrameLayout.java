/*
 * Hosts on-screen control pads inside one movable inner container, whose margins the drag handlers
 * in ControlsFactory rewrite to move every pad together. The constructor adds that container as
 * the first child, pads go into it through addDragableView, and setListener later hands one click
 * listener to their plain buttons. The inner container also carries the state the drag handlers
 * pass between pads: the last drag origin and a flag raised when the visible pad is switched.
 */
package com.motorola.dtv.ginga.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;

import com.motorola.dtv.ginga.R;

import java.util.Arrays;
import java.util.List;

public class ControlFrameLayout extends FrameLayout{
	
	private DragableFrameLayout dragable;
	
	public ControlFrameLayout(Context context) {
		super(context);
		this.dragable = new DragableFrameLayout(context);
		this.addView(dragable);
	}

	public void setListener(OnClickListener listener) {
		// Only ViewGroup children are visited; with just the inner container present, this walks
		// into the pads it holds.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ViewGroup) {
				setListenerRecursively(listener, (ViewGroup) getChildAt(i));
			}
		}
	}

	/**
	 * Assigns the listener to each Button or ImageButton directly in the group, except the ids in
	 * idList, and descends only into GridLayout children, so other nested groups such as a
	 * FrameLayout pad are left untouched.
	 */
	private void setListenerRecursively(OnClickListener listener, ViewGroup view) {
		// Control buttons bound in ControlsFactory keep their own listeners
		List<Integer> idList = Arrays.asList(R.id.navMinimize, R.id.numbMinimize, R.id.switchToNavigation, R.id.switchToNumbers, R.id.navClose, R.id.numClose);
		int y = 0;
		y = view.getChildCount();
		if (y > 0) {
			for (int x = 0; x < y; x++) {
				if (((view.getChildAt(x) instanceof Button)) || (view.getChildAt(x) instanceof ImageButton)) {
					if (!idList.contains(view.getChildAt(x).getId())) {
						view.getChildAt(x).setOnClickListener(listener);
					}
				} else if ((view.getChildAt(x) instanceof GridLayout)) {
					setListenerRecursively(listener, (GridLayout) view.getChildAt(x));
				}
			}
		}      
		
	}
	
	public DragableFrameLayout getDragable() {
		return dragable;
	}
	
	public void addDragableView (View view) {
		dragable.addView(view);
	}
	
	class DragableFrameLayout extends FrameLayout {
	  
		private int lastX;
		private int lastY;
		private boolean aSwitch;

		public DragableFrameLayout(Context context) {
			super(context);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			// The 5 dp start margin and zero top margin set here are the origin that isInOrigin
			// checks for.
			layoutParams.leftMargin = ControlsFactory.convertDpToPixels(context, 5);
			this.setLayoutParams(layoutParams);
			
		}
		
		public boolean isInOrigin() {
			FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) this.getLayoutParams();
			  if ((frameParams.leftMargin == ControlsFactory.convertDpToPixels(this.getContext(), 5)) && (frameParams.topMargin == 0)) {
	            return true;
	          }
			  return false;
		}
	  
		/**
		 * @param lastX the lastX to set
		 */
		public void setLastX(int lastX) {
			this.lastX = lastX;
		}

		/**
		 * @param lastY the lastY to set
		 */
		public void setLastY(int lastY) {
			this.lastY = lastY;
		}

		/**
		 * @return the lastX
		 */
		public int getLastX() {
			return lastX;
		}

		/**
		 * @return the lastY
		 */
		public int getLastY() {
			return lastY;
		}

	  /**
	   * @return the aSwitch
	   */
	  public boolean justSwitch() {
	    return this.aSwitch;
	  }

	  /**
	   * @param aSwitch the aSwitch to set
	   */
	  public void setSwitch(boolean aSwitch) {
	    this.aSwitch = aSwitch;
	  }
	}

}

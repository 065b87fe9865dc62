/*
 * Extends the basic player contract for players that draw into a FrameLayout, adding visibility,
 * focus-border styling, source switching and access to that layout.
 */
package com.motorola.dtv.ginga.player;

import android.net.Uri;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.parser.exceptions.GingaException;

public interface IFramedPlayer extends IPlayer {

	public void setVisibility(int visibility) throws GingaException;
	public void setFocus(boolean hasFocus, int focusBorderWidth, int focusBorderColor, float focusBorderTransparency) throws GingaException;
	public void changeSrc(Uri src, int time);

	public void setFrameLayout(FrameLayout frameLayout);
	public FrameLayout getFrameLayout();

}

/*
 * A user event carrying the remote-control key that was pressed to make a selection.
 */
package com.motorola.dtv.ginga.event;

import com.motorola.dtv.ginga.enums.RemoteKeyEnum;

public class SelectionEvent implements UserEvent {

	private RemoteKeyEnum button;

	public SelectionEvent(RemoteKeyEnum button) {
		this.button = button;
	}

	public RemoteKeyEnum getButton() {
		return button;
	}

}

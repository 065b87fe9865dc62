/*
 * A user event carrying the remote-control key that gives the direction of a focus move.
 */
package com.motorola.dtv.ginga.event;

import com.motorola.dtv.ginga.enums.RemoteKeyEnum;

public class FocusEvent implements UserEvent {

	private RemoteKeyEnum direction;

	public FocusEvent(RemoteKeyEnum direction) {
		this.direction = direction;
	}

	public RemoteKeyEnum getDirection() {
		return direction;
	}
}

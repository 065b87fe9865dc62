/*
 * Callback that receives the service list each time it is updated.
 */
package com.motorola.dtv.player.service;

import java.util.List;

public interface ServiceListListener {
	void onListUpdated(List<Service> serviceList);
}

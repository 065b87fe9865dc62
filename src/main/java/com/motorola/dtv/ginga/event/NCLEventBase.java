/*
 * Keeps a process-wide registry of NCLEvent objects, stored both in one flat list and grouped by
 * origin in a map. addEvent fills both after checking port events with portEventExists, and
 * getEvents reads the groups. After dispose, callers must call getInstance again.
 */
package com.motorola.dtv.ginga.event;

import com.motorola.dtv.ginga.enums.EventOriginEnum;
import com.motorola.dtv.ginga.model.NCLEventAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NCLEventBase {
	
	private static NCLEventBase instance = new NCLEventBase();
	private List<NCLEvent> eventList;
	private Map<EventOriginEnum, List<NCLEvent>> eventMap;
	
	private NCLEventBase() {
		eventList = new ArrayList<NCLEvent>();
		eventMap = new ConcurrentHashMap<EventOriginEnum, List<NCLEvent>>();
	}
	
	public static NCLEventBase getInstance() {
		return instance;
	}
	
	/**
	 * A port event whose first action's components are all covered by a stored port event is
	 * skipped; link events are always kept, also those acting on port media.
	 */
	public void addEvent(final NCLEvent event) {
		
		if (event.getOrigin() == EventOriginEnum.PORTS && portEventExists(event))
			return;
		
		eventList.add(event);
		
		if (!eventMap.containsKey(event.getOrigin())) {
			eventMap.put(event.getOrigin(), new ArrayList<NCLEvent>());
		}
		
		eventMap.get(event.getOrigin()).add(event);
	}
	
	private boolean portEventExists(NCLEvent e) {
		boolean result = false;
		List<NCLEvent> eventList = eventMap.get(EventOriginEnum.PORTS);
		if (eventList != null) {
			for (NCLEvent event : eventList) {
				// Both events need at least one action, because only the first action's components
				// are compared.
				if (event.getActions().get(0).getComponents()
						.containsAll(e.getActions().get(0).getComponents())) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	public List<NCLEvent> getEvents(EventOriginEnum origin) {
		// Returns null for an origin that was never added, not an empty list.
		return eventMap.get(origin);
	}
	
	public void dispose() {
		// Only the static field is replaced; references already held keep the old events.
		instance = new NCLEventBase();
	}

}

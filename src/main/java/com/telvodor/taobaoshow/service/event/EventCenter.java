/*
 * Maps event names to lists of listeners. Registration and removal hold the lock. fireEvent copies
 * the list under the lock, then calls the listeners outside it, in registration order, on the
 * caller's thread.
 */
package com.telvodor.taobaoshow.service.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件中心：监听者按事件名注册，事件发出时通知该事件的每个监听者
 */
public class EventCenter {

	private Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();

	public synchronized void registerListener(EventListener listener, String event) {
		List<EventListener> list = listeners.get(event);
		if (list == null) {
			list = new ArrayList<EventListener>();
			listeners.put(event, list);
		}
		// A listener registered twice for the same event, judged by equals, is kept only once.
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void removeListener(EventListener listener, String event) {
		List<EventListener> list = listeners.get(event);
		if (list != null) {
			list.remove(listener);
		}
	}

	public void fireEvent(Object source, String event) {
		List<EventListener> list;
		synchronized (this) {
			list = listeners.get(event);
			if (list == null) {
				return;
			}
			// The copy lets a listener register or remove listeners during its callback without
			// ConcurrentModificationException; such changes apply from the next fire.
			list = new ArrayList<EventListener>(list);
		}
		for (EventListener listener : list) {
			listener.onEvent(source, event);
		}
	}
}

/*
 * Callback from EventCenter, given the source and event name that were passed to fireEvent.
 */
package com.telvodor.taobaoshow.service.event;

public interface EventListener {

	void onEvent(Object source, String event);
}

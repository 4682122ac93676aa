// Stand-in for the Easemob chat SDK's EMNotifierEvent, written from the app's callers: one chat
// event. getData() is the EMMessage for EventNewMessage and the List<EMMessage> that arrived while
// the user was logged out for EventOfflineMessage.
package com.easemob;

public class EMNotifierEvent {

	public enum Event {
		EventNewMessage, EventOfflineMessage, EventConversationListChanged, EventDeliveryAck, EventReadAck
	}

	private final Event event;
	private final Object data;

	public EMNotifierEvent(Event event, Object data) {
		this.event = event;
		this.data = data;
	}

	public Event getEvent() {
		return event;
	}

	public Object getData() {
		return data;
	}
}

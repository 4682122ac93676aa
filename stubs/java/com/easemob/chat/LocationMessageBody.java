// Stand-in for the Easemob chat SDK's LocationMessageBody, written from the app's callers.
package com.easemob.chat;

public class LocationMessageBody extends MessageBody {
	private String address;
	private double latitude;
	private double longitude;

	public LocationMessageBody(String address, double latitude, double longitude) {
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}

package com.belribex.cti.service.xmpp.presence;

/**
 * Location carried in a presence "extra": latitude and longitude as the strings sent on the wire,
 * and an optional address.
 */
public class PresenceLocation {

	private final String lat;
	private final String lng;
	private final String address;

	public PresenceLocation(String lat, String lng, String address) {
		this.lat = lat;
		this.lng = lng;
		this.address = address;
	}

	public PresenceLocation(PresenceLocation location) {
		this(location.lat, location.lng, location.address);
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public String toString() {
		return "PresenceLocation{lat='" + lat + "', lng='" + lng + "', address='" + address + "'}";
	}
}

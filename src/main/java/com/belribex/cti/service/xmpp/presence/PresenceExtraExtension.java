/*
 * Wraps presence extra data (device show, location, connected info, profile data and an until
 * date) in an XMPP extension element, so a stream parser can return it as one element. Values go
 * into and come out of the held PresenceExtra, not the element's own name/value map.
 */
package com.belribex.cti.service.xmpp.presence;

import com.belribex.cti.service.presence.PresenceExtra;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.packet.DefaultExtensionElement;

/**
 * Extension element "extra" in urn:belribex:presence. Every accessor delegates to one PresenceExtra
 * held for the life of this object, so values set here are read back from it.
 */
public class PresenceExtraExtension extends DefaultExtensionElement {
	
	public static final String ELEMENT = "extra";
	
	/**
	 * Created along with the element, so each getter reads a fresh PresenceExtra and returns
	 * whatever it holds for fields that were never set.
	 */
	private PresenceExtra extra = new PresenceExtra();
	
	public PresenceExtraExtension() {
		super(ELEMENT, "urn:belribex:presence");
	}
	
	public String getDeviceShow() {
		return extra.getDeviceShow();
	}
	
	public void setDeviceShow(String show) {
		extra.setDeviceShow(show);
	}
	
	public PresenceLocation getLocation() {
		return extra.getLocation();
	}
	
	public void setLocation(PresenceLocation loc) {
		extra.setLocation(loc);
	}
	
	public ConnectedInfo getConnectedInfo() {
		return extra.getConnectedInfo();
	}
	
	public void setConnectedInfo(ConnectedInfo connectedInfo) {
		extra.setConnectedInfo(connectedInfo);
	}
	
	public void setProfileData(ProfileData profileData) {
		extra.setProfileData(profileData);
	}
	
	public ProfileData getProfileData() {
		return extra.getProfileData();
	}
	
	public Date getUntil() {
		return extra.getUntil();
	}
	
	public String getFormattedUntilDate() {
		return extra.getFormattedUntilDate();
	}
	
	public void setUntil(Date date) {
		extra.setUntil(date);
	}
	
	/**
	 * Parsing of the date text is done by PresenceExtra, and any ParseException it throws reaches
	 * the caller unchanged.
	 */
	public void setUntil(String date) throws ParseException {
		extra.setUntil(date);
	}
}

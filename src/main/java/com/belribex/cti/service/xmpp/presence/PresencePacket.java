/*
 * Holds a Presence and writes it as the child XML of a urn:belribex:presence query. Every accessor
 * reads or writes the held Presence, so a packet built on an existing Presence shares changes with
 * it. Serialization emits only show, status, location and until. Device show, connected info and
 * profile data set here are not written out.
 */
package com.belribex.cti.service.xmpp.presence;

import com.belribex.cti.service.presence.Presence;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.packet.IQ;

/**
 * Set IQ carrying a Presence in a urn:belribex:presence query. It is used both for outgoing updates
 * and for parsed incoming ones.
 */
public class PresencePacket extends IQ {
	
	static final public String NS = "urn:belribex:presence";
	
	protected Presence presence;
	
	/**
	 * Starts from an empty Presence that PresenceProvider fills through the setters.
	 */
	public PresencePacket() {
        super("query", NS);
        this.setType(Type.set);
        presence = new Presence();
    }
	
	/**
	 * Keeps the given reference rather than a copy, so changes made to pr before the packet is
	 * serialized appear in the output.
	 */
	public PresencePacket(Presence pr) {
        super("query", NS);
        this.setType(Type.set);
        presence = pr;
    }
	
	public String getShow() {
		return presence.getShow();
    }
	
	public void setShow(String show) {
		presence.setShow(show);
    }
	
	public String getStatus() {
		return presence.getStatus();
    }
	
	public void setStatus(String status) {
		presence.setStatus(status);
    }
	
	public String getDeviceShow() {
		return presence.getDeviceShow();
    }
	
	public void setDeviceShow(String show) {
		presence.setDeviceShow(show);
    }
	
	public PresenceLocation getLocation() {
		return presence.getLocation();
	}
	
	public void setLocation(PresenceLocation location) {
		presence.setLocation(location);
	}
	
	public void setConnectedInfo(ConnectedInfo connectedInfo) {
		presence.setConnectedInfo(connectedInfo);
	}
	
	public void setProfileData(ProfileData profileData) {
		presence.setProfileData(profileData);
	}
	
	public Date getUntil() {
		return presence.getUntil();
	}
	
	public void setUntil(String date) throws ParseException {
		presence.setUntil(date);
	}
	
	public Presence getPresence() {
		return presence;
	}

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the query start tag so the children written below go inside it.
        xml.rightAngleBracket();
        
        String show      = presence.getShow();
        String status    = presence.getStatus();
        PresenceLocation location  = presence.getLocation();
        String formattedUntilDate = presence.getFormattedUntilDateUTC();
        
        
        // Null and empty strings are both left out: for show "away" and status "" only
        // <show>away</show> is written inside the query.
        if (show != null && show.length() > 0) {
        	xml.append("<show>").escape(show).append("</show>");
        }
        
        if (status != null && status.length() > 0) {
        	xml.append("<status>").escape(status).append("</status>");
        }
        
        // The extra wrapper is written only when there is a location or an until date, so an empty
        // extra element never appears.
        if (location != null || formattedUntilDate != null) {
	        xml.append("<extra>");
		        if (location != null) {
			        xml.append("<location>");
			        // When a location exists, lat and lng are always written, while address is
			        // optional and escaped.
			        xml.append("<lat>").append(location.getLat()).append("</lat>");
			        xml.append("<lng>").append(location.getLng()).append("</lng>");
			        if (location.getAddress() != null) {
			        	xml.append("<address>").escape(location.getAddress()).append("</address>");
			        }
			        xml.append("</location>");
		        }
		        if (formattedUntilDate != null) {
		        	xml.append("<until>").append(formattedUntilDate).append("</until>");
		        }
	        xml.append("</extra>");
        }
        return xml;
    }
}

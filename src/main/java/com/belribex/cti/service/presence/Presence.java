/*
 * Base presence holding the XMPP type, a show string (away, dnd or mur), a device show and a
 * status text, on top of the location, until and profile fields in PresenceExtra. The is checks
 * and getDescriptionResId read these strings; subclasses fill them in or override the description.
 */
package com.belribex.cti.service.presence;

import com.belribex.R;

import org.jivesoftware.smack.packet.Presence.Type;

public class Presence extends PresenceExtra {
    protected Type type;
    protected String show;
    /**
     * Hides the deviceShow in PresenceExtra; the overridden getter and setter below make the
     * accessors of both classes use this field for Presence objects.
     */
    protected String deviceShow;
    protected String status;

    //---------------------------------------------------------------------------------------|| CONSTRUCTORS

    public Presence() {
    }

    //---------------------------------------------------------------------------------------|| PUBLIC

    public boolean isAway() {
        return show != null && show.equals("away");
    }

    public boolean isDND() {
        return show != null && show.equals("dnd");
    }

    public boolean isMur() {
        return show != null && show.equals("mur");
    }

    public boolean isRegistered() {
        return deviceShow != null && deviceShow.equals("registered");
    }

    public Type getType() {
        return type;
    }

    public void setType(final Type type) {
        this.type = type;
    }

    public String getShow() {
        return show;
    }

    public void setShow(final String show) {
        this.show = show;
    }

    @Override
    public String getDeviceShow() {
        return deviceShow;
    }

    @Override
    public void setDeviceShow(final String deviceShow) {
        this.deviceShow = deviceShow;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    /**
     * Only away and dnd get their own text; mur, null and any other show read as online, so show
     * mur returns presence_online.
     */
    public int getDescriptionResId() {
        if (show != null) {
            if (show.equals("away")) {
                return R.string.presence_away;
            }
            if (show.equals("dnd")) {
                return R.string.presence_dnd;
            }
        }
        return R.string.presence_online;
    }

    @Override
    public String toString() {
        // Lists location, connectedInfo and until from PresenceExtra but leaves out profileData.
        return "Presence{" +
                "type ='" + type +
                "', show='" + show +
                "', deviceShow='" + deviceShow +
                "', status='" + status +
                "', location='" + location +
                "', connectedInfo='" + connectedInfo +
                "', until=" + until +
                '}';
    }

}

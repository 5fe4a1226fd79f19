/*
 * Turns a Smack presence packet into a colleague presence, or stands for a bare integer state with
 * no packet. The packet constructor copies type and status, maps the XMPP mode to a show string,
 * and reads the extra fields from the urn:belribex:presence extension. isAvailable lets a known
 * state override the packet. getStatusText joins the availability text, the until date and the
 * display status into one line. equals compares toString texts, so changing toString changes
 * equality.
 */
package com.belribex.cti.service.presence;

import android.content.Context;

import com.belribex.R;
import com.belribex.cti.service.xmpp.presence.PresenceExtraExtension;
import com.belribex.cti.util.PresenceExtKt;

import org.jivesoftware.smack.packet.ExtensionElement;

public class ColleaguePresence extends Presence {
    /**
     * Read only by the isAvailable fallback and by toString; it is null when the instance is built
     * from a state.
     */
    private org.jivesoftware.smack.packet.Presence packet;

    /**
     * The value -1 means no state; the packet constructor leaves it there, so isAvailable defers
     * to the packet.
     */
    public int state = -1;

    //---------------------------------------------------------------------------------------|| CONSTRUCTORS

    public ColleaguePresence(org.jivesoftware.smack.packet.Presence presence) {
        this.packet = presence;
        this.type = presence.getType();
        this.status = presence.getStatus();

        setShowField(presence);
        // deviceShow comes from the extension.
        setExtraFields(presence);
    }

    public ColleaguePresence(int state) {
        this.state = state;
    }

    //---------------------------------------------------------------------------------------|| PUBLIC

    public static final int STATE_TERMINATED = 0;
    /**
     * Confirmed and other both count as available and terminated does not; only a value outside
     * these three makes isAvailable consult the packet.
     */
    public static final int STATE_CONFIRMED = 1;
    public static final int STATE_OTHER = 2;

    //---------------------------------------------------------------------------------------|| PRIVATE

    private void setShowField(final org.jivesoftware.smack.packet.Presence presence) {
        // Only away, dnd and mur are mapped; any other mode leaves show null, which reads as
        // online. Stock Smack has no "mur" mode, so the server sends mur as the standard xa.
        if (presence.getMode() == org.jivesoftware.smack.packet.Presence.Mode.away) this.show = "away";
        else if (presence.getMode() == org.jivesoftware.smack.packet.Presence.Mode.dnd) this.show = "dnd";
        else if (presence.getMode() == org.jivesoftware.smack.packet.Presence.Mode.xa) this.show = "mur";
    }

    /**
     * If the element is missing or was parsed into another class, every extra field stays null.
     */
    private void setExtraFields(final org.jivesoftware.smack.packet.Presence presence) {
        ExtensionElement extension = presence.getExtension("urn:belribex:presence");
        if (extension instanceof PresenceExtraExtension) {
            PresenceExtraExtension ext = (PresenceExtraExtension) extension;
            this.deviceShow = ext.getDeviceShow();
            this.location = ext.getLocation();
            this.until = ext.getUntil();
            this.connectedInfo = ext.getConnectedInfo();
            this.profileData = ext.getProfileData();
        }
    }

    public boolean isAvailable() {
        if (state == STATE_CONFIRMED) return true;
        else if (state == STATE_TERMINATED) return false;
        else if (state == STATE_OTHER) return true;

        return packet.isAvailable();
    }

    /**
     * True only when the phone side reports registered while the XMPP type is unavailable or
     * error. For example, registered with type available gives false.
     */
    public boolean isAudioOnly() {
        return deviceShow != null && "registered".contentEquals(deviceShow)
                && (type == org.jivesoftware.smack.packet.Presence.Type.unavailable
                || type == org.jivesoftware.smack.packet.Presence.Type.error);
    }

    /**
     * The toString text covers the Presence fields and the packet type but not state or
     * profileData, so instances differing only in those compare equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (other == this)
            return true;
        if (!(other instanceof ColleaguePresence))
            return false;
        if (this.toString().equals(other.toString()))
            return true;
        return false;
    }

    public String getStatusText(Context context) {
        String statusText = PresenceExtKt.getDisplayStatus(this);
        String availabilityText;
        String until = getFormattedUntilDate();
        int dndInt, availInt;

        // Away is tested before DND, so mur and a null show fall through to the plain online or
        // offline pair.
        if (isAway()) {
            dndInt = R.string.presence_offline_away;
            availInt = R.string.presence_away;
        } else if (isDND()) {
            dndInt = R.string.presence_offline_dnd;
            availInt = R.string.presence_dnd;
        } else {
            dndInt = R.string.presence_offline;
            availInt = R.string.presence_online;
        }

        // An unavailable colleague gets the offline variant of the same show; for example, away
        // and unavailable gives presence_offline_away.
        availabilityText = context.getString(isAvailable() ? availInt : dndInt);

        // The until text becomes the localized label followed by the UTC ISO string from
        // getFormattedUntilDate.
        if (until != null) until = context.getString(R.string.until) + " " + until;

        // With status Lunch and an until date, the result is the availability text, a dash, the
        // until label and date, then Lunch.
        if (statusText != null && until != null) { // all
            return availabilityText + " - " + until + " " + statusText;
        } else if (statusText != null) { // only status text
            return availabilityText + " - " + statusText;
        } else if (until != null) { // only until date
            return availabilityText + " - " + until;
        } else { // just availability
            return availabilityText;
        }
    }

    /**
     * Both the long and the short device show spellings count, and a null device show counts as
     * neither.
     */
    public boolean isRinging() {
        if (getDeviceShow() == null) return false;
        return (getDeviceShow().equals("ringing") || getDeviceShow().equals("rt"));
    }

    public boolean isTalking() {
        if (getDeviceShow() == null) return false;
        return (getDeviceShow().equals("talking") || getDeviceShow().equals("tr"));
    }

    @Override
    public String toString() {
        // When the instance was built from a state, the literal text null is appended, and equals
        // compares this text.
        return super.toString() + (packet != null ? packet.getType() : null);
    }

}

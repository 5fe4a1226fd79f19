/*
 * Holds the extra presence data: device show, location, an until date, connection info and profile
 * data. setUntil(String) tries three parsers in turn. The getters render until as a UTC ISO
 * string, a day-first local string or the device's localized date and time. Each formatting getter
 * returns null when no until date is set.
 */
package com.belribex.cti.service.presence;

import android.text.format.DateFormat;

import com.belribex.cti.service.xmpp.presence.ConnectedInfo;
import com.belribex.cti.service.xmpp.presence.PresenceLocation;
import com.belribex.cti.service.xmpp.presence.ProfileData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jxmpp.util.XmppDateTime;
import org.linphone.LinphoneManager;

public class PresenceExtra implements Cloneable {
    /**
     * Both formats use the default time zone; UNTIL_FORMAT is day-first, and UNTIL_FORMAT_ISO is the
     * ISO-like form without T and Z.
     */
    public static final SimpleDateFormat UNTIL_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static final SimpleDateFormat UNTIL_FORMAT_ISO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Presence redeclares this field and overrides the getter, setter and toString, so for
     * Presence objects the accessors reach that field instead.
     */
    protected String deviceShow;

    protected PresenceLocation location;
    protected Date until;
    protected ConnectedInfo connectedInfo;
    protected ProfileData profileData;

    public PresenceLocation getLocation() {
        return location;
    }

    public void setLocation(final PresenceLocation location) {
        this.location = location;
    }

    public ConnectedInfo getConnectedInfo() {
        return connectedInfo;
    }

    public void setConnectedInfo(final ConnectedInfo connectedInfo) {
        this.connectedInfo = connectedInfo;
    }

    public ProfileData getProfileData() {
        return profileData;
    }

    public void setProfileData(final ProfileData profileData) {
        this.profileData = profileData;
    }

    public Date getUntil() {
        return until;
    }

    public String getFormattedUntilDate() {
        // The pattern yyyy-MM-dd HH:mm:ss becomes yyyy-MM-ddTHH:mm:ssZ, formatted as UTC wall time.
        return getFormattedUntilDateUTC();
    }

    public String getFormattedUntilDateDayFirst() {
        if (until != null) {
            Date d = new Date();
            d.setTime(until.getTime());
            // UNTIL_FORMAT already applies the default time zone, so no offset is added here.
            return UNTIL_FORMAT.format(d);
        }
        return null;
    }

    public String getFormattedUntilDateUTC() {
        if (until != null) {
            TimeZone timeZone = TimeZone.getDefault();
            // This is the offset of the default zone at the until instant, DST included. For
            // example, at UTC+1 without DST a local 14:30 is shifted to 13:30, and the
            // default-zone formatter prints it as T13:30:00Z.
            long millis = timeZone.getRawOffset() + (timeZone.inDaylightTime(until) ? timeZone.getDSTSavings() : 0);
            Date d = new Date(until.getTime() - millis);
            return UNTIL_FORMAT_ISO.format(d).replace(' ', 'T') + "Z";
        }
        return null;
    }

    public String getFormattedUntilDateLocalized() {
        if (until != null) {
            try {
                // Date and time patterns follow the device locale and its 12 or 24 hour setting,
                // taken from LinphoneManager's context.
                return DateFormat.getDateFormat(LinphoneManager.getContext()).format(until)
                        + " "
                        + DateFormat.getTimeFormat(LinphoneManager.getContext()).format(until);
            } catch (Exception e) {
                // Any failure is only printed, and the caller then gets null.
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setUntil(final Date until) {
        this.until = until;
    }

    /**
     * Tries the XMPP date-time format first, then day-first dd/MM/yyyy HH:mm, then the ISO form
     * with T and Z stripped. For a non-null string that fails all three, until keeps its previous
     * value and the ParseException is swallowed.
     */
    public void setUntil(final String untilString) throws ParseException {
        try {
            this.until = XmppDateTime.parseDate(untilString);
        } catch (Exception e) {
            try {
                // Reached after any exception from the first parser, not only a parse error.
                this.until = UNTIL_FORMAT.parse(untilString);
            } catch (ParseException ex) {
                try {
                    // Every T and Z is dropped, and the rest is read in the default zone, not as
                    // UTC.
                    String dateStr = untilString.replace("T", " ").replace("Z", "");
                    this.until = UNTIL_FORMAT_ISO.parse(dateStr);
                } catch (ParseException ignored) {
                }
            }
        }
    }

    public String getDeviceShow() {
        return deviceShow;
    }

    public void setDeviceShow(String deviceShow) {
        this.deviceShow = deviceShow;
    }

    //---------------------------------------------------------------------------------------|| OVERRIDDEN

    @Override
    public String toString() {
        return "PresenceExtra{" +
                "deviceShow='" + deviceShow + '\'' +
                ", location=" + location +
                ", until=" + until +
                ", connectedInfo=" + connectedInfo +
                '}';
    }
}

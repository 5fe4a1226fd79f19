/*
 * Mutable value object for one set of call feature settings. It holds whether the set is active,
 * three call-forward rules (busy, unavailable, forced) each stored as an enabled flag plus a
 * target string, ringtone and mobility-timeout settings, missed-call notification flags, call
 * waiting and a reject flag. It has no logic beyond getters, setters and toString. UserDetails
 * keeps five instances of it (general, internal, external, whitelist, blacklist) and copies four
 * of them into settings.
 */
package com.belribex;

/**
 * Internal storage for user features
 */

public class UserFeatures {

    // call forwards
    private boolean activated = false;
    /**
     * Each forward rule is a flag plus its target, set independently: changing the flag leaves the
     * target as it was, and the reverse.
     */
    private boolean busyCallForwardEnabled = false;
    private String busyCallForwardValue;
    private boolean unavailableCallForwardEnabled = false;
    private String unavailableCallForwardValue;
    private boolean forceCallForwardEnabled = false;
    private String forceCallForwardValue;

    // special features
    private boolean ringtoneEnabled = false;
    /**
     * transferToSettings does not write the ringtone, mobility confirmation or missed-call
     * notification fields.
     */
    private String ringtoneValue;
    private boolean mobilityTimeoutEnabled = false;
    /**
     * Kept as text, not a number; UserDetails passes it through String.valueOf when saving, so
     * null becomes the text "null".
     */
    private String mobilityTimeoutValue;
    private boolean mobilityConfirmationEnabled = false;
    private boolean notifyMissedCallsViaEmail = false;
    private boolean notifyMissedCallsViaSMS = false;
    /**
     * Only default that starts true: a new set has call waiting on while every other flag starts
     * off.
     */
    private boolean callWaiting = true;

    /**
     * Written to settings by UserDetails under the REJECTCheckBox keys, alongside the forward
     * flags.
     */
    private boolean REJECTEnabled = false;

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
    public boolean isActivated() {
        return activated;
    }

    public void setCallWaiting(boolean enabled) {
        this.callWaiting = enabled;
    }

    public boolean getCallWaiting() {
        return callWaiting;
    }

    /**
     * None of the accessors below validates or normalizes its input, so null targets are stored as
     * given.
     */
    public boolean isBusyCallForwardEnabled() {
        return busyCallForwardEnabled;
    }

    public void setBusyCallForwardEnabled(boolean enabled) {
        this.busyCallForwardEnabled = enabled;
    }

    public String getBusyCallForwardValue() {
        return busyCallForwardValue;
    }

    public void setBusyCallForwardValue(String to) {
        this.busyCallForwardValue = to;
    }

    public boolean isUnavailableCallForwardEnabled() {
        return unavailableCallForwardEnabled;
    }

    public void setUnavailableCallForwardEnabled(boolean enabled) {
        this.unavailableCallForwardEnabled = enabled;
    }

    public String getUnavailableCallForwardValue() {
        return unavailableCallForwardValue;
    }

    public void setUnavailableCallForwardValue(String to) {
        this.unavailableCallForwardValue = to;
    }

    public boolean isForceCallForwardEnabled() {
        return forceCallForwardEnabled;
    }

    public void setForceCallForwardEnabled(boolean enabled) {
        this.forceCallForwardEnabled = enabled;
    }

    public String getForceCallForwardValue() {
        return forceCallForwardValue;
    }

    public void setForceCallForwardValue(String to) {
        this.forceCallForwardValue = to;
    }

    public boolean isRingtoneEnabled() {
        return ringtoneEnabled;
    }

    public void setRingtoneEnabled(boolean ringtoneEnabled) {
        this.ringtoneEnabled = ringtoneEnabled;
    }

    public String getRingtoneValue() {
        return ringtoneValue;
    }

    public void setRingtoneValue(String ringtoneValue) {
        this.ringtoneValue = ringtoneValue;
    }

    public boolean isMobilityTimeoutEnabled() {
        return mobilityTimeoutEnabled;
    }

    public void setMobilityTimeoutEnabled(boolean mobilityTimeoutEnabled) {
        this.mobilityTimeoutEnabled = mobilityTimeoutEnabled;
    }

    public String getMobilityTimeoutValue() {
        return mobilityTimeoutValue;
    }

    public void setMobilityTimeoutValue(String mobilityTimeoutValue) {
        this.mobilityTimeoutValue = mobilityTimeoutValue;
    }

    public boolean isMobilityConfirmationEnabled() {
        return mobilityConfirmationEnabled;
    }

    public void setMobilityConfirmationEnabled(boolean mobilityConfirmationEnabled) {
        this.mobilityConfirmationEnabled = mobilityConfirmationEnabled;
    }

    public boolean isNotifyMissedCallsViaEmail() {
        return notifyMissedCallsViaEmail;
    }

    public void setNotifyMissedCallsViaEmail(boolean notifyMissedCallsViaEmail) {
        this.notifyMissedCallsViaEmail = notifyMissedCallsViaEmail;
    }

    public boolean isNotifyMissedCallsViaSMS() {
        return notifyMissedCallsViaSMS;
    }

    public void setNotifyMissedCallsViaSMS(boolean notifyMissedCallsViaSMS) {
        this.notifyMissedCallsViaSMS = notifyMissedCallsViaSMS;
    }

    public void setREJECTEnabled(boolean REJECTEnabled) {
        this.REJECTEnabled = REJECTEnabled;
    }

    public boolean isREJECTEnabled() {
        return REJECTEnabled;
    }

    /**
     * Covers every field except activated and callWaiting, so two sets that differ only in those
     * print the same. String targets appear in single quotes, but mobilityTimeoutValue is printed
     * without them.
     */
    @Override
    public String toString() {
        return "UserFeatures{" +
                "busyCallForwardEnabled=" + busyCallForwardEnabled +
                ", busyCallForwardValue='" + busyCallForwardValue + '\'' +
                ", unavailableCallForwardEnabled=" + unavailableCallForwardEnabled +
                ", unavailableCallForwardValue='" + unavailableCallForwardValue + '\'' +
                ", forceCallForwardEnabled=" + forceCallForwardEnabled +
                ", forceCallForwardValue='" + forceCallForwardValue + '\'' +
                ", ringtoneEnabled=" + ringtoneEnabled +
                ", ringtoneValue='" + ringtoneValue + '\'' +
                ", mobilityTimeoutEnabled=" + mobilityTimeoutEnabled +
                ", mobilityTimeoutValue=" + mobilityTimeoutValue +
                ", mobilityConfirmationEnabled=" + mobilityConfirmationEnabled +
                ", notifyMissedCallsViaEmail=" + notifyMissedCallsViaEmail +
                ", notifyMissedCallsViaSMS=" + notifyMissedCallsViaSMS +
                ", REJECTEnabled=" + REJECTEnabled +
                '}';
    }
}

/*
 * Holds one signed-in user's PBX account profile in memory, mostly through plain getters and
 * setters. The profile covers identity and passwords, server address lists, several call feature
 * sets, contact-center settings and a few flags. Some getters fill themselves lazily:
 * getContactCenter reads a JSON copy from the app's private settings file, while getPbxEnv and the
 * JID helpers read LinphonePreferences. transferToSettings writes the feature sets, contact
 * center, email and mobile into that same settings file, under the keys the lazy read expects, so
 * it is the step that lets a later instance recover the contact center. The last-request time is
 * static and so is shared by all instances.
 */
package com.belribex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belribex.cti.data.config.Acl;
import com.belribex.cti.data.config.PbxEnv;
import com.belribex.network.legacy.PersonalSettingsHelpers;
import com.belribex.network.models.PbxPersonalSettingsResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.linphone.LinphonePreferences;

/**
 * Storage of User Details
 */

public class UserDetails {
    /**
     * Shared by every instance and starts at 0; setLastRequest only ever raises it, so it holds
     * the largest time passed in so far.
     */
    private static long lastRequestTime = 0;

    /**
     * DSCP values for SIP and RTP, kept as text and null until set.
     */
    private String sipDscp = null;
    private String rtpDscp = null;
    private String groupDn;
    private String name;
    private String extension;
    private String uid;
    /**
     * Five feature sets. transferToSettings requires internal and external, and writes whitelist
     * and blacklist only when both are present.
     */
    private UserFeatures features, featuresInternal, featuresExternal, featuresWhitelist, featuresBlacklist;
    private String version;
    private  Acl acl;
    private String password;
    private String passwordPBX;
    private String licenseType;
    private String mobile;
    private String email;
    private String lang;
    private String popup;
    private String faxNumber;
    private String officePhone;
    private String pbxDn;
    private String role;
    private String department;
    private String externalLinePrefix;
    /**
     * Package-visible server and failover lists; the setters store the caller's list reference as
     * given, so later changes to that list show through here.
     */
    List<String> IPs, PORTs, failoversIPs, failoversPORTs;
    private boolean isPlayCWTone;
    private boolean isSaveChatHistory = false;
    private String xmppPassword = null;
    /**
     * Together with sharedVoiceMailExt, decides which extension getSubscribeVoiceMail returns.
     */
    private boolean sharedVoiceMailEnabled = false;
    private String sharedVoiceMailExt = null;
    private PbxEnv pbxEnv;
    /**
     * Null until set, or until getContactCenter decodes it from settings.
     */
    private PbxPersonalSettingsResult.ContactCenter contactCenter;

    /**
     * Keeps the maximum: with 100 stored, a call with 90 is ignored and a call with 120 stores
     * 120.
     */
    public static void setLastRequest(long time){
        if(lastRequestTime < time)
            lastRequestTime = time;
    }
    public static long getLastRequestTime(){
        return lastRequestTime;
    }

    public UserDetails() {

    }

    public void setSharedVoiceMail(boolean enable, String ext) {
        this.sharedVoiceMailEnabled = enable;
        this.sharedVoiceMailExt = ext;
    }

    /**
     * Falls back to the user's own extension unless sharing is on and a non-empty shared extension
     * exists. With extension 101 and shared 500: sharing on gives 500, sharing on with an empty
     * shared value gives 101, and sharing off gives 101 even though 500 is set.
     */
    public String getSubscribeVoiceMail() {
        if (!sharedVoiceMailEnabled) {
            return extension;
        } else {
            if (sharedVoiceMailExt == null || sharedVoiceMailExt.isEmpty()) {
                return extension;
            }
            return sharedVoiceMailExt;
        }
    }

    public String getSipDscp() {
        return sipDscp;
    }

    public void setSipDscp(String sipDscp) {
        this.sipDscp = sipDscp;
    }

    public String getRtpDscp() {
        return rtpDscp;
    }

    public void setRtpDscp(String rtpDscp) {
        this.rtpDscp = rtpDscp;
    }

    public void setContactCenter(PbxPersonalSettingsResult.ContactCenter contactCenter) {
        this.contactCenter = contactCenter;
    }

    /**
     * Loads lazily, only when nothing is cached and a context is given, by decoding the JSON
     * string stored under contactCenter in the private settings file. Any exception is printed and
     * swallowed, leaving null. A missing key also leaves null, so the file is read again on the
     * next call; once a value is decoded, later calls skip the file.
     */
    public PbxPersonalSettingsResult.ContactCenter getContactCenter(Context context) {
        if (contactCenter == null && context != null) {
            try {
                SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
                String json = preferences.getString("contactCenter", null);
                if (json != null) {
                    contactCenter = PersonalSettingsHelpers.decodeContactCenterFromJson(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return contactCenter;
    }

    /**
     * True whenever a contact center exists, enabled or not; isContactCenterEnable also requires
     * the enable flag.
     */
    public boolean isContactCenterAvailable(Context context) {
        PbxPersonalSettingsResult.ContactCenter contactCenter = getContactCenter(context);
        return contactCenter != null;
    }

    public boolean isContactCenterEnable(Context context) {
        PbxPersonalSettingsResult.ContactCenter contactCenter = getContactCenter(context);
        return contactCenter != null && contactCenter.getEnable();
    }

    /**
     * Same pattern as isContactCenterEnable but tests the status-sync flag; an absent contact
     * center yields false.
     */
    public boolean isContactCenterStatusSync(Context context) {
        PbxPersonalSettingsResult.ContactCenter contactCenter = getContactCenter(context);
        return contactCenter != null && contactCenter.getStatusSync();
    }

    /**
     * Copies each server call group into a flat holder and sorts the copies by id read as an
     * integer, so ids 10, 2, 7 come out as 2, 7, 10. With no contact center available, it returns
     * an empty list, never null.
     */
    public List<ContactCenterCallGroups> getContactCenterCallGroups(Context context) {
        PbxPersonalSettingsResult.ContactCenter contactCenter = getContactCenter(context);
        List<ContactCenterCallGroups> callGroups = new ArrayList<>();
        if (contactCenter != null) {
            for (PbxPersonalSettingsResult.ContactCenter.CallGroup callGroup : contactCenter.getCallGroups()) {
                ContactCenterCallGroups destCallGroup = new ContactCenterCallGroups();
                destCallGroup.id = callGroup.getId();

                destCallGroup.isActive = callGroup.isActive();
                destCallGroup.isStatic = callGroup.isStatic();

                destCallGroup.title = callGroup.getTitle();
                callGroups.add(destCallGroup);
            }
        }
        // If either id fails to parse as an integer, the pair compares as equal; Collections.sort
        // is stable, so such entries keep their copy order relative to each other.
        Collections.sort(callGroups, (o1, o2) -> {
            int result = 0;
            try {
                Integer i1 = Integer.valueOf(o1.id);
                Integer i2 = Integer.valueOf(o2.id);
                result = i1.compareTo(i2);
            } catch (Exception e) {

            }
            return result;
        });
        return callGroups;
    }

    /**
     * Linear search by exact string id over a list such as the one getContactCenterCallGroups
     * returns. Gives null when nothing matches, and the first match when ids repeat.
     */
    public ContactCenterCallGroups getContactCenterCallGroupId(List<ContactCenterCallGroups> callGroups, String id) {
        for (ContactCenterCallGroups callGroup : callGroups) {
            if (callGroup.id.equals(id))
                return callGroup;
        }

        return null;
    }

    /**
     * Plain mutable holder filled by getContactCenterCallGroups; the id stays a string so it can
     * be matched as text and parsed only for sorting.
     */
    public static class ContactCenterCallGroups {
        public String title;
        public String id;
        public boolean isStatic = false;
        public boolean isActive = false;
    }

    public List<String> getFailoversIPs() {
        return failoversIPs;
    }
    /**
     * Logs the new list under the LP_CONNECT tag before storing it, as setFailoversIPs does.
     */
    public void setFailoversPORTs(List<String> failoversPORTs) {
        Log.i("LP_CONNECT", "setFailoversPORTs("+failoversPORTs+")");
        this.failoversPORTs = failoversPORTs;
    }

    public List<String> getFailoversPORTs() {
        return failoversPORTs;
    }

    public void setFailoversIPs(List<String> failoversIPs) {
        Log.i("LP_CONNECT", "setFailoversIPs("+failoversIPs+")");
        this.failoversIPs = failoversIPs;
    }

    /**
     * The JID is kept in LinphonePreferences rather than in a field, so every instance sees the
     * same value; any exception from that store is dropped silently.
     */
    public void setJid(String jid) {
        try {
            LinphonePreferences.instance().setJidUser(jid);
        } catch (Exception ignored) {}
    }

    /**
     * Builds a full JID by borrowing the domain of the stored JID: ext 205 with stored 100@host
     * gives 205@host. An ext that already contains @ is returned unchanged. The result is null
     * when ext or the stored JID is null, or when the stored JID does not split into exactly two
     * parts at @.
     */
    public static String getJidFromExtension(String ext) {
        if (ext == null)
            return null;

        if (ext.contains("@"))
            return ext;

        String jidTmp = getJid();
        if (jidTmp == null)
            return null;

        String[] requiredIdParts = jidTmp.split("@");
        if (requiredIdParts.length != 2)
            return null;

        return ext + "@" + requiredIdParts[1];
    }

    /**
     * Static read of the same store that setJid writes.
     */
    public static String getJid() {
        return LinphonePreferences.instance().getJidUser();
    }

    public void setSaveChatHistory(boolean val) {
        isSaveChatHistory = val;
    }

    public boolean isSaveChatHistory() {
        return isSaveChatHistory;
    }

    public String getXmppPassword() {
        return xmppPassword;
    }

    public void setXmppPassword(String password) {
        this.xmppPassword = password;
    }

    public void setPORTs(List<String> PORTs) {
        this.PORTs = PORTs;
    }

    public List<String> getPORTs() {
        return PORTs;
    }

    public void setIPs(List<String> IPs) {
        this.IPs = IPs;
    }

    public List<String> getIPs() {
        return IPs;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getExternalLinePrefix() {
        return externalLinePrefix;
    }

    public void setExternalLinePrefix(String prefix) {
        this.externalLinePrefix = prefix;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordPBX() {
        return passwordPBX;
    }

    public void setPasswordPBX(String password) {
        this.passwordPBX = password;
    }


    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getPopup() {
        return popup;
    }

    public void setPopup(String popup) {
        this.popup = popup;
    }

    public String getGroupDn() {
        return groupDn;
    }

    public void setGroupDn(String groupDn) {
        this.groupDn = groupDn;
    }

    public UserFeatures getInternalFeatures() {
        return featuresInternal;
    }

    public void setInternalFeatures(UserFeatures featuresInternal) {
        this.featuresInternal = featuresInternal;
    }

    public UserFeatures getExternalFeatures() {
        return featuresExternal;
    }

    public void setExternalFeatures(UserFeatures featuresExternal) {
        this.featuresExternal = featuresExternal;
    }

    public UserFeatures getWhitelistFeatures() {
        return featuresWhitelist;
    }

    public void setWhitelistFeatures(UserFeatures featuresWhitelist) {
        this.featuresWhitelist = featuresWhitelist;
    }

    public UserFeatures getBlacklistFeatures() {
        return featuresBlacklist;
    }

    public void setBlacklistFeatures(UserFeatures featuresBlacklist) {
        this.featuresBlacklist = featuresBlacklist;
    }

    public UserFeatures getFeatures() {
        return features;
    }

    public void setFeatures(UserFeatures features) {
        this.features = features;
    }

    public Acl getAcl() {
        return acl;
    }

    public void setAcl(Acl acl) {
        this.acl = acl;
    }

    public void setPlayCWTone(boolean isNeed) {
        isPlayCWTone = isNeed;
    }

    public boolean isPlayCWTone() {
        return isPlayCWTone;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setFax(String fax) {
        this.faxNumber = fax;
    }

    public void setPbxDn(String dn) {
        this.pbxDn = dn;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getRole() {
        return role;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public String getPbxDn() {
        return pbxDn;
    }

    public String getDepartment() {
        return department;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setOfficePhone(String phone) {
        this.officePhone = phone;
    }

    public String getOfficePhone() {
        return officePhone;
    }

    public void setPbxEnv(PbxEnv pbxEnv) {
        this.pbxEnv = pbxEnv;
    }

    /**
     * Falls back first to the environment in LinphonePreferences, then to a fresh default PbxEnv,
     * and caches whichever it gets, so it never returns null; a later setPbxEnv replaces the
     * cached value.
     */
    public PbxEnv getPbxEnv() {
        if (this.pbxEnv == null) {
            PbxEnv pbxEnv = LinphonePreferences.instance().getPbxEnv();
            if (pbxEnv == null) {
                pbxEnv = new PbxEnv();
            }
            this.pbxEnv = pbxEnv;
        }
        return this.pbxEnv;
    }

    /**
     * Drops all settings from User Details to Settings
     */
    public void transferToSettings(Context context){
        // Same settings file that getContactCenter reads from.
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE).edit();

        // featuresInternal and featuresExternal must be set before this call, as both are read
        // without a null check.
        editor.putBoolean("bfCheckBox", featuresInternal.isBusyCallForwardEnabled());
        editor.putBoolean("ufCheckBox", featuresInternal.isUnavailableCallForwardEnabled());
        editor.putBoolean("ffCheckBox", featuresInternal.isForceCallForwardEnabled());
        editor.putBoolean("mtCheckBox", featuresInternal.isMobilityTimeoutEnabled());
        editor.putBoolean("cwCheckBox", featuresInternal.getCallWaiting());
        editor.putBoolean("REJECTCheckBox", featuresInternal.isREJECTEnabled());

        editor.putString("bfEditText", featuresInternal.getBusyCallForwardValue());
        editor.putString("ufEditText", featuresInternal.getUnavailableCallForwardValue());
        editor.putString("ffEditText", featuresInternal.getForceCallForwardValue());
        // String.valueOf turns a null timeout into the text "null" rather than leaving the key
        // out.
        editor.putString("mtEditText", String.valueOf(featuresInternal.getMobilityTimeoutValue()));

        editor.putBoolean("eEnaCheckBox", featuresExternal.isActivated());
        editor.putBoolean("ebfCheckBox", featuresExternal.isBusyCallForwardEnabled());
        editor.putBoolean("eufCheckBox", featuresExternal.isUnavailableCallForwardEnabled());
        editor.putBoolean("effCheckBox", featuresExternal.isForceCallForwardEnabled());
        editor.putBoolean("emtCheckBox", featuresExternal.isMobilityTimeoutEnabled());
        editor.putBoolean("ecwCheckBox", featuresExternal.getCallWaiting());

        editor.putBoolean("eREJECTCheckBox", featuresExternal.isREJECTEnabled());

        editor.putString("ebfEditText", featuresExternal.getBusyCallForwardValue());
        editor.putString("eufEditText", featuresExternal.getUnavailableCallForwardValue());
        editor.putString("effEditText", featuresExternal.getForceCallForwardValue());
        editor.putString("emtEditText", String.valueOf(featuresExternal.getMobilityTimeoutValue()));

        // Whitelist and blacklist are written only as a pair; if either is missing, neither is
        // written and their earlier keys keep their old values.
        if (featuresWhitelist != null && featuresBlacklist != null) {
            editor.putBoolean("wEnaCheckBox", featuresWhitelist.isActivated());
            editor.putBoolean("wbfCheckBox", featuresWhitelist.isBusyCallForwardEnabled());
            editor.putBoolean("wufCheckBox", featuresWhitelist.isUnavailableCallForwardEnabled());
            editor.putBoolean("wffCheckBox", featuresWhitelist.isForceCallForwardEnabled());
            editor.putBoolean("wmtCheckBox", featuresWhitelist.isMobilityTimeoutEnabled());
            editor.putBoolean("wcwCheckBox", featuresWhitelist.getCallWaiting());

            editor.putBoolean("wREJECTCheckBox", featuresWhitelist.isREJECTEnabled());

            editor.putString("wbfEditText", featuresWhitelist.getBusyCallForwardValue());
            editor.putString("wufEditText", featuresWhitelist.getUnavailableCallForwardValue());
            editor.putString("wffEditText", featuresWhitelist.getForceCallForwardValue());
            editor.putString("wmtEditText", String.valueOf(featuresWhitelist.getMobilityTimeoutValue()));

            editor.putBoolean("bEnaCheckBox", featuresBlacklist.isActivated());
            editor.putBoolean("bbfCheckBox", featuresBlacklist.isBusyCallForwardEnabled());
            editor.putBoolean("bufCheckBox", featuresBlacklist.isUnavailableCallForwardEnabled());
            editor.putBoolean("bffCheckBox", featuresBlacklist.isForceCallForwardEnabled());
            editor.putBoolean("bmtCheckBox", featuresBlacklist.isMobilityTimeoutEnabled());
            editor.putBoolean("bcwCheckBox", featuresBlacklist.getCallWaiting());

            editor.putBoolean("bREJECTCheckBox", featuresBlacklist.isREJECTEnabled());

            editor.putString("bbfEditText", featuresBlacklist.getBusyCallForwardValue());
            editor.putString("bufEditText", featuresBlacklist.getUnavailableCallForwardValue());
            editor.putString("bffEditText", featuresBlacklist.getForceCallForwardValue());
            editor.putString("bmtEditText", String.valueOf(featuresBlacklist.getMobilityTimeoutValue()));
        }

        // Stored as JSON so getContactCenter can decode it in a later instance; a null contact
        // center writes a null value, so that later read finds nothing to decode.
        if (contactCenter != null) {
         editor.putString("contactCenter", PersonalSettingsHelpers.encodeToJson(contactCenter));
        } else {
            editor.putString("contactCenter", null);
        }

        editor.putString("email", email);
        editor.putString("mobile", mobile);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }
}

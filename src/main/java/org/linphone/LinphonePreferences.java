/*
 * Stores the app's settings as a singleton over one private SharedPreferences file whose name
 * comes from a string resource. It also reads session values and the login password from an
 * encrypted preferences store, and reads account data from the SIP engine's Core. Every accessor
 * resolves the Context and the preferences file again on each call, so nothing is cached besides
 * the singleton, the static display-name map and one Gson instance. Lists, maps, sets and token
 * objects are saved as JSON strings or string sets and read back as empty or null when parsing
 * fails. Each set or map update reads the whole value, changes a copy and writes it back with
 * apply(). Per-room chat marker state is kept under keys prefixed "displayed_".
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.core.ContextHelper;
import com.belribex.core.prefs.WxEncryptedSharedPreferences;
import com.belribex.core.prefs.WxEncryptedSharedPreferencesKt;
import com.belribex.cti.App;
import com.belribex.cti.data.AccessRefreshToken;
import com.belribex.cti.data.ResourceToken;
import com.belribex.cti.data.chat.RecentChat;
import com.belribex.cti.data.config.Acl;
import com.belribex.cti.data.config.PbxEnv;
import com.belribex.cti.displayed.ReadWritePreferencesDelegate;
import com.belribex.cti.service.deviceevent.DeviceInfo;
import com.belribex.cti.webrtc.test.WebRtcTestMode;
import com.belribex.data.models.Jid;
import com.belribex.network.http.WxApiJsonKt;
import com.belribex.network.models.PbxConfigResult;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's settings, kept in the "cti2_settings" preferences (R.string.pref_settings_key), the
 * file that the setup screen, the settings screens and the Koin PBX base URL also use. The login
 * password and the PBX session cookies are read from the encrypted preferences where setup and the
 * PBX session store them. The SIP account lives in the engine's Core (proxy configs and auth
 * infos); the account getters read it there.
 */
public class LinphonePreferences implements ReadWritePreferencesDelegate {
    /**
     * Created lazily by instance(). The public constructor can also make other instances, and they
     * behave the same because every value is read from the preferences file on each call.
     */
    private static LinphonePreferences instance;

    /** Display names taken from P-Asserted-Identity headers, by address. */
    public static final Map<String, String> cachePai = new ConcurrentHashMap<>();

    /**
     * One shared Gson instance turns the token objects into JSON and back, in their setters and in
     * fromJson.
     */
    private static final Gson gson = new Gson();

    // Keys shared with other stores of the same values.
    private static final String KEY_CURRENT_HOST = "CURRENT_HOST";
    /**
     * The _ALT keys hold the host and port in use now, which can differ from the primary ones.
     * Setting the primary host or port also overwrites its _ALT copy.
     */
    private static final String KEY_CURRENT_HOST_ALT = "CURRENT_HOST_ALT";
    private static final String KEY_CURRENT_PORT = "CURRENT_PORT";
    private static final String KEY_CURRENT_PORT_ALT = "CURRENT_PORT_ALT";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_DEBUG = "debug_mode";
    private static final String KEY_TRUST_ALL = "trust_all_certificates";

    /**
     * Synchronized on the class so that two threads calling this at the same moment cannot both
     * see null and create two instances.
     */
    public static synchronized LinphonePreferences instance() {
        if (instance == null) instance = new LinphonePreferences();
        return instance;
    }

    public LinphonePreferences() {
    }

    /**
     * Prefers LinphoneManager's context and falls back to the application instance when the
     * manager has none yet.
     */
    private static Context context() {
        Context context = LinphoneManager.getContext();
        return context != null ? context : App.getInstance();
    }

    /**
     * Opens the file again on every call, in MODE_PRIVATE, under the name from
     * R.string.pref_settings_key.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return prefs(context());
    }

    /**
     * Each call returns a new editor. Methods that chain several puts or removes on one editor
     * save them together in a single apply.
     */
    private SharedPreferences.Editor edit() {
        return getSharedPreferences().edit();
    }

    private boolean getBool(String key, boolean def) {
        return getSharedPreferences().getBoolean(key, def);
    }

    private void putBool(String key, boolean value) {
        // apply() changes the in-memory values at once and writes them to disk in the background,
        // so a read right after this sees the new value.
        edit().putBoolean(key, value).apply();
    }

    private int getInt(String key, int def) {
        return getSharedPreferences().getInt(key, def);
    }

    private void putInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    private String getString(String key, String def) {
        return getSharedPreferences().getString(key, def);
    }

    private void putString(String key, String value) {
        edit().putString(key, value).apply();
    }

    /**
     * Returns null when the encrypted store cannot be opened, because the exception is caught and
     * printed. Every caller checks for null and then returns null itself.
     */
    private static WxEncryptedSharedPreferences encrypted() {
        try {
            return ContextHelper.getWxEncryptedSharedPreferences(context());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Set<String> getSet(String key) {
        // Android forbids changing the set that getStringSet returns, so callers get a mutable
        // copy. A missing key yields an empty set.
        return new LinkedHashSet<>(getSharedPreferences().getStringSet(key, Collections.<String>emptySet()));
    }

    private void putSet(String key, Set<String> value) {
        // Saves a new HashSet copy, so later changes to the caller's set do not reach the stored
        // one. Insertion order is not kept once the set is saved.
        edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    private Map<String, String> getMap(String key) {
        Map<String, String> map = new HashMap<>();
        try {
            // The map is saved as one JSON object string, and a missing key parses as "{}". On a
            // parse error the trace is printed and the map keeps only the entries read before the
            // error.
            JSONObject json = new JSONObject(getString(key, "{}"));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, json.getString(k));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    private void putMap(String key, Map<String, String> map) {
        // Writes the whole map as one JSON object string, replacing the stored value. Every map
        // setter below reads with getMap, edits the map and writes it back through this.
        putString(key, new JSONObject(map).toString());
    }

    // ---- static helpers ----

    public static boolean isConnectionServiceOn() {
        // Uses the shared context, which may be the application instance when LinphoneManager has
        // none.
        return isConnectionServiceOn(context());
    }

    /** True while the native-calls setting is on and the app's phone account is enabled. */
    public static boolean isConnectionServiceOn(Context context) {
        // The saved user setting is checked first and is cheap. The TelecomManager account is
        // queried only when the setting is on, and any exception during that query is printed and
        // counts as off.
        if (context == null || !prefs(context).getBoolean("connection_service", false)) return false;
        try {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return false;
            PhoneAccount account = tm.getPhoneAccount(LinphoneManager.getPhoneAccountHandle(context));
            return account != null && account.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** True once a push notification has reached the app. */
    public static boolean isNewPushMessage(Context context) {
        // Defaults to false, so a fresh install counts as having received no push yet.
        return context != null && prefs(context).getBoolean("push_notification_is_worked", false);
    }

    /** Stores whether pushes reach the app; true when this changed the stored value. */
    public static boolean setPushNotificationIsWorked(Context context, boolean worked) {
        // Compares the new value with the old one before writing. For example, stored false and
        // worked true returns true, and a second call with true returns false. The context must
        // not be null here.
        SharedPreferences p = prefs(context);
        boolean changed = p.getBoolean("push_notification_is_worked", false) != worked;
        p.edit().putBoolean("push_notification_is_worked", worked).apply();
        return changed;
    }

    public static String getJidUser(Context context) {
        return prefs(context).getString("jid_user", null);
    }

    public static List<String> getRemovedRecents(Context context) {
        return PbxHelper.getStringArrayPref(context, "removed_recents");
    }

    public static void clearRemovedRecents(Context context) {
        PbxHelper.setStringArrayPref(context, "removed_recents", new ArrayList<String>());
    }

    /** Chat markers need a PBX of version 5 or later. */
    public static boolean isChatMarkersSupport(Context context) {
        // The stored version defaults to "0" when no PBX config has been saved.
        return LinphoneUtils.compareVersionFirmware(instance().getPBXVersion(), "5") >= 0;
    }

    /** True when no account is logged in (setup has not completed, or the user logged out). */
    public static boolean isLoggedOut() {
        // The default is true, so a fresh install with no stored flag, or a missing context,
        // counts as logged out.
        Context context = context();
        return context == null || prefs(context).getBoolean("blockIGUI", true);
    }

    /** Records whether the engine was started in WebRTC mode. */
    public static void setWebRtcEnabledCore(boolean enabled) {
        // Uses a different key from webrtc_enabled. That key holds the user's setting, and this
        // one records how the engine was actually started.
        instance().putBool("webrtc_enabled_core", enabled);
    }

    // ---- PBX connection ----

    public String getCurrentHost() {
        // Returns null until a host is saved.
        return getString(KEY_CURRENT_HOST, null);
    }

    public void setCurrentHost(String host) {
        // Resets the _ALT copy to the same host, so getCurrentHostAlt returns it until
        // setCurrentHostAlt sets another host.
        edit().putString(KEY_CURRENT_HOST, host).putString(KEY_CURRENT_HOST_ALT, host).apply();
    }

    public String getCurrentPort() {
        // Falls back to "443" when no port is saved.
        return getString(KEY_CURRENT_PORT, "443");
    }

    public void setCurrentPort(String port) {
        edit().putString(KEY_CURRENT_PORT, port).putString(KEY_CURRENT_PORT_ALT, port).apply();
    }

    public String getCurrentHostAlt() {
        // Falls back to the primary host when the _ALT key is missing, for example after
        // clearHostsData has removed it.
        return getString(KEY_CURRENT_HOST_ALT, getCurrentHost());
    }

    public void setCurrentHostAlt(String host) {
        putString(KEY_CURRENT_HOST_ALT, host);
    }

    public String getCurrentPortAlt() {
        // Falls back to the primary port, and so to "443" when neither port is saved.
        return getString(KEY_CURRENT_PORT_ALT, getCurrentPort());
    }

    public void setCurrentPortAlt(String port) {
        putString(KEY_CURRENT_PORT_ALT, port);
    }

    public List<String> getMainHosts() {
        // Wraps the parsed list in another ArrayList before returning it.
        return new ArrayList<>(getList("main_hosts"));
    }

    public List<String> getMainPorts() {
        return new ArrayList<>(getList("main_ports"));
    }

    public List<String> getFailoverHosts() {
        return new ArrayList<>(getList("failover_hosts"));
    }

    private List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        try {
            // The list is stored as a JSON array string, and a missing key parses as "[]". On a
            // parse error the list keeps the items read before the error.
            org.json.JSONArray array = new org.json.JSONArray(getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Stores the PBX's own addresses, ports and failover addresses from its config. */
    void setHostsData(List<String> mainHosts, List<String> mainPorts, List<String> failoverHosts) {
        // A null list is stored as an empty JSON array. The three keys are written in one apply,
        // so a reader never sees a mix of old and new lists.
        edit().putString("main_hosts", new org.json.JSONArray(mainHosts != null ? mainHosts : new ArrayList<String>()).toString())
                .putString("main_ports", new org.json.JSONArray(mainPorts != null ? mainPorts : new ArrayList<String>()).toString())
                .putString("failover_hosts", new org.json.JSONArray(failoverHosts != null ? failoverHosts : new ArrayList<String>()).toString())
                .apply();
    }

    public void clearHostsData() {
        // Also removes the _ALT host and port, so their getters fall back to the primary host and
        // port. The primary values themselves are kept.
        edit().remove("main_hosts").remove("main_ports").remove("failover_hosts")
                .remove(KEY_CURRENT_HOST_ALT).remove(KEY_CURRENT_PORT_ALT).apply();
    }

    public boolean isUsePbxLanAddressWhenAvailable() {
        return getBool("use_pbx_lan_address", false);
    }

    public void setUsePbxLanAddressWhenAvailable(boolean value) {
        putBool("use_pbx_lan_address", value);
    }

    public void setTrustAllCertificates(boolean value) {
        putBool(KEY_TRUST_ALL, value);
    }

    public String getPBXVersion() {
        // Falls back to "0" when no version has been saved.
        return getString("pbx_version", "0");
    }

    void setPBXVersion(String version) {
        putString("pbx_version", version);
    }

    public String getPBXPhpSessid() {
        // Returns null both when the encrypted store cannot be opened and when it has no
        // PHPSESSID_PBX entry.
        WxEncryptedSharedPreferences enc = encrypted();
        return enc != null ? enc.getString("PHPSESSID_PBX", null) : null;
    }

    public String get__rcSessid() {
        WxEncryptedSharedPreferences enc = encrypted();
        return enc != null ? enc.getString("__rc_sessid", null) : null;
    }

    public String getFileServerPhpSessid() {
        return getString("file_server_phpsessid", null);
    }

    public void setFileServerPhpSessid(String id) {
        putString("file_server_phpsessid", id);
    }

    public void setHistoryCallData(String json) {
        putString("history_call_data", json);
    }

    public void setCheckConnectContains(String value) {
        putString("check_connect_contains", value);
    }

    public void setACL(PbxConfigResult.Acl acl) {
        // Encodes the ACL with the app's shared JSON serializer. A null ACL stores null, which
        // Android's editor treats as removing the key, so getAcl then returns null.
        putString("acl", acl == null ? null
                : WxApiJsonKt.getWxApiJson().encodeToString(PbxConfigResult.Acl.Companion.serializer(), acl));
    }

    public Acl getAcl() {
        // Decodes the stored JSON back into the network model and then converts it with
        // PbxHelper.parseACL. Any decoding or conversion failure is printed and returns null.
        String json = getString("acl", null);
        if (json == null) return null;
        try {
            return PbxHelper.parseACL(WxApiJsonKt.getWxApiJson().decodeFromString(PbxConfigResult.Acl.Companion.serializer(), json));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setConferenceConfig(PbxConfigResult.Conference conference) {
        putString("conference_config", conference == null ? null
                : WxApiJsonKt.getWxApiJson().encodeToString(PbxConfigResult.Conference.Companion.serializer(), conference));
    }

    public void setPbxEnv(Map<String, String> env) {
        // The map is stored as one JSON object, and a null map removes the key.
        putString("pbx_env", env == null ? null : new JSONObject(env).toString());
    }

    public PbxEnv getPbxEnv() {
        // Checks that the key exists first, so a missing environment returns null instead of the
        // result of parsing an empty map.
        if (getString("pbx_env", null) == null) return null;
        return PbxHelper.parsePbxEnv(getMap("pbx_env"));
    }

    public boolean isHTTPPhoneStatusSupported() {
        return getBool("http_phone_status_supported", false);
    }

    public void setHTTPPhoneStatusSupported(boolean value) {
        putBool("http_phone_status_supported", value);
    }

    // ---- account ----

    /** The login name the user entered at setup. */
    public String getUsername() {
        // Returns an empty string, not null, before setup has stored a name.
        return getString(KEY_USERNAME, "");
    }

    public String getUsernameString() {
        return getString("username_string", "");
    }

    public void setUsernameString(String name) {
        putString("username_string", name);
    }

    public String getJidUser() {
        return getString("jid_user", null);
    }

    public void setJidUser(String jid) {
        putString("jid_user", jid);
    }

    /** The user's chat address, stored when the PBX config is loaded. */
    public String getJid() {
        // Reads the same "jid_user" key as getJidUser and the static getJidUser(Context).
        return getJidUser();
    }

    public void setPushXmppToken(String token) {
        putString("push_xmpp_token", token);
    }

    public String getPushNotificationToken() {
        return getString("push_notification_token", null);
    }

    public String getPreviousPushNotificationToken() {
        return getString("previous_push_notification_token", null);
    }

    /** Keeps the token that this one replaces as the previous token. */
    public void setPushNotificationToken(String token) {
        // Saves the replaced token as the previous one only when it differs from the new token.
        // For example, with stored "A", setting "B" makes the previous token "A", while setting
        // "A" again or setting the first token leaves the previous token unchanged.
        String old = getPushNotificationToken();
        SharedPreferences.Editor e = edit().putString("push_notification_token", token);
        if (old != null && !old.equals(token)) e.putString("previous_push_notification_token", old);
        e.apply();
    }

    private Core core() {
        // Returns null when the engine is gone. Every account method below treats that as no
        // account.
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    public int getAccountCount() {
        Core lc = core();
        // Returns 0 when the engine is not running.
        return lc != null ? lc.getProxyConfigList().length : 0;
    }

    public int getDefaultAccountIndex() {
        // Finds the default config by object identity in the list. It returns 0 when the engine is
        // gone, when no default is set or when the default is not found, which is also the index
        // of the first account.
        Core lc = core();
        if (lc == null) return 0;
        ProxyConfig def = lc.getDefaultProxyConfig();
        ProxyConfig[] list = lc.getProxyConfigList();
        for (int i = 0; i < list.length; i++) if (list[i] == def) return i;
        return 0;
    }

    private ProxyConfig getProxyConfig(int index) {
        // An index outside the list, including a negative one, returns null instead of throwing.
        Core lc = core();
        if (lc == null) return null;
        ProxyConfig[] list = lc.getProxyConfigList();
        return index >= 0 && index < list.length ? list[index] : null;
    }

    private AuthInfo getAuthInfo(int index) {
        // Finds the credentials by the identity's username and domain, with null passed as the
        // first lookup argument. Without an identity address there is nothing to match, so it
        // returns null.
        ProxyConfig cfg = getProxyConfig(index);
        Core lc = core();
        if (cfg == null || lc == null || cfg.getIdentityAddress() == null) return null;
        return lc.findAuthInfo(null, cfg.getIdentityAddress().getUsername(), cfg.getIdentityAddress().getDomain());
    }

    /** The SIP domain of the account, else the PBX host given at setup. */
    public String getAccountDomain(int index) {
        // The fallback key is "host", not CURRENT_HOST, so it returns the host typed at setup even
        // after the host in use has changed.
        ProxyConfig cfg = getProxyConfig(index);
        if (cfg != null && cfg.getIdentityAddress() != null) return cfg.getIdentityAddress().getDomain();
        return getString("host", null);
    }

    /** The SIP user of the account, else the login name given at setup. */
    public String getAccountUsername(int index) {
        ProxyConfig cfg = getProxyConfig(index);
        if (cfg != null && cfg.getIdentityAddress() != null) return cfg.getIdentityAddress().getUsername();
        return getUsername();
    }

    /** The SIP password of the account, else the login password stored at setup. */
    public String getAccountPassword(int index) {
        // Only a non-null engine password is used. Otherwise the login password comes from the
        // encrypted store, or null when that store cannot be opened.
        AuthInfo info = getAuthInfo(index);
        if (info != null && info.getPassword() != null) return info.getPassword();
        WxEncryptedSharedPreferences enc = encrypted();
        return enc != null ? WxEncryptedSharedPreferencesKt.getPassword(enc) : null;
    }

    /** Removes the SIP account (its proxy config and credentials) from the engine. */
    public void deleteAccount(int index) {
        // The credentials are looked up before the proxy config is removed, because getAuthInfo
        // finds them through that config's position in the list. Nothing happens without an engine
        // or with an index outside the list.
        Core lc = core();
        ProxyConfig cfg = getProxyConfig(index);
        if (lc == null || cfg == null) return;
        AuthInfo info = getAuthInfo(index);
        lc.removeProxyConfig(cfg);
        if (info != null) lc.removeAuthInfo(info);
    }

    public String getWebRtcTurnUsername() {
        // Uses the default account's SIP user, which falls back to the setup login name when the
        // engine has no account.
        return getAccountUsername(getDefaultAccountIndex());
    }

    public String getWebRtcTurnPassword() {
        // Unlike getAccountPassword, this has no fallback to the encrypted login password and
        // returns null when the engine has no credentials.
        AuthInfo info = getAuthInfo(getDefaultAccountIndex());
        return info != null ? info.getPassword() : null;
    }

    public boolean isFirstLaunch() {
        // Defaults to true until firstLaunchSuccessful stores false.
        return getBool("first_launch", true);
    }

    public void firstLaunchSuccessful() {
        putBool("first_launch", false);
    }

    /** Writes pending preference changes to disk now. */
    public void comitFix() {
        // commit() runs on the calling thread and returns only after it finishes, unlike the
        // apply() used elsewhere in this class.
        getSharedPreferences().edit().commit();
    }

    public void setLocaleString(String locale) {
        putString("locale_string", locale);
    }

    public boolean isOfflineMode() {
        return getBool("offline_mode", false);
    }

    public void setOfflineMode(boolean value) {
        putBool("offline_mode", value);
    }

    public boolean isSipDisableMode() {
        return getBool("disable_sip_mode", false);
    }

    public void setDisableSipMode(boolean value) {
        putBool("disable_sip_mode", value);
    }

    /** Without SIP there is no VoIP call, so a VoIP call type turns to callback. */
    public void onDisableSipModeChanged(boolean disabled) {
        // Only a change to disabled with call type 2 switches the type to 3. Other types stay as
        // they are, and enabling SIP again does not restore type 2.
        if (disabled && getCallTupe() == 2) setCallTupe(3);
    }

    public boolean isSIPBackground() {
        return getBool("sip_background", false);
    }

    public void setSIPBackground(boolean value) {
        putBool("sip_background", value);
    }

    // ---- calls ----

    /** 2 VoIP, 3 callback, 4 GSM, 6 on another device, 7 on any device. */
    public int getCallTupe() {
        // Defaults to 2, the VoIP type.
        return getInt("call_type", 2);
    }

    public void setCallTupe(int type) {
        putInt("call_type", type);
    }

    public String getGenerateCallTypeDeviceId() {
        return getString("call_type_device_id", null);
    }

    public void setGenerateCallTypeDeviceId(String id) {
        putString("call_type_device_id", id);
    }

    public String getGenerateCallTypeDeviceName() {
        return getString("call_type_device_name", null);
    }

    public void setGenerateCallTypeDeviceName(String name) {
        putString("call_type_device_name", name);
    }

    /** Remembers the device chosen to take calls. */
    public void setGenerateCallContinuityDeviceInfo(DeviceInfo info) {
        // Stores both id and name from the chosen device. A null info throws.
        setGenerateCallTypeDeviceId(info.getId());
        setGenerateCallTypeDeviceName(info.getUserFriendlyName());
    }

    public String getLastNumber() {
        // Returns an empty string when no number has been saved.
        return getString("last_number", "");
    }

    void setLastNumber(String number) {
        putString("last_number", number);
    }

    public void setLastIncomingCallColleagueName(String name) {
        putString("last_incoming_call_colleague_name", name);
    }

    public boolean isSpeakerOn() {
        return getBool("speaker_on", false);
    }

    public boolean isVideoEnabled() {
        // Defaults to true, so video stays enabled until the user turns it off.
        return getBool("video_enabled", true);
    }

    public boolean shouldInitiateVideoCall() {
        return getBool("initiate_video_call", false);
    }

    public void setInitiateVideoCall(boolean value) {
        putBool("initiate_video_call", value);
    }

    public boolean isAutostartIncomingVideo() {
        return getBool("autostart_incoming_video", false);
    }

    public void setAutostartIncomingVideo(boolean value) {
        putBool("autostart_incoming_video", value);
    }

    public boolean shouldAutomaticallyAcceptVideoRequests() {
        // Reads the same key as isAutostartIncomingVideo, so both always give the same answer.
        return isAutostartIncomingVideo();
    }

    public boolean isAcceptIntercom() {
        return getBool("accept_intercom", true);
    }

    public void setAcceptIntercom(boolean value) {
        putBool("accept_intercom", value);
    }

    public boolean isAutoUnlockScreen() {
        return getBool("auto_unlock_screen", true);
    }

    public void setAutoUnlockScreen(boolean value) {
        putBool("auto_unlock_screen", value);
    }

    public boolean isEchoCancellationEnabled() {
        return getBool("echo_cancellation", true);
    }

    public void setEchoCancellation(boolean value) {
        putBool("echo_cancellation", value);
    }

    public int isEnableAutomaticGainControl() {
        // Returns an int despite the "is" prefix, and it defaults to 0.
        return getInt("automatic_gain_control", 0);
    }

    public void enableAutomaticGainControl(int value) {
        putInt("automatic_gain_control", value);
    }

    public float getMicGainF() {
        // Defaults to 0f when no gain has been saved.
        return getSharedPreferences().getFloat("mic_gain", 0f);
    }

    public void setMicGainF(float gain) {
        edit().putFloat("mic_gain", gain).apply();
    }

    public boolean isUseDSCPPBX() {
        return getBool("use_dscp_pbx", false);
    }

    public void setUseDSCPPBX(boolean value) {
        putBool("use_dscp_pbx", value);
    }

    /** 0 auto, 1 on, 2 off. */
    public int getTurnMode() {
        // Defaults to 2, off.
        return getInt("turn_mode", 2);
    }

    public void setTurnMode(int mode) {
        putInt("turn_mode", mode);
    }

    public boolean isWebRtcEnabled() {
        return getBool("webrtc_enabled", false);
    }

    public void setWebRtcEnabled(boolean value) {
        putBool("webrtc_enabled", value);
    }

    public WebRtcTestMode getWebRtcTestMode() {
        try {
            // Stores the enum constant's name. An unknown or unparsable name makes valueOf throw,
            // and that is caught and returns Off.
            return WebRtcTestMode.valueOf(getString("webrtc_test_mode", WebRtcTestMode.Off.name()));
        } catch (Exception e) {
            return WebRtcTestMode.Off;
        }
    }

    /** Records the user's choice; the connection service itself is set up by LinphoneManager. */
    public void setConnectionService(boolean value) {
        // Only the user's choice is saved here. isConnectionServiceOn also requires the app's
        // phone account to be enabled.
        putBool("connection_service", value);
    }

    public void addActiveBTDevice(String mac) {
        // Adding an address that is already in the set leaves it unchanged. The whole set is saved
        // again either way.
        Set<String> set = getSet("active_bt_devices");
        set.add(mac);
        putSet("active_bt_devices", set);
    }

    public void removeActiveBTDevice(String mac) {
        Set<String> set = getSet("active_bt_devices");
        // Removing an address that is not in the set leaves it unchanged.
        set.remove(mac);
        putSet("active_bt_devices", set);
    }

    // ---- call status sent to the PBX during GSM calls ----

    public boolean isSendCallStatus() {
        // Defaults to false, so no call status is sent until the user enables it.
        return getBool("send_call_status", false);
    }

    public void setSendCallStatus(boolean value) {
        putBool("send_call_status", value);
    }

    public boolean isSendGSMStataus() {
        return getBool("send_gsm_status", false);
    }

    public void setSendGSMStataus(boolean value) {
        putBool("send_gsm_status", value);
    }

    /** 1000 current, 1001 do not disturb, 1002 away, 1003 online. */
    public int getSendMobileCallStatus() {
        // Defaults to 1001, do not disturb.
        return getInt("send_mobile_call_status", 1001);
    }

    public void setSendMobileCallStatus(int status) {
        putInt("send_mobile_call_status", status);
    }

    public String getSendMobileCallStatusString() {
        Context context = context();
        // Any value other than 1000, 1002 or 1003, including the default 1001, shows the
        // do-not-disturb text. It uses the shared context, which must not be null here.
        switch (getSendMobileCallStatus()) {
            case 1000:
                return context.getString(R.string.current);
            case 1002:
                return context.getString(R.string.presence_away);
            case 1003:
                return context.getString(R.string.presence_online);
            default:
                return context.getString(R.string.presence_dnd);
        }
    }

    /** The PBX status value of the chosen status ("current" keeps the user's last status). */
    public String getSendMobileCallStatusString2() {
        // 1003 (online) maps to an empty status string. 1000 returns the saved last presence
        // status, which is "" if none was stored. Every other value gives "dnd".
        switch (getSendMobileCallStatus()) {
            case 1000:
                return getLastPresenceStatus();
            case 1002:
                return "away";
            case 1003:
                return "";
            default:
                return "dnd";
        }
    }

    public String getSendMobileCallTextStatus() {
        return getString("send_mobile_call_text_status", "");
    }

    public void setSendMobileCallTextStatus(String text) {
        putString("send_mobile_call_text_status", text);
    }

    public String getLastSendCallStatusVal() {
        return getString("last_send_call_status", null);
    }

    public void setLastSendCallStatusVal(String value) {
        putString("last_send_call_status", value);
    }

    public String getLastSendCallStatusMessageVal() {
        return getString("last_send_call_status_message", null);
    }

    public void setLastSendCallStatusMessageVal(String value) {
        putString("last_send_call_status_message", value);
    }

    public String getLastPresenceStatus() {
        // Returns "" instead of null because the setter never stores null.
        return getString("last_presence_status", "");
    }

    public void setLastPresenceStatus(String value) {
        // A null status is saved as "", so getLastPresenceStatus, and the "current" case of
        // getSendMobileCallStatusString2, return "" instead of null.
        putString("last_presence_status", value == null ? "" : value);
    }

    public String getLastPresenceMessage() {
        return getString("last_presence_message", "");
    }

    public void setLastPresenceMessage(String value) {
        // A null message is saved as "" in the same way.
        putString("last_presence_message", value == null ? "" : value);
    }

    public String getLastPresenceUntil() {
        // Unlike status and message, a null value here is stored as null, which removes the key.
        return getString("last_presence_until", null);
    }

    public void setLastPresenceUntil(String value) {
        putString("last_presence_until", value);
    }

    // ---- other settings ----

    public boolean areAnimationsEnabled() {
        // Defaults to true, so animations are on until turned off.
        return getBool("animations", true);
    }

    public void setAnimationsEnabled(boolean value) {
        putBool("animations", value);
    }

    public boolean isDebugEnabled() {
        return getBool(KEY_DEBUG, false);
    }

    public void setDebugEnabled(boolean value) {
        putBool(KEY_DEBUG, value);
    }

    public boolean isVibrationOn() {
        return getBool("vibration", true);
    }

    public void setVibrationOn(boolean value) {
        putBool("vibration", value);
    }

    public boolean isProximitySensorEnable() {
        return getBool("proximity_sensor", true);
    }

    public void setProximitySensorEnable(boolean value) {
        putBool("proximity_sensor", value);
    }

    public boolean isIgnoreDistance() {
        // Defaults to false. No setter for this key appears in this class.
        return getBool("ignore_distance", false);
    }

    public boolean isEnableConnectedStatus() {
        return getBool("connected_status", false);
    }

    public void setEnableConnectedStatus(boolean value) {
        putBool("connected_status", value);
    }

    public boolean isDndAccessed() {
        return getBool("dnd_access", false);
    }

    public void setDndAccess(boolean value) {
        putBool("dnd_access", value);
    }

    public boolean isFunctionKeysEnabled() {
        return getBool("function_keys", false);
    }

    public void setFunctionKeysEnabled(boolean value) {
        putBool("function_keys", value);
    }

    /** 0 low, 1 standard, 2 high (the original file). */
    public int getImageQuality() {
        // Defaults to 1, standard.
        return getInt("image_quality", 1);
    }

    public void setImageQuality(int quality) {
        putInt("image_quality", quality);
    }

    /** Images above this size are scaled down before upload; 0 sends them as they are. */
    public long maxImageImageQualityButes() {
        // Quality 0 gives 200 × 1024 = 204800 bytes, and 1 gives 1024 × 1024 = 1048576 bytes.
        // Quality 2, or any other value, gives 0.
        switch (getImageQuality()) {
            case 0:
                return 200 * 1024;
            case 1:
                return 1024 * 1024;
            default:
                return 0;
        }
    }

    public int getUserAvatarSignature() {
        return getInt("user_avatar_signature", 0);
    }

    public void setUserAvatarSignature(int signature) {
        putInt("user_avatar_signature", signature);
    }

    public int getMissedCallsCount() {
        // Read from the engine rather than from preferences, and 0 when the engine is not running.
        Core lc = core();
        return lc != null ? lc.getMissedCallsCount() : 0;
    }

    public int getUnreadVoicemailCount() {
        // Defaults to 0. clearDataWhenNewUserLogsIn removes this key.
        return getInt("unread_voicemail_count", 0);
    }

    public long getLastColleaguesUpdateTimeMillis() {
        // Defaults to 0 when no update time has been saved.
        return getSharedPreferences().getLong("last_colleagues_update", 0L);
    }

    public void setLastColleaguesUpdateTime(long time) {
        edit().putLong("last_colleagues_update", time).apply();
    }

    public List<String> getLogLocatoinService() {
        // Parsed from a JSON array string with getList, so a missing or broken value gives an
        // empty or partial list.
        return getList("log_location_service");
    }

    public void clearLogLocatoinServiceSpace() {
        edit().remove("log_location_service").apply();
    }

    // ---- ringtones ----

    private Uri getRingtone(Context context, String key) {
        // A ringtone with no stored value falls back to the system's default ringtone URI. A
        // stored string is parsed back as a Uri.
        String value = prefs(context).getString(key, null);
        if (value == null) return android.provider.Settings.System.DEFAULT_RINGTONE_URI;
        return Uri.parse(value);
    }

    public Uri getRingtoneWhitelist(Context context) {
        return getRingtone(context, "ringtone_whitelist");
    }

    public void setRingtoneWhitelist(Uri uri) {
        // A null Uri removes the key, so the getter returns the system default again.
        putString("ringtone_whitelist", uri == null ? null : uri.toString());
    }

    public Uri getRingtoneBlacklist(Context context) {
        return getRingtone(context, "ringtone_blacklist");
    }

    public void setRingtoneBlacklist(Uri uri) {
        putString("ringtone_blacklist", uri == null ? null : uri.toString());
    }

    public Uri getRingtoneExternal(Context context) {
        return getRingtone(context, "ringtone_external");
    }

    public void setRingtoneExternal(Uri uri) {
        putString("ringtone_external", uri == null ? null : uri.toString());
    }

    public void setRingtoneInternal(Uri uri) {
        putString("ringtone_internal", uri == null ? null : uri.toString());
    }

    // ---- tokens ----

    public AccessRefreshToken getAuthAccessRefreshToken() {
        // Each token is saved as Gson JSON. A missing key or unparsable JSON gives null.
        return fromJson(getString("auth_access_refresh_token", null), AccessRefreshToken.class);
    }

    public void setAuthAccessRefreshToken(AccessRefreshToken token) {
        putString("auth_access_refresh_token", token == null ? null : gson.toJson(token));
    }

    public AccessRefreshToken getFSAccessRefreshToken() {
        return fromJson(getString("fs_access_refresh_token", null), AccessRefreshToken.class);
    }

    public void setFSAccessRefreshToken(AccessRefreshToken token) {
        putString("fs_access_refresh_token", token == null ? null : gson.toJson(token));
    }

    public ResourceToken getFSResourceToken() {
        return fromJson(getString("fs_resource_token", null), ResourceToken.class);
    }

    public void setFSResourceToken(ResourceToken token) {
        putString("fs_resource_token", token == null ? null : gson.toJson(token));
    }

    private static <T> T fromJson(String json, Class<T> type) {
        // A null string returns null without calling Gson. A parse exception is printed and also
        // returns null.
        if (json == null) return null;
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- chats ----

    public Set<RecentChat> getRecentChats() {
        // Stored entries that RecentChat.fromJson cannot parse are dropped silently. The order
        // follows the stored set, not the order chats were added.
        Set<RecentChat> set = new LinkedHashSet<>();
        for (String json : getSet("recent_chats")) {
            RecentChat chat = RecentChat.fromJson(json);
            if (chat != null) set.add(chat);
        }
        return set;
    }

    private void putRecentChats(Set<RecentChat> chats) {
        // Chats whose toJson output is identical collapse into one stored entry.
        Set<String> set = new HashSet<>();
        for (RecentChat chat : chats) set.add(chat.toJson());
        putSet("recent_chats", set);
    }

    public Set<RecentChat> getRecentGroupChats() {
        Set<RecentChat> set = new LinkedHashSet<>();
        // Reads the whole stored set and keeps only group chats.
        for (RecentChat chat : getRecentChats()) if (chat.isGroupChat()) set.add(chat);
        return set;
    }

    public Set<RecentChat> getRecentSingleChats() {
        Set<RecentChat> set = new LinkedHashSet<>();
        for (RecentChat chat : getRecentChats()) if (!chat.isGroupChat()) set.add(chat);
        return set;
    }

    public void addRecentChat(RecentChat chat) {
        // Removes before adding because Set.add does not replace an entry that is already there.
        // This way an equal older entry is swapped for the new object with its current fields.
        Set<RecentChat> set = getRecentChats();
        set.remove(chat);
        set.add(chat);
        putRecentChats(set);
    }

    public void addRecentChats(Set<RecentChat> chats) {
        Set<RecentChat> set = getRecentChats();
        // removeAll followed by addAll replaces equal older entries with the given ones, as in
        // addRecentChat.
        set.removeAll(chats);
        set.addAll(chats);
        putRecentChats(set);
    }

    public void removeRecentChats(Set<Jid> jids) {
        Set<RecentChat> set = getRecentChats();
        // A chat matches when its jid equals either the full XMPP address or the bare form of a
        // given Jid. Removal goes through the iterator, so the set can change during the loop.
        for (Iterator<RecentChat> it = set.iterator(); it.hasNext(); ) {
            RecentChat chat = it.next();
            for (Jid jid : jids) {
                if (chat.getJid().equals(jid.getXmppAddress()) || chat.getJid().equals(jid.getBare())) {
                    it.remove();
                    break;
                }
            }
        }
        putRecentChats(set);
    }

    public void updateRecentGroupChatName(String roomJid, String name) {
        Set<RecentChat> set = getRecentChats();
        // Loops over a copy because the set is changed inside the loop. A null name is saved as
        // "", and single chats with the same jid are left alone.
        for (RecentChat chat : new ArrayList<>(set)) {
            if (chat.isGroupChat() && chat.getJid().equals(roomJid)) {
                set.remove(chat);
                set.add(new RecentChat(roomJid, true, name == null ? "" : name));
            }
        }
        putRecentChats(set);
    }

    public void clearRecentGroupChats() {
        // Replaces the stored set with only the single chats, which drops every group chat.
        putRecentChats(getRecentSingleChats());
    }

    public void clearRecentChats() {
        edit().remove("recent_chats").apply();
    }

    public void clearRecentChatsOffline() {
        edit().remove("recent_chats_offline").apply();
    }

    public Map<String, String> getRecentChatStatuses() {
        // A status map keyed by chat, saved as JSON. A missing or broken value gives an empty map.
        return getMap("recent_chat_statuses");
    }

    public void setRecentChatStatuses(Map<String, String> statuses) {
        putMap("recent_chat_statuses", statuses);
    }

    public Set<String> getRemovedRecentChatJids() {
        return getSet("removed_recent_chat_jids");
    }

    public Set<Jid> getRemovedRecentGroupChatJids() {
        Set<Jid> set = new LinkedHashSet<>();
        // Wraps every stored removed address in a Jid, without filtering by chat kind.
        for (String jid : getRemovedRecentChatJids()) set.add(new Jid(jid));
        return set;
    }

    public void addRemovedRecentChatJids(Set<String> jids) {
        Set<String> set = getRemovedRecentChatJids();
        set.addAll(jids);
        putSet("removed_recent_chat_jids", set);
    }

    public void removeRemovedRecentChatJids(Set<String> jids) {
        Set<String> set = getRemovedRecentChatJids();
        set.removeAll(jids);
        putSet("removed_recent_chat_jids", set);
    }

    public void removeRemovedRecentChatJid(String jid) {
        // Passes a one-element set to the bulk removal.
        removeRemovedRecentChatJids(Collections.singleton(jid));
    }

    public void clearRemovedRecentChatJids() {
        edit().remove("removed_recent_chat_jids").apply();
    }

    public int getMissedGCRoom(String jid) {
        // Counts are saved as strings in a JSON map. A missing room or a non-numeric value gives
        // 0.
        String value = getMap("missed_gc_rooms").get(jid);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setMissedGCRoom(String jid, int count) {
        // Overwrites the count of this room only, and keeps the other rooms' counts.
        Map<String, String> map = getMap("missed_gc_rooms");
        map.put(jid, String.valueOf(count));
        putMap("missed_gc_rooms", map);
    }

    public void removeMissedGCRoom(Set<Jid> jids) {
        Map<String, String> map = getMap("missed_gc_rooms");
        for (Jid jid : jids) {
            // Both the full and the bare address are removed, because either form may have been
            // used as the key.
            map.remove(jid.getXmppAddress());
            map.remove(jid.getBare());
        }
        putMap("missed_gc_rooms", map);
    }

    public void clearMissedGCRoom() {
        edit().remove("missed_gc_rooms").apply();
    }

    public void setGroupChatLastTimeHistoryRequest(String jid, long time) {
        // Times are saved as strings in a JSON map keyed by room address.
        Map<String, String> map = getMap("gc_last_history_request");
        map.put(jid, String.valueOf(time));
        putMap("gc_last_history_request", map);
    }

    public void removeGroupChatsLastTimeHistoryRequest(Set<Jid> jids) {
        Map<String, String> map = getMap("gc_last_history_request");
        for (Jid jid : jids) {
            map.remove(jid.getXmppAddress());
            map.remove(jid.getBare());
        }
        putMap("gc_last_history_request", map);
    }

    public Set<String> getHistoryExchangedUsers() {
        return getSet("history_exchanged_users");
    }

    public void setHistoryExchangedUsers(String user, boolean exchanged) {
        Set<String> set = getHistoryExchangedUsers();
        // Adds the user when exchanged is true and removes the user otherwise, then saves the
        // whole set again.
        if (exchanged) set.add(user);
        else set.remove(user);
        putSet("history_exchanged_users", set);
    }

    public void clearHistoryExchangedUsers() {
        edit().remove("history_exchanged_users").apply();
    }

    public void setHistoryLastSync(String user, long time) {
        // Times are saved as strings in a JSON map keyed by user.
        Map<String, String> map = getMap("history_last_sync");
        map.put(user, String.valueOf(time));
        putMap("history_last_sync", map);
    }

    public void clearHistoryLastSync() {
        edit().remove("history_last_sync").apply();
    }

    public void clearContactCenterData() {
        SharedPreferences.Editor e = edit();
        // Removes every key starting with "cc" in one apply. The key list comes from getAll, and
        // all removals go through the same editor.
        for (String key : getSharedPreferences().getAll().keySet()) {
            if (key.startsWith("cc")) e.remove(key);
        }
        e.apply();
    }

    public void clearExtensionNeedSendDisplayed() {
        edit().remove("extension_need_send_displayed").apply();
    }

    public void clearDisplayedState() {
        SharedPreferences.Editor e = edit();
        // The "displayed_" prefix covers the three per-room keys written by the delegate methods
        // below, for every room at once.
        for (String key : getSharedPreferences().getAll().keySet()) {
            if (key.startsWith("displayed_")) e.remove(key);
        }
        e.apply();
    }

    /** Drops what belonged to the previous user's chats and history. */
    public void clearDataWhenNewUserLogsIn() {
        // Removes the five keys in one apply. Recent chats, markers and tokens are kept.
        edit().remove("history_call_data").remove("recent_chat_statuses").remove("gc_last_history_request")
                .remove("unread_voicemail_count").remove("last_number").apply();
    }

    // ---- ReadWritePreferencesDelegate: chat "displayed" markers per room ----

    @Override
    public void saveDisplayedState(String roomJid, String jsonState) {
        // The key is the prefix plus the room address. For example, room "r@conf" is stored under
        // "displayed_state_r@conf".
        putString("displayed_state_" + roomJid, jsonState);
    }

    @Override
    public void saveDisplayedEnabledState(String roomJid, boolean state) {
        // Saved under "displayed_enabled_" plus the room address. readDisplayedEnabledState
        // returns false for a room with no value.
        putBool("displayed_enabled_" + roomJid, state);
    }

    @Override
    public void saveLastSeenState(String roomJid, long state) {
        // Stored as a long under "displayed_last_seen_" plus the room address. readLastSeenState
        // returns 0 for a room with no value.
        edit().putLong("displayed_last_seen_" + roomJid, state).apply();
    }

    @Override
    public String readDisplayedState(String roomJid) {
        // Returns an empty string for a room whose state has never been saved or has been cleared.
        return getString("displayed_state_" + roomJid, "");
    }

    @Override
    public boolean readDisplayedEnabledState(String roomJid) {
        // Defaults to false, so markers stay off for a room until enabled.
        return getBool("displayed_enabled_" + roomJid, false);
    }

    @Override
    public long readLastSeenState(String roomJid) {
        // Defaults to 0, read the same way as the other long values in this class.
        return getSharedPreferences().getLong("displayed_last_seen_" + roomJid, 0L);
    }
}

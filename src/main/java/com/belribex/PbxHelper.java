/*
 * Static helper between the app's screens and services and the PBX's HTTP API. It logs in, reads
 * the user, PBX and personal settings, and turns locally edited settings into JSON patches. It
 * also searches colleagues and contacts, fetches call history and voicemail, pushes presence, and
 * manages file transfers and cache files. Most requests build their base URL with baseUrl(host,
 * port) and pass it to PbxApiHelper or a sibling API helper; on UnauthorizedException the method
 * calls LinphoneActivity.instance().OnBlockGUI() and then rethrows or returns a neutral value.
 * Static state links the calls: getUserDetails stores the external line prefix that
 * normalizeNumber applies, getUserFeatures fills the function-key list that isFKEnabled and the
 * dialer read, and fsLoadThreadsMap tracks running transfers for isFreeSpace and cancellation, so
 * those two setup calls must run after login before numbers are normalized or function keys shown.
 */
package com.belribex;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belribex.cti.App;
import com.belribex.cti.ChatActivity;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.chat.IChat;
import com.belribex.cti.data.config.Acl;
import com.belribex.cti.data.config.PbxEnv;
import com.belribex.cti.data.geo.AddressResult;
import com.belribex.cti.data.geo.GeoDataManager;
import com.belribex.core.SharedPreferencesExtKt;
import com.belribex.cti.util.FileUtils;
import com.belribex.cti.util.glide.Glider;
import com.belribex.data.ConferenceConfigRepository;
import com.belribex.data.models.ConferenceConfig;
import com.belribex.network.AuthServiceApiHelper;
import com.belribex.network.FileServiceApiHelper;
import com.belribex.network.PbxApiHelper;
import com.belribex.network.PushServiceApiHelper;
import com.belribex.network.http.AcceptAllHostnameVerifier;
import com.belribex.network.http.BadRequestException;
import com.belribex.network.http.HttpException;
import com.belribex.network.http.NotFoundException;
import com.belribex.network.http.TrustAllSslSettings;
import com.belribex.network.http.UnauthorizedException;
import com.belribex.network.http.UnexpectedResponseException;
import com.belribex.network.models.FsNewFileResult;
import com.belribex.network.models.PbxColleagueFilter;
import com.belribex.network.models.PbxConfigResult;
import com.belribex.network.models.PbxFilter;
import com.belribex.network.models.PbxLoginResponse;
import com.belribex.network.models.PbxPersonalSettingsResult;
import com.belribex.network.models.PbxPersonalStatus;
import com.belribex.network.models.PbxResult;
import com.belribex.network.models.PbxResultKt;
import com.belribex.network.models.PbxSearch;
import com.belribex.network.models.PbxSendFaxResult;
import com.belribex.network.models.PbxSort;
import com.belribex.network.models.WxServiceTokenResult;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;
import org.linphone.DialerContainer;
import org.linphone.DownloadThreadFileTransfer;
import org.linphone.FKFragment;
import org.linphone.HistorySimpleFragment;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.SyntheticCallLog;
import org.linphone.ThreadFileTransfer;
import org.linphone.UIThreadDispatcher;
import org.linphone.UploadThreadFileTransfer;
import org.linphone.VoiceMailItem;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.ui.AudioPlayer;
import org.linphone.ui.FastSearchItem;

public class PbxHelper {
    public static final String TAG = "PbxHelper";

    /**
     * Built once, on the first call to getHTTPUserAgent, and reused afterwards.
     */
    private static String HTTPUserAgent;
    public static Object synObject = new Object();
    /**
     * Returns USER_AGENT, a space and the app version name, computed lazily on the first call.
     */
    public static String getHTTPUserAgent() {
        if (HTTPUserAgent == null) {
            HTTPUserAgent = USER_AGENT + " " + LinphoneManager.getAppVersionName();
        }
        return HTTPUserAgent;
    }
    /**
     * Boxed flag that authenticate sets to false; it stays null until authenticate has run.
     */
    public static Boolean wrongUser;
	/**
	 * Asks the PBX to fax the document referenced by uri to dest, using the current host and port
	 * from LinphonePreferences. Returns false without any request when no host is configured, and
	 * otherwise the server's fileExists flag. A result of type "warning" is turned into an
	 * exception carrying the result and reason, and an unauthorized answer blocks the GUI before
	 * it is rethrown.
	 */
	public static boolean sendFax(String uri, String dest) throws Exception {
		final String host = LinphonePreferences.instance().getCurrentHost();
        final String hostport = LinphonePreferences.instance().getCurrentPort();

		if(host == null || host.isEmpty()) return false;

		try {
			PbxResult<PbxSendFaxResult> pbxResult = PbxApiHelper.sendFax(baseUrl(host, hostport), dest, uri);
			PbxSendFaxResult result = pbxResult.getResult();

            if ("warning".contentEquals(pbxResult.getType())) {
                throw new Exception("Error when uploading file! Result: " + result + ", reason: " + pbxResult.getReason());
            }

			return result.getFileExists();
		} catch (UnauthorizedException e) {
			LinphoneActivity.instance().OnBlockGUI();
			throw e;
		}
	}

	/**
	 * Uploads the picked document to PBX_UPLOAD_FAX_FILE with the session, in one multipart "file"
	 * part as the chat upload sends it; returns the name under which the PBX stored it.
	 */
	public static String uploadFaxFile(Context context, Uri uri) throws Exception {
		final LinphonePreferences lp = LinphonePreferences.instance();
		HttpURLConnection connection = openPbxConnection(String.format(PBX_UPLOAD_FAX_FILE,
				LinphoneUtils.hostPortToStringURL(lp.getCurrentHost(), lp.getCurrentPort()), PBX_API_VER));
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		String boundary = "*****";
		connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		// The display name is URL-encoded so that quotes or spaces cannot break the
		// Content-Disposition header; "my fax.pdf" is sent as "my+fax.pdf".
		String fileName = URLEncoder.encode(FileUtils.getUriFileInfo(context.getContentResolver(), uri).name, "utf-8");
		byte[] buffer = new byte[4096];
		// try-with-resources closes both streams before the response code is read, which ends the
		// request body. The single part is framed by the opening boundary line, its header, a
		// blank line, the raw bytes, and the closing boundary with its two trailing dashes.
		try (DataOutputStream output = new DataOutputStream(connection.getOutputStream());
			 InputStream input = context.getContentResolver().openInputStream(uri)) {
			output.writeBytes("--" + boundary + "\r\n");
			output.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"\r\n\r\n");
			// Copies the document in 4096-byte chunks, so a large file is not held in memory
			// whole.
			for (int n; (n = input.read(buffer)) != -1; ) output.write(buffer, 0, n);
			output.writeBytes("\r\n--" + boundary + "--\r\n");
		}
		// The status is checked first because HttpURLConnection.getInputStream throws on error
		// statuses. Any status other than 200, including other 2xx codes, is reported as an
		// IOException.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Fax upload failed: HTTP " + connection.getResponseCode());
		}
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		try (InputStream input = connection.getInputStream()) {
			for (int n; (n = input.read(buffer)) != -1; ) response.write(buffer, 0, n);
		}
		// The body must be JSON with a "result" object holding "fileName"; a missing key throws
		// JSONException to the caller.
		return new JSONObject(response.toString("UTF-8")).getJSONObject("result").getString("fileName");
	}

	private final static String USER_AGENT  = "Mobile Collaboration";
    public static final String BELRIBEX_IMAGE = Environment.DIRECTORY_PICTURES + "/Belribex";
    public static final String BELRIBEX_VOICE_NOTES = Environment.DIRECTORY_MUSIC + "/Belribex";

    /**
     * Running file transfers keyed by file name. Each start method adds an entry only when its
     * transfer actually starts, and stopLoadThreadFileTransfer removes it.
     */
    private static final Map<String, ThreadFileTransfer> fsLoadThreadsMap = new HashMap<>();

    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes; sendFile skips the upload for files of this size or
     * larger.
     */
    public static final long ONE_HUNDRED_MEGABYTES = 100 * 1024 * 1024;

    /**
     * Page size for the paged roster fetches in getRosterContent.
     */
    public static final int ROSTER_LIMIT = 500;

    /**
     * Set while getRosterContent runs, so overlapping calls return null instead of fetching a
     * second time.
     */
    private static boolean isUpdateRosterNow = false;

    public static final String BELRIBEX_DOMAIN = ".wildixin.com";

    /**
     * Set by getUserDetails from the PBX info; null until that method has run.
     */
    private static String externalLinePrefix = null;

    /**
     * The placeholders are host, port and the voicemail file path, filled in by
     * getVoiceMailFileUrl.
     */
    public static final String GET_VOICE_MAIL_FILE ="https://%s:%s/spoolview/voicemail/%s";

    public static final String PBX_API_VER = "api/v1";
    /**
     * The first placeholder is the host text from hostPortToStringURL and the second is
     * PBX_API_VER.
     */
    public static final String PBX_UPLOAD_FAX_FILE = "https://%s/%s/fax/file";

    /**
     * Phonebook cache shared by the two contact searches. Slot 0 holds the fetch time in
     * milliseconds and slot 1 the phonebook id. The id starts at 2, the same value getPhonebookId
     * returns when nothing matches, and the start time of 0 forces a fetch on first use.
     */
    public static long[] pnoneBookId = new long[]{0, 2};

    /**
     * A function key as configured on the PBX: its type, its value and its label. The no-argument
     * constructor leaves all three fields as "", so equals can call equals on them directly.
     */
    public static class FunctionKey{
        public String keyType = "";
        public String value = "";
        public String title = "";

        public FunctionKey() {
        }

        public FunctionKey(String keyType, String value, String title) {
            this.keyType = keyType;
            this.value = value;
            this.title = title;
        }

        @Override
        public boolean equals(Object obj) {
            // Two keys are equal when type, value and title all match; parseFunctionKeys relies on
            // this to detect an unchanged key list.
            if(obj != null && obj instanceof FunctionKey){
                FunctionKey fk = (FunctionKey) obj;
                return keyType.equals(fk.keyType)
                        && value.equals(fk.value)
                        && title.equals(fk.title);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashing the concatenation stays consistent with equals, because equal keys produce
            // equal strings. Different keys such as ("a","bc","") and ("ab","c","") may share a
            // hash, which the equals/hashCode contract allows.
            return (keyType + value + title).hashCode();
        }

        @Override
        public String toString() {
            return "FunctionKey{" +
                    "keyType='" + keyType + '\'' +
                    ", value='" + value + '\'' +
                    ", title='" + title + '\'' +
                    '}';
        }
    }
    public static final String FS_SERVICE = "https://fs.belribex.com/api/v2/File";
    public static final String FS_SERVICE_ALT = "https://fs.belribex.com/File";
    public static final String FS_SERVICE_V1 = "https://fs.belribex.com/api/v1/File";
    /**
     * Shared, mutable list of the current function keys. parseFunctionKeys refills it in place,
     * and isFKEnabled and the UI fragments read it.
     */
    public static List<FunctionKey> functionKey = new ArrayList<>();

	/**
	 * Per-key field maps from the personal settings; parseFunctionKeys replaces them whole and
	 * getFunctionKeyField reads them.
	 */
	private static final Map<String, Map<String, String>> functionKeyFieldMap = new HashMap<>();

    /**
     * Returns true only when the ping result reads "Pong" in any letter case.
     */
    static public boolean checkHostPing(String host, String hostport) {
        PbxResult<String> result = PbxApiHelper.ping(baseUrl(host, hostport));
        return result.getResult().equalsIgnoreCase("Pong");
    }

	/**
	 * Looks up the map stored under key and, inside it, the entry whose name is def. An empty or
	 * missing entry returns def. A missing outer map throws inside the try, is logged, and also
	 * returns def.
	 */
	public static String getFunctionKeyField(String key, String def){
		try {
			String value = functionKeyFieldMap.get(key).get(def);
			return value != null && !value.isEmpty() ? value : def;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return def;
	}
	public static List<PbxHelper.FunctionKey> getFunctionKey() {
		return functionKey;
	}

	/**
	 * Keeps digits and the characters +, * and #; "+1 (555) 010-9999" becomes "+15550109999".
	 */
	static public String clearPhoneNumber(String in) {
		return in.replaceAll("[^+*#0123456789]","");
	}

	/**
	 * Returns "" before getUserDetails has stored a prefix, and also when the PBX sent none.
	 */
	public static String getPbxExternalLinePrefix() {
		if (externalLinePrefix != null) {
			return externalLinePrefix;
		}
		return "";
	}

	static public String normalizeNumber(String in) {
		boolean sip = false;
		String sipHost = null;

		if (in.startsWith("sip:")) {
			in = in.substring(4);
			sip = true;
		}

		// Everything from the first "@" on, the "@" included, is set aside as the host and
		// appended again at the end.
		int pos = in.indexOf("@");
		if (pos >= 0) {
			if (pos < in.length()) {
				sipHost = in.substring(pos);
			}

			in = in.substring(0, pos);
		}

		// SIP input is not cleaned, so a user part such as "alice" passes through unchanged.
		if (!sip) {
			in = clearPhoneNumber(in);
		}

		final String prefix = PbxHelper.getPbxExternalLinePrefix();
		// Example with prefix "9": "555 123 4567" cleans to "5551234567", which is ten characters,
		// so it becomes "95551234567". "+15551234567" keeps its form, and "1234567" has only seven
		// characters, so it stays as it is.
		if (prefix != null && prefix.length() > 0) {
			if (in.length() > 7) {
				if (!in.startsWith("+") && !in.startsWith(prefix)) {
					in = prefix + in;
				}
			}
		}

		// Example: with prefix "9", "sip:5551234567@host" becomes "sip:95551234567@host".
		if (sip) {
			in = "sip:" + in;
		}

		if (sipHost != null) {
			in += sipHost;
		}

		return in;
	}

	/**
	 * Clears the static wrongUser flag, then loads the user details; the same exceptions as in
	 * getUserDetails propagate.
	 */
	public static UserDetails authenticate(final String host, final String hostport) throws Exception {
        wrongUser = false;
		return getUserDetails(host, hostport);
	}

	/**
	 * Asks the PBX, on an AsyncTask, to place a mobility call to dest, and shows the outcome as a
	 * short toast over LinphoneActivity.
	 */
	public static void callMobility(final String host, final String hostport, final String dest) {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					String host = params[0];
					String hostport = params[1];
					String dest = params[2];

					// A success result shows "Request sent to PBX"; any other parsed result shows
					// "Declined by PBX!".
					final boolean success = PbxResultKt.isSuccess(PbxApiHelper.makeMobilityCall(baseUrl(host, hostport), dest));

					if (success) {
						return "Request sent to PBX";
					}
					else {
						return "Declined by PBX!";
					}
				} catch (UnauthorizedException e) {
					LinphoneActivity.instance().OnBlockGUI();
					return "Unauthorized";
				} catch  (BadRequestException e) {
					final String content = e.getResponseContent();
					try {
						JSONObject obj = new JSONObject(content);
						return obj.getString("reason");
					} catch (Exception e2) {
						Log.e(TAG, "Make mobility call failed and could not deserialize reason: " + content, e);
						return "Error";
					}
				} catch (Exception e) {
					Log.e(TAG, "Make mobility call failed", e);
					return "Error";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute runs on the UI thread, as Toast requires.
				Toast.makeText(LinphoneActivity.instance(), result, Toast.LENGTH_SHORT).show();
			}
		}.execute(host, hostport, dest);
	}

    /**
     * Fetches the PBX configuration and copies its personal info, PBX info, failover, DSCP, ACL,
     * conference and environment sections into a new UserDetails. Along the way it also writes
     * several of these into LinphonePreferences and static fields. It switches features on by
     * firmware version, queues codec changes on the UI thread, stamps the last request time and
     * sets the crash-report user id, so it acts as the post-login setup step, not as a pure read.
     * Unauthorized answers block the GUI and are rethrown.
     */
    @SuppressWarnings("deprecation")
	public static UserDetails getUserDetails(final String host, final String hostport) {
        PbxResult<PbxConfigResult> pbxConfig;
        try {
            pbxConfig = PbxApiHelper.getPbxConfig(baseUrl(host, hostport));
        } catch (UnauthorizedException e) {
            LinphoneActivity.instance().OnBlockGUI();
            throw e;
        }
        PbxConfigResult result = pbxConfig.getResult();

        final PbxConfigResult.PersonalInfo info = result.getPersonalInfo();
        final UserDetails details = new UserDetails();

        details.setUid(info.getId());
        details.setName(info.getName());
        details.setExtension(info.getExtension());
        details.setPassword(info.getSipPassword());
        details.setGroupDn(info.getGroupDn());
        details.setJid(info.getJid());
        // The save-chat-history setting is copied only when UserDetails.getJid() is non-null right
        // after setJid.
        if (UserDetails.getJid() != null) {
            details.setSaveChatHistory(result.getCdrSettings().getSaveChatHistory());
        }
        details.setXmppPassword(info.getXmppPassword());
        details.setRole(info.getRole());
        details.setFax(info.getFaxNumber());
        details.setPbxDn(info.getPbxDn());
        details.setDepartment(info.getDepartment());
        details.setLicenseType(info.getLicenseType());
        details.setOfficePhone(info.getOfficePhone());
        String str = info.getMobilePhone();
        if(str == null) str = "";
        // The server can send the literal text "null". A real null is first turned into "" so the
        // comparison cannot throw; "" is then stored, while the text "null" leaves the setter
        // uncalled.
        if(!str.equals("null")){
            details.setMobile(str);
        }
        str = info.getEmail();
        if(str == null) str = "";
        if(!str.equals("null")){
            details.setEmail(str);
        }

        final PbxConfigResult.PbxInfo pbxInfo = result.getPbxInfo();
        details.setLang(info.getLanguage());
		details.setPopup("");
		details.setVersion(pbxInfo.getVersion());
		details.setExternalLinePrefix(pbxInfo.getExternalLinePrefix());
		// Cached statically for normalizeNumber through getPbxExternalLinePrefix.
		externalLinePrefix = pbxInfo.getExternalLinePrefix();
		// The network addresses and ports of all failover entries are merged into two ordered
		// lists without duplicates, so two failovers that both list "443" yield a single "443".
		// Without failovers, setFailoversIPs and setFailoversPORTs are not called.
		final List<PbxConfigResult.PbxInfo.Failover> failovers = pbxInfo.getFailovers();
		if (failovers != null) {
			final List<String> ports = new ArrayList<>();
			final List<String> resolved = new ArrayList<>();
			for (PbxConfigResult.PbxInfo.Failover failover : failovers) {
				for (String networkAddress : failover.getNetworkAddresses()) {
					if (!resolved.contains(networkAddress)) {
						resolved.add(networkAddress);
					}
				}
				for (String port : failover.getPorts()) {
					if (!ports.contains(port)) {
						ports.add(port);
					}
				}
			}
			details.setFailoversIPs(resolved);
			details.setFailoversPORTs(ports);
		}
		// Only addresses longer than four characters are kept, which drops empty and very short
		// entries; setIPs is called even when the list ends up empty.
		final List<String> networkAddresses = pbxInfo.getNetworkAddresses();
		final List<String> resolved = new ArrayList<>();
		if (networkAddresses != null) {
			for (String networkAddress : networkAddresses) {
				if(networkAddress.length() > 4) {
                    resolved.add(networkAddress);
                }
			}
		}
		details.setIPs(resolved);
		// The ports are ordered "443" first, then the port of this request, then the PBX's own
		// ports. Each is skipped if it is already present or shorter than two characters. For
		// hostport "8443" and PBX ports ["443", "5061"] the result is ["443", "8443", "5061"].
		final List<String> ports = new ArrayList<>();
        ports.add("443");
		if (hostport.length() > 1 && !ports.contains(hostport)) {
			ports.add(hostport);
		}
		final List<String> pbxPorts = pbxInfo.getPorts();
		if (pbxPorts != null) {
			for (String port : pbxPorts) {
				if (port.length() > 1 && !ports.contains(port)) {
                    ports.add(port);
                }
			}
		}
		details.setPORTs(ports);

		final PbxConfigResult.SipRtp dscp = result.getSipRtp();
		if (dscp != null) {
			details.setRtpDscp(dscp.getDscp().getRtp());
			details.setSipDscp(dscp.getDscp().getSip());
		}
		// The raw ACL is stored in preferences before it is parsed, even when null. parseACL calls
		// getYesNo on it, so a configuration without an ACL section throws NullPointerException
		// here.
		final PbxConfigResult.Acl acl = result.getAcl();
		LinphonePreferences.instance().setACL(acl);
		details.setAcl(parseACL(acl));
		// The conference repository is obtained from Koin and updated only when the PBX sends a
		// conference section; otherwise the stored config stays as it was.
		final PbxConfigResult.Conference conference = result.getConference();
		LinphonePreferences.instance().setConferenceConfig(conference);
		if (conference != null) {
			ConferenceConfigRepository repository = KoinJavaComponent.get(ConferenceConfigRepository.class);
			repository.saveConferenceConfig(parseConference(conference));
		}

		final Map<String, String> env = result.getEnv();
		LinphonePreferences.instance().setPbxEnv(env);
		if (env != null) {
			details.setPbxEnv(parsePbxEnv(env));
		}

        // Each firmware comparison has its own try, so an unparsable version string leaves only
        // that one flag unset instead of aborting the setup. A result of zero or more means the
        // PBX firmware is at least the listed version.
        try {
            LinphoneActivity.setNewVodeoCallMode(LinphoneUtils.compareVersionFirmware(details.getVersion(), "3.82.33157.40") >= 0);
        } catch (Exception e){
            e.printStackTrace();
        }
		try {
			LinphoneActivity.setAlwaysCallVodeo(LinphoneUtils.compareVersionFirmware(details.getVersion(), "3.85.35510.21") >= 0);
		} catch (Exception e){
			e.printStackTrace();
		}
        try {
            LinphonePreferences.instance().setHTTPPhoneStatusSupported(LinphoneUtils.compareVersionFirmware(details.getVersion(), "3.85.35530.21") >= 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Codec sorting and wideband are applied to the SIP core on the UI thread. If the core is
        // not running yet, the change is skipped, not kept for later.
        UIThreadDispatcher.dispatch(() -> {
			Core core = LinphoneManager.getLc();
			if (core == null) return;

			core.sortAudioCodecs();
			core.setWideband(result.getWideband());
			Log.i("LP_CONNECT", "setWideband(" + result.getWideband() + ")");
		});

		// Records, through the static setter on UserDetails, when the configuration was last
		// fetched.
		UserDetails.setLastRequest(System.currentTimeMillis());

		// Crash reports are tagged with extension@host; extension 201 on host H gives "201@H".
		FirebaseCrashlytics.getInstance().setUserId(details.getExtension() + "@" + host);

        return details;
	}

	/**
	 * Turns the PBX environment key/value map into a PbxEnv, with a default for each missing key.
	 * COLLABORATION_CHAT_ALLOW is read with Boolean.parseBoolean, so "TRUE" also enables chat,
	 * whereas the other flags need exactly "true". The firewall-bypass setting is kept as raw
	 * text. A key present with a null value makes Objects.requireNonNull throw
	 * NullPointerException.
	 */
	public static PbxEnv parsePbxEnv(Map<String, String> raw) {
		final String rawDirectCalls = Objects.requireNonNull(raw.getOrDefault("COLLABORATION_MOBILE_DIRECT_CALL", ""));
		final Set<String> directCalls = new HashSet<>();
		// The direct-call list is comma-separated; entries are trimmed and empty ones dropped.
		// "100, 200,,300 " gives {"100","200","300"}, and the default "" gives an empty set.
		for (String tmp : rawDirectCalls.split(",")) {
			tmp = tmp.trim();
			if (tmp.length() > 0) {
				directCalls.add(tmp);
			}
		}
		final boolean chat = Boolean.parseBoolean(Objects.requireNonNull(raw.getOrDefault("COLLABORATION_CHAT_ALLOW", "true")));
		final boolean disableSipMode = "true".contentEquals(Objects.requireNonNull(raw.getOrDefault("COLLABORATION_MOBILE_DISABLE_SIP_MODE", "false")));
		final boolean enableWebrtc = "true".contentEquals(Objects.requireNonNull(raw.getOrDefault("COLLABORATION_MOBILE_ENABLE_WEBRTC", "false")));
		final String firewallBypass = Objects.requireNonNull(raw.getOrDefault("COLLABORATION_MOBILE_FIREWALL_BYPASS", "false"));
		final boolean userStatusWhenTalkingOnMobile = "true".contentEquals(Objects.requireNonNull(raw.getOrDefault("COLLABORATION_MOBILE_USER_STATUS_WHEN_TALKING_ON_MOBILE", "false")));
		// An unparsable gain such as "loud" falls back to 0, the same value as an absent key.
		float micGain;
		try {
			micGain = Float.parseFloat(Objects.requireNonNull(raw.getOrDefault("COLLABORATION_MOBILE_MIC_GAIN", "0")));
		} catch (NumberFormatException e) {
			micGain = 0.f;
		}
		final boolean nativeCallsSupport = "true".contentEquals(Objects.requireNonNull(raw.getOrDefault("COLLABORATION_MOBILE_NATIVE_CALLS_SUPPORT", "false")));
		final boolean outgoingCallsViaBelribex = "true".contentEquals(Objects.requireNonNull(raw.getOrDefault("COLLABORATION_MOBILE_OUTGOING_CALLS_VIA_BELRIBEX", "false")));
		final boolean runInBackground = "true".contentEquals(Objects.requireNonNull(raw.getOrDefault("COLLABORATION_MOBILE_RUN_IN_BACKGROUND", "false")));
		final boolean activateDndMode = "true".contentEquals(Objects.requireNonNull(raw.getOrDefault("COLLABORATION_MOBILE_ACTIVATE_DND_MODE", "false")));
		return new PbxEnv(directCalls, chat, disableSipMode, enableWebrtc, firewallBypass, userStatusWhenTalkingOnMobile, micGain, nativeCallsSupport, outgoingCallsViaBelribex, runInBackground, activateDndMode);
	}

	/**
	 * Copies only the VIEW_GEO and SEE_CALLS groups of the yes/no map, each into a fresh map; a
	 * missing group or a missing yes/no map leaves an empty map. The can-set and can-use maps pass
	 * through as returned and fall back to empty maps when absent. As a result, Acl never receives
	 * null for any of its four maps.
	 */
	public static Acl parseACL(PbxConfigResult.Acl raw) {
		final Map<String, Boolean> viewGeo = new HashMap<>();
		final Map<String, Boolean> seeCalls = new HashMap<>();
		final Map<String, Boolean> setDefWallpaperDefault = new HashMap<>();
		final Map<String, Boolean> useDefWallpaperDefault = new HashMap<>();

		final Map<String, Map<String, Boolean>> map = raw.getYesNo();
		if (map != null) {
			if (map.containsKey("VIEW_GEO")) {
				Map<String, Boolean> tmp = map.get("VIEW_GEO");
				if (tmp != null) {
					viewGeo.putAll(tmp);
				}
			}
			if (map.containsKey("SEE_CALLS")) {
				Map<String, Boolean> tmp = map.get("SEE_CALLS");
				if (tmp != null) {
					seeCalls.putAll(tmp);
				}
			}
		}

		final Map<String, Boolean> setDefWallpaper = raw.getCanSet() != null ? raw.getCanSet() : setDefWallpaperDefault;
		final Map<String, Boolean> useDefWallpaper = raw.getCanUse() != null ? raw.getCanUse() : useDefWallpaperDefault;

		return new Acl(viewGeo, seeCalls, setDefWallpaper, useDefWallpaper);
	}

	/**
	 * Keeps only the group-chat and SMS-bot domains of the conference section.
	 */
	public static ConferenceConfig parseConference(PbxConfigResult.Conference raw) {
		return new ConferenceConfig(
				raw.getGroupChatDomain(),
				raw.getSmsBotDomain()
		);
	}

	/**
	 * Extensions waiting for a presence subscription because the roster could not be read. They
	 * are kept in insertion order without duplicates, and the list is cleared after a successful
	 * roster update or by clearSubscribeThreadPresenceList.
	 */
	private static final List<String> subscribeThreadPresenceList = new ArrayList<>();

	private static void addSubscribeThreadPresenceList(List<String> ll){
		Log.i("ROSTER_LOG", "addSubscribeThreadPresenceList: "+ ll);
		for (String extension : ll) {
			if(!subscribeThreadPresenceList.contains(extension)) {
				subscribeThreadPresenceList.add(extension);
			}
		}
	}
	public static void clearSubscribeThreadPresenceList(){
		Log.d("ROSTER_LOG", "clearSubscribeThreadPresenceList()");
		subscribeThreadPresenceList.clear();
	}
	/**
	 * Returns the live list, not a copy, so callers see later additions and clears.
	 */
	public static List<String> getSubscribeThreadPresenceList() {
		Log.i("ROSTER_LOG", "getSubscribeThreadPresenceList: "+ subscribeThreadPresenceList);
		return subscribeThreadPresenceList;

	}

	/**
	 * Collects the non-empty extensions of the colleagues and forwards them to the list overload;
	 * colleagues without an extension are skipped.
	 */
	public static void addToRosterWidthTelephoneNumber(List<Colleague> list, String username, String password, String host, String hostport) {
		final List<String> ll = new ArrayList<>();
		for (Colleague person : list) {
			if(person.getExtension() != null && person.getExtension().length() > 0){
				ll.add(person.getExtension());
			}
		}
		addToRosterWidthTelephoneNumber(username, password, host, hostport, ll);
	}

	/**
	 * Adds numbers to the personal roster on an AsyncTask worker. It merges them with the
	 * extensions already in the local roster and sends the whole merged set to the PBX. A null
	 * list returns at once, and all failures are logged and swallowed, so callers get no signal.
	 */
	public static void addToRosterWidthTelephoneNumber(final String username, final String password, final String host, final String hostport, final List<String> telephoneNumbers) {
		if (telephoneNumbers == null) return;
		Log.i("ROSTER_LOG", "addToRosterWidthTelephoneNumber: "+ telephoneNumbers);
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				try {
					final String username = params[0];
					final String password = params[1];
					final String host = params[2];
					final String hostport = params[3];

					// A null roster means the local data source has nothing yet, so the numbers
					// are parked in the subscribe list instead of being sent.
					final List<String> roster = ColleaguesDataSource.getInstance(LinphoneManager.getContext()).getRosterExtensions();
					if (roster == null) {
						PbxHelper.addSubscribeThreadPresenceList(telephoneNumbers);
						return null;
					}

					// The union reveals new numbers: if its size equals the roster size, every
					// number was already present. For roster ["100","101"] and numbers
					// ["101","102"] the union has three members, so an update goes out.
					final Set<String> allUsers = new HashSet<>(roster);
					allUsers.addAll(telephoneNumbers);

					if (roster.size() == allUsers.size()) {
						Log.i("ROSTER_LOG", "not required");
						return null;
					}

					if (allUsers.isEmpty()) return null;
					// iterate over a copy so non-numeric entries can be removed safely
					for (String extension : new HashSet<>(allUsers)) {
						try {
							// Entries that Long.parseLong rejects, such as "alice" or "*12", are
							// removed, so only numeric extensions reach the PBX. For roster
							// ["100"] and numbers ["101","alice","102"] the request carries
							// {"100","101","102"}.
							Long.parseLong(extension);
						} catch (NumberFormatException e) {
							allUsers.remove(extension);
						}
					}

					// Checked again because the numeric filter can remove every entry.
					if (allUsers.isEmpty()) return null;

					// The merged set replaces the personal roster. The pending subscribe list is
					// cleared only on success, so a failed update keeps numbers parked earlier.
					if (!PbxResultKt.isSuccess(PbxApiHelper.updatePersonalRoster(baseUrl(host, hostport), allUsers))) {
						Log.d("ROSTER_LOG", "Can't add users to roster: " + allUsers);
					}
					else {
						clearSubscribeThreadPresenceList();
						Log.i("ROSTER_LOG", "User [" + allUsers + "] added to roster");
					}
				} catch (Exception e) {
					Log.e(TAG, "Can't add user to roster", e);
				}
				return null;
			}
		}.execute(username, password, host, hostport);
	}

	/**
	 * Maps one AwayDndDefault block to UserFeatures: a status of "1" becomes true and any other
	 * value false. Forward values are copied as they are, and an empty mobility timeout becomes
	 * "0". The reject setting is applied only when present, leaving the UserFeatures default
	 * otherwise; any other missing section throws NullPointerException.
	 */
	public static UserFeatures getUserFeatures(PbxPersonalSettingsResult.Features.AwayDndDefault def) {
		final UserFeatures f = new UserFeatures();
		final PbxPersonalSettingsResult.Features.AwayDndDefault.FeaturesMap m = def.getDefault();

		f.setActivated(m.getActivated().getStatus().equals("1"));

		final PbxPersonalSettingsResult.StatusValue bcf = m.getBcf();
		String str = bcf.getValue();
		f.setBusyCallForwardEnabled(bcf.getStatus().equals("1"));
		f.setBusyCallForwardValue(str.length() == 0  ? "" : str);

		final PbxPersonalSettingsResult.StatusValue ucf = m.getUcf();
		str = ucf.getValue();
		f.setUnavailableCallForwardEnabled(ucf.getStatus().equals("1"));
		f.setUnavailableCallForwardValue(str.length() == 0  ? "" : str);

		final PbxPersonalSettingsResult.StatusValue fcf = m.getFcf();
		str = fcf.getValue();
		f.setForceCallForwardEnabled(fcf.getStatus().equals("1"));
		f.setForceCallForwardValue(str.length() == 0  ? "" : str);

		final PbxPersonalSettingsResult.StatusValue mext =  m.getMext();
		str =  mext.getValue();
		if(str.equals("")) {
			str = "0";
		}
		f.setMobilityTimeoutEnabled(mext.getStatus().equals("1"));
		f.setMobilityTimeoutValue(str);

		final PbxPersonalSettingsResult.Status mobConfirmation = m.getMobConfirmation();
		f.setMobilityConfirmationEnabled(mobConfirmation.getStatus().equals("1"));

		final PbxPersonalSettingsResult.Status emailMcn = m.getEmailMcn();
		f.setNotifyMissedCallsViaEmail(emailMcn.getStatus().equals("1"));

		final PbxPersonalSettingsResult.Status smsMcn = m.getSmsMcn();
		f.setNotifyMissedCallsViaSMS(smsMcn.getStatus().equals("1"));

		final PbxPersonalSettingsResult.Status cw = m.getCw();
		f.setCallWaiting(cw.getStatus().equals("1"));

		final PbxPersonalSettingsResult.Status reject = m.getReject();
		if (reject != null) {
			f.setREJECTEnabled(reject.getStatus().equals("1"));
		}

		return f;
	}

	/**
	 * Fetches the personal settings and distributes them into the static lists and into user.
	 * Function keys go to the static lists. Shared voicemail, the internal, external, whitelist
	 * and blacklist features, the contact-center data, mobile, email and the call-waiting tone go
	 * to user. The checkXxxSettings methods later compare the local preferences against the
	 * features stored here, so this call must come first.
	 */
	public static void getUserFeatures(final String host, final String hostport, final UserDetails user) throws Exception {
		PbxResult<PbxPersonalSettingsResult> response;
		try {
			response = PbxApiHelper.getPersonalSettings(baseUrl(host,hostport));
		} catch (UnauthorizedException e) {
			LinphoneActivity.instance().OnBlockGUI();
			throw e;
		}
		final PbxPersonalSettingsResult responseResult = response.getResult();

		// parseFunctionKeys runs before isFKEnabled is evaluated further down, which depends on
		// the refreshed key list.
		parseFunctionKeys(responseResult.getFKeys());
		parseSharedVoiceMail(responseResult.getShareDvm(), user);

		final PbxPersonalSettingsResult.Features f = responseResult.getFeatures();
		final PbxPersonalSettingsResult.Features.AwayDndDefault whitelistResult = f.getWhitelist();
		final PbxPersonalSettingsResult.Features.AwayDndDefault blacklistResult = f.getBlacklist();

		final UserFeatures internalUserFeatures = getUserFeatures(f.getInternal());
		final UserFeatures externalUserFeatures = getUserFeatures(f.getExternal());

		user.setInternalFeatures(internalUserFeatures);
		user.setExternalFeatures(externalUserFeatures);

		user.setContactCenter(responseResult.getContactCenter());

		// Whitelist and blacklist are kept only as a pair. If either one is missing, both are set
		// to null, which checkWhitelistSettings and checkBlackListSettings then meet as a null
		// default.
		if (whitelistResult != null && blacklistResult != null) {
			final UserFeatures whitlistFeatures = getUserFeatures(whitelistResult);
			final UserFeatures blacklistFeatures = getUserFeatures(blacklistResult);

			user.setWhitelistFeatures(whitlistFeatures);
			user.setBlacklistFeatures(blacklistFeatures);
		}
		else {
			user.setWhitelistFeatures(null);
			user.setBlacklistFeatures(null);
		}

		// The enabled flag is written before the UI task is queued, because that task reads
		// isFunctionKeysEnabled() to choose between enableFk and disableFk.
		LinphonePreferences.instance().setFunctionKeysEnabled(isFKEnabled());

		// Refreshes the function-key list, the history keys and the dialer button on the UI
		// thread. Each fragment is touched only if it exists, and an exception from
		// DialerContainer is logged instead of propagated.
		UIThreadDispatcher.dispatch(() -> {
			try {
				if(FKFragment.instance() != null) FKFragment.instance().updateList();
				if(HistorySimpleFragment.instance() != null) HistorySimpleFragment.instance().updateFunctionKeys();

				if (LinphonePreferences.instance().isFunctionKeysEnabled()) {
					DialerContainer.instance().enableFk();
				}else {
					DialerContainer.instance().disableFk();
				}

				DialerContainer.instance().updateDiallerButton(false);
			} catch (Exception e){
				e.printStackTrace();
			}
		});

		// The text "null" means no value and leaves the user's mobile or email unchanged.
		final PbxPersonalSettingsResult.Personal personal = responseResult.getPersonal();
		String str = personal.getMobilePhone();
		if (!str.equals("null")) {
			user.setMobile(str);
		}
		str = personal.getEmail();
		if (!str.equals("null")) {
			user.setEmail(str);
		}

		// Without a call-waiting tone section the tone defaults to on; with one, only status "1"
		// turns it on.
		final PbxPersonalSettingsResult.Status cwStatus = responseResult.getCwTone();
		if (cwStatus != null) {
			user.setPlayCWTone("1".equals(cwStatus.getStatus()));
		}
		else {
			user.setPlayCWTone(true);
		}
	}

	/**
	 * Sends a JSON settings patch, as built by the checkXxxSettings methods, to the PBX. An
	 * unauthorized answer blocks the GUI and is rethrown; other errors propagate.
	 */
	public static void saveUserFeatures(final String username, final String password, final String host, final String hostport, final String payload) {
        try {
            PbxApiHelper.updatePersonalSettings(baseUrl(host, hostport), payload);
        } catch (UnauthorizedException e) {
            LinphoneActivity.instance().OnBlockGUI();
            throw e;
        }
	}

	/**
	 * Builds a patch for the personal section from the email and mobile stored in the settings
	 * preferences. Each is included only when it differs from the value held in user. A changed
	 * email with an unchanged mobile gives {"personal":{"email":"<new value>"}}, and no
	 * differences give "".
	 */
	public static String checkPersonalSettings(final Context context, final UserDetails user) {
		final JSONObject items = new JSONObject();

		final SharedPreferences m = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		if (m != null) {
			try {
				final String email = m.getString("email", "");
				final String mobile = m.getString("mobile", "");

				// The stored mobile is sent under the server's key "mobilePhone", not under the
				// preference key "mobile".
				if (!user.getEmail().contentEquals(email)) items.put("email", email);
				if (!user.getMobile().contentEquals(mobile)) items.put("mobilePhone", mobile);
			} catch (JSONException e) {
				// ignored
			}
		}

		if (items.length() > 0) {
			try {
				final JSONObject someObj = new JSONObject();
				someObj.put("personal", items);
				return someObj.toString();
			} catch (JSONException e) {
				// ignored
			}
		}

		return "";
	}

	/**
	 * Compares the internal-call preferences with user.getInternalFeatures() and returns
	 * {"features":{"internal":{"default":{...}}}} holding only the changed entries, or "" when
	 * nothing changed. A forward entry is sent when either its checkbox or its text differs,
	 * always carrying both its value and a status of "1" or "0". Reject and call waiting carry
	 * only a status.
	 */
	public static String checkInternalSettings(final Context context, final UserDetails user) {
		final JSONObject items = new JSONObject();

		final SharedPreferences internal = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		if (internal != null) {
			try {
				final String busyCallForwardValue = internal.getString("bfEditText", "");
				final String unavailableCallForwardValue = internal.getString("ufEditText", "");
				final String forceCallForwardValue = internal.getString("ffEditText", "");
				final String mobilityTimeoutValue = internal.getString("mtEditText", "");

				final boolean busyCallForwardEnabled = internal.getBoolean("bfCheckBox", false);
				final String busyCallForwardStatus = busyCallForwardEnabled ? "1" : "0";
				final boolean unavailableCallForwardEnabled = internal.getBoolean("ufCheckBox", false);
				final String unavailableCallForwardStatus = unavailableCallForwardEnabled ? "1" : "0";
				final boolean forceCallForwardEnabled = internal.getBoolean("ffCheckBox", false);
				final String forceCallForwardStatus = forceCallForwardEnabled ? "1" : "0";
				final boolean callWaitingEnabled = internal.getBoolean("cwCheckBox", false);
				final String callWaitingStatus = callWaitingEnabled ? "1" : "0";
				final boolean mobilityTimeoutEnabled = internal.getBoolean("mtCheckBox", false);
				final String mobilityTimeoutStatus = mobilityTimeoutEnabled ? "1" : "0";
				final boolean rejectEnabled = internal.getBoolean("REJECTCheckBox", false);
				final String rejectStatus = rejectEnabled ? "1" : "0";

				// If the user has no internal features yet, the first comparison throws and the
				// catch below logs it. Since no entry has been added at that point, the method
				// returns "".
				final UserFeatures defaultValue = user.getInternalFeatures();

				if (rejectEnabled != defaultValue.isREJECTEnabled()) {
					JSONObject REJECT = new JSONObject();
					REJECT.put("status", rejectStatus);
					items.put("REJECT", REJECT);
				}
				// Example: bfCheckBox is on with bfEditText "200", while the server has busy
				// forwarding off with an empty value; this adds
				// "BCF":{"value":"200","status":"1"}.
				if (busyCallForwardEnabled != defaultValue.isBusyCallForwardEnabled() ||
					!busyCallForwardValue.contentEquals(defaultValue.getBusyCallForwardValue())) {
					JSONObject BCF = new JSONObject();
					BCF.put("value", busyCallForwardValue);
					BCF.put("status", busyCallForwardStatus);
					items.put("BCF", BCF);
				}
				if (unavailableCallForwardEnabled != defaultValue.isUnavailableCallForwardEnabled() ||
					!unavailableCallForwardValue.contentEquals(defaultValue.getUnavailableCallForwardValue())) {
					JSONObject UCF = new JSONObject();
					UCF.put("value", unavailableCallForwardValue);
					UCF.put("status", unavailableCallForwardStatus);
					items.put("UCF", UCF);
				}
				if (forceCallForwardEnabled != defaultValue.isForceCallForwardEnabled() ||
					!forceCallForwardValue.contentEquals(defaultValue.getForceCallForwardValue())) {
					JSONObject FCF = new JSONObject();
					FCF.put("value", forceCallForwardValue);
					FCF.put("status", forceCallForwardStatus);
					items.put("FCF", FCF);
				}
				// The mobility timeout is compared as text against String.valueOf of the stored
				// value, so "20" matches a stored 20, while "020" counts as a change.
				if (mobilityTimeoutEnabled != defaultValue.isMobilityTimeoutEnabled() ||
					!mobilityTimeoutValue.contentEquals(String.valueOf(defaultValue.getMobilityTimeoutValue()))) {
					JSONObject MEXT = new JSONObject();
					MEXT.put("value", mobilityTimeoutValue);
					MEXT.put("status", mobilityTimeoutStatus);
					items.put("MEXT", MEXT);
				}
				if (callWaitingEnabled != defaultValue.getCallWaiting()) {
					JSONObject CW = new JSONObject();
					CW.put("status", callWaitingStatus);
					items.put("CW", CW);
				}
			} catch (Exception e) {
				// An exception part-way through keeps the entries built so far, so a partial patch
				// can still be returned below.
				org.linphone.oldmediastream.Log.d("Warning Exception");
				e.printStackTrace();
			}
		}

		if (items.length() > 0) {
			try {
				final JSONObject defaultObj = new JSONObject();
				defaultObj.put("default", items);
				final JSONObject internalObj = new JSONObject();
                internalObj.put("internal", defaultObj);
				final JSONObject featureObj = new JSONObject();
                featureObj.put("features", internalObj);
				return featureObj.toString();
			} catch (Exception e) {
				org.linphone.oldmediastream.Log.d("Warning Exception");
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Does the same comparison as checkInternalSettings, using the preference keys prefixed with
	 * "e" and wrapping the result under "external". It also adds an "_ACTIVATED" status entry when
	 * the enable checkbox differs from the server's activated state.
	 */
	public static String checkExternalSettings(final Context context, final UserDetails user) {
		final JSONObject items = new JSONObject();

		final SharedPreferences external = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		if (external != null) {
			try {
				final String busyCallForwardValue = external.getString("ebfEditText", "");
				final String unavailableCallForwardValue = external.getString("eufEditText", "");
				final String forceCallForwardValue = external.getString("effEditText", "");
				final String mobilityTimeoutValue = external.getString("emtEditText", "");

				final boolean activatedEnabled = external.getBoolean("eEnaCheckBox", false);
				final String activatedStatus = activatedEnabled ? "1" : "0";
				final boolean busyCallForwardEnabled = external.getBoolean("ebfCheckBox", false);
				final String busyCallForwardStatus = busyCallForwardEnabled ? "1" : "0";
				final boolean unavailableCallForwardEnabled = external.getBoolean("eufCheckBox", false);
				final String unavailableCallForwardStatus = unavailableCallForwardEnabled ? "1" : "0";
				final boolean forceCallForwardEnabled = external.getBoolean("effCheckBox", false);
				final String forceCallForwardStatus = forceCallForwardEnabled ? "1" : "0";
				final boolean callWaitingEnabled = external.getBoolean("ecwCheckBox", false);
				final String callWaitingStatus = callWaitingEnabled ? "1" : "0";
				final boolean mobilityTimeoutEnabled = external.getBoolean("emtCheckBox", false);
				final String mobilityTimeoutStatus = mobilityTimeoutEnabled ? "1" : "0";
				final boolean rejectEnabled = external.getBoolean("eREJECTCheckBox", false);
				final String rejectStatus = rejectEnabled ? "1" : "0";

				final UserFeatures defaultValue = user.getExternalFeatures();

				if (rejectEnabled != defaultValue.isREJECTEnabled()) {
					JSONObject REJECT = new JSONObject();
					REJECT.put("status", rejectStatus);
					items.put("REJECT", REJECT);
				}
				if (busyCallForwardEnabled != defaultValue.isBusyCallForwardEnabled() ||
					!busyCallForwardValue.contentEquals(defaultValue.getBusyCallForwardValue())) {
					JSONObject BCF = new JSONObject();
					BCF.put("value", busyCallForwardValue);
					BCF.put("status", busyCallForwardStatus);
					items.put("BCF", BCF);
				}
				if (unavailableCallForwardEnabled != defaultValue.isUnavailableCallForwardEnabled() ||
					!unavailableCallForwardValue.contentEquals(defaultValue.getUnavailableCallForwardValue())) {
					JSONObject UCF = new JSONObject();
					UCF.put("value", unavailableCallForwardValue);
					UCF.put("status", unavailableCallForwardStatus);
					items.put("UCF", UCF);
				}
				if (forceCallForwardEnabled != defaultValue.isForceCallForwardEnabled() ||
					!forceCallForwardValue.contentEquals(defaultValue.getForceCallForwardValue())) {
					JSONObject FCF = new JSONObject();
					FCF.put("value", forceCallForwardValue);
					FCF.put("status", forceCallForwardStatus);
					items.put("FCF", FCF);
				}
				if (mobilityTimeoutEnabled != defaultValue.isMobilityTimeoutEnabled() ||
					!mobilityTimeoutValue.contentEquals(String.valueOf(defaultValue.getMobilityTimeoutValue()))) {
					JSONObject MEXT = new JSONObject();
					MEXT.put("value", mobilityTimeoutValue);
					MEXT.put("status", mobilityTimeoutStatus);
					items.put("MEXT", MEXT);
				}
				if (callWaitingEnabled != defaultValue.getCallWaiting()) {
					JSONObject CW = new JSONObject();
					CW.put("status", callWaitingStatus);
					items.put("CW", CW);
				}
				if (activatedEnabled != defaultValue.isActivated()) {
					JSONObject ACTIVATED = new JSONObject();
					ACTIVATED.put("status", activatedStatus);
					items.put("_ACTIVATED", ACTIVATED);
				}
			} catch (Exception e) {
				org.linphone.oldmediastream.Log.d("Warning Exception");
				e.printStackTrace();
			}
		}

		if (items.length() > 0) {
			try {
				final JSONObject defaultObj = new JSONObject();
				defaultObj.put("default", items);
				final JSONObject externalObj = new JSONObject();
				externalObj.put("external", defaultObj);
				final JSONObject featureObj = new JSONObject();
				featureObj.put("features", externalObj);
				return featureObj.toString();
			} catch (Exception e) {
				org.linphone.oldmediastream.Log.d("Warning Exception");
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Does the same comparison under "whitelist", using the "w"-prefixed keys, with one
	 * difference: a changed forward value counts only while that forward is enabled locally.
	 * Editing the number of a disabled forward therefore sends nothing. The mobility timeout is
	 * still compared by value, whatever its checkbox says.
	 */
	public static String checkWhitelistSettings(final Context context, final UserDetails user) {
		final JSONObject items = new JSONObject();

		final SharedPreferences whitelist = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		if (whitelist != null) {
			try {
				final String busyCallForwardValue = whitelist.getString("wbfEditText", "");
				final String unavailableCallForwardValue = whitelist.getString("wufEditText", "");
				final String forceCallForwardValue = whitelist.getString("wffEditText", "");
				final String mobilityTimeoutValue = whitelist.getString("wmtEditText", "");

				final boolean activatedEnabled = whitelist.getBoolean("wEnaCheckBox", false);
				final String activatedStatus = activatedEnabled ? "1" : "0";
				final boolean busyCallForwardEnabled = whitelist.getBoolean("wbfCheckBox", false);
				final String busyCallForwardStatus = busyCallForwardEnabled ? "1" : "0";
				final boolean unavailableCallForwardEnabled = whitelist.getBoolean("wufCheckBox", false);
				final String unavailableCallForwardStatus = unavailableCallForwardEnabled ? "1" : "0";
				final boolean forceCallForwardEnabled = whitelist.getBoolean("wffCheckBox", false);
				final String forceCallForwardStatus = forceCallForwardEnabled ? "1" : "0";
				final boolean callWaitingEnabled = whitelist.getBoolean("wcwCheckBox", false);
				final String callWaitingStatus = callWaitingEnabled ? "1" : "0";
				final boolean mobilityTimeoutEnabled = whitelist.getBoolean("wmtCheckBox", false);
				final String mobilityTimeoutStatus = mobilityTimeoutEnabled ? "1" : "0";
				final boolean rejectEnabled = whitelist.getBoolean("wREJECTCheckBox", false);
				final String rejectStatus = rejectEnabled ? "1" : "0";

				// getUserFeatures sets this to null when the PBX lacks the whitelist or blacklist
				// section. The first comparison then throws, the catch below logs it, and "" is
				// returned.
				final UserFeatures defaultValue = user.getWhitelistFeatures();

				if (rejectEnabled != defaultValue.isREJECTEnabled()) {
					JSONObject REJECT = new JSONObject();
					REJECT.put("status", rejectStatus);
					items.put("REJECT", REJECT);
				}
				// Example: wbfCheckBox is off on both sides and wbfEditText "300" differs from a
				// stored "200"; nothing is added. Switching the checkbox on sends
				// "BCF":{"value":"300","status":"1"}.
				if (busyCallForwardEnabled != defaultValue.isBusyCallForwardEnabled() ||
					(busyCallForwardEnabled && !busyCallForwardValue.contentEquals(defaultValue.getBusyCallForwardValue()))) {
					JSONObject BCF = new JSONObject();
					BCF.put("value", busyCallForwardValue);
					BCF.put("status", busyCallForwardStatus);
					items.put("BCF", BCF);
				}
				if (unavailableCallForwardEnabled != defaultValue.isUnavailableCallForwardEnabled() ||
					(unavailableCallForwardEnabled && !unavailableCallForwardValue.contentEquals(defaultValue.getUnavailableCallForwardValue()))) {
					JSONObject UCF = new JSONObject();
					UCF.put("value", unavailableCallForwardValue);
					UCF.put("status", unavailableCallForwardStatus);
					items.put("UCF", UCF);
				}
				if (forceCallForwardEnabled != defaultValue.isForceCallForwardEnabled() ||
					(forceCallForwardEnabled && !forceCallForwardValue.contentEquals(defaultValue.getForceCallForwardValue()))) {
					JSONObject FCF = new JSONObject();
					FCF.put("value", forceCallForwardValue);
					FCF.put("status", forceCallForwardStatus);
					items.put("FCF", FCF);
				}
				if (mobilityTimeoutEnabled != defaultValue.isMobilityTimeoutEnabled() ||
					!mobilityTimeoutValue.contentEquals(String.valueOf(defaultValue.getMobilityTimeoutValue()))) {
					JSONObject MEXT = new JSONObject();
					MEXT.put("value", mobilityTimeoutValue);
					MEXT.put("status", mobilityTimeoutStatus);
					items.put("MEXT", MEXT);
				}
				if (callWaitingEnabled != defaultValue.getCallWaiting()) {
					JSONObject CW = new JSONObject();
					CW.put("status", callWaitingStatus);
					items.put("CW", CW);
				}
				if (activatedEnabled != defaultValue.isActivated()) {
					JSONObject ACTIVATED = new JSONObject();
					ACTIVATED.put("status", activatedStatus);
					items.put("_ACTIVATED", ACTIVATED);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (items.length() > 0) {
			try {
				final JSONObject defaultObj = new JSONObject();
				defaultObj.put("default", items);
				final JSONObject whiteListObj = new JSONObject();
				whiteListObj.put("whitelist", defaultObj);
				final JSONObject featureObj = new JSONObject();
				featureObj.put("features", whiteListObj);
				return featureObj.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	/**
	 * Does the same comparison as checkWhitelistSettings under "blacklist", using the "b"-prefixed
	 * preference keys and user.getBlacklistFeatures() as the default.
	 */
	public static String checkBlackListSettings(final Context context, final UserDetails user) {
		final JSONObject items = new JSONObject();

		final SharedPreferences blacklist = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		if (blacklist != null) {
			try {
				final String busyCallForwardValue = blacklist.getString("bbfEditText", "");
				final String unavailableCallForwardValue = blacklist.getString("bufEditText", "");
				final String forceCallForwardValue = blacklist.getString("bffEditText", "");
				final String mobilityTimeoutValue = blacklist.getString("bmtEditText", "");

				final boolean activatedEnabled = blacklist.getBoolean("bEnaCheckBox", false);
				final String activatedStatus = activatedEnabled ? "1" : "0";
				final boolean busyCallForwardEnabled = blacklist.getBoolean("bbfCheckBox", false);
				final String busyCallForwardStatus = busyCallForwardEnabled ? "1" : "0";
				final boolean unavailableCallForwardEnabled = blacklist.getBoolean("bufCheckBox", false);
				final String unavailableCallForwardStatus = unavailableCallForwardEnabled ? "1" : "0";
				final boolean forceCallForwardEnabled = blacklist.getBoolean("bffCheckBox", false);
				final String forceCallForwardStatus = forceCallForwardEnabled ? "1" : "0";
				final boolean callWaitingEnabled = blacklist.getBoolean("bcwCheckBox", false);
				final String callWaitingStatus = callWaitingEnabled ? "1" : "0";
				final boolean mobilityTimeoutEnabled = blacklist.getBoolean("bmtCheckBox", false);
				final String mobilityTimeoutStatus = mobilityTimeoutEnabled ? "1" : "0";
				final boolean rejectEnabled = blacklist.getBoolean("bREJECTCheckBox", false);
				final String rejectStatus = rejectEnabled ? "1" : "0";

				final UserFeatures defaultValue = user.getBlacklistFeatures();

				if (rejectEnabled != defaultValue.isREJECTEnabled()) {
					JSONObject REJECT = new JSONObject();
					REJECT.put("status", rejectStatus);
					items.put("REJECT", REJECT);
				}
				if (busyCallForwardEnabled != defaultValue.isBusyCallForwardEnabled() ||
					(busyCallForwardEnabled && !busyCallForwardValue.contentEquals(defaultValue.getBusyCallForwardValue()))) {
					JSONObject BCF = new JSONObject();
					BCF.put("value", busyCallForwardValue);
					BCF.put("status", busyCallForwardStatus);
					items.put("BCF", BCF);
				}
				if (unavailableCallForwardEnabled != defaultValue.isUnavailableCallForwardEnabled() ||
					(unavailableCallForwardEnabled && !unavailableCallForwardValue.contentEquals(defaultValue.getUnavailableCallForwardValue()))) {
					JSONObject UCF = new JSONObject();
					UCF.put("value", unavailableCallForwardValue);
					UCF.put("status", unavailableCallForwardStatus);
					items.put("UCF", UCF);
				}
				if (forceCallForwardEnabled != defaultValue.isForceCallForwardEnabled() ||
					(forceCallForwardEnabled && !forceCallForwardValue.contentEquals(defaultValue.getForceCallForwardValue()))) {
					JSONObject FCF = new JSONObject();
					FCF.put("value", forceCallForwardValue);
					FCF.put("status", forceCallForwardStatus);
					items.put("FCF", FCF);
				}
				if (mobilityTimeoutEnabled != defaultValue.isMobilityTimeoutEnabled() ||
					!mobilityTimeoutValue.contentEquals(String.valueOf(defaultValue.getMobilityTimeoutValue()))) {
					JSONObject MEXT = new JSONObject();
					MEXT.put("value", mobilityTimeoutValue);
					MEXT.put("status", mobilityTimeoutStatus);
					items.put("MEXT", MEXT);
				}
				if (callWaitingEnabled != defaultValue.getCallWaiting()) {
					JSONObject CW = new JSONObject();
					CW.put("status", callWaitingStatus);
					items.put("CW", CW);
				}
				if (activatedEnabled != defaultValue.isActivated()) {
					JSONObject ACTIVATED = new JSONObject();
					ACTIVATED.put("status", activatedStatus);
					items.put("_ACTIVATED", ACTIVATED);
				}
				if (busyCallForwardEnabled != defaultValue.isBusyCallForwardEnabled() ||
					(busyCallForwardEnabled && !busyCallForwardValue.contentEquals(defaultValue.getBusyCallForwardValue()))) {
					JSONObject BCF = new JSONObject();
					BCF.put("value", busyCallForwardValue);
					BCF.put("status", busyCallForwardStatus);
					items.put("BCF", BCF);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (items.length() > 0) {
			try {
				final JSONObject defaultObj = new JSONObject();
				defaultObj.put("default", items);
				final JSONObject whiteListObj = new JSONObject();
				whiteListObj.put("blacklist", defaultObj);
				final JSONObject featureObj = new JSONObject();
				featureObj.put("features", whiteListObj);
				return featureObj.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	/**
	 * Builds {"contactCenter":{"enable":…,"statusSync":…,"callGroups":[…]}} from the given values,
	 * or returns "" when nothing differs from what user reports for context. A change is any
	 * difference in enable or statusSync, or in the active flag of a non-static group compared
	 * with the old group of the same id. Static groups are neither compared nor sent, and any
	 * exception, such as a group id that Integer.parseInt rejects, yields "".
	 */
	public static String checkContactCenterSettings(final Context context, final UserDetails user, final boolean contactCenterEnable, final boolean contactCenterStatusSync, final List<UserDetails.ContactCenterCallGroups> groups) {
		final JSONObject items = new JSONObject();
		final JSONArray ccArray = new JSONArray();
		try {
			items.put("enable", contactCenterEnable);
			items.put("statusSync", contactCenterStatusSync);

			boolean updated = user.isContactCenterEnable(context) != contactCenterEnable;
			if (user.isContactCenterStatusSync(context) != contactCenterStatusSync) updated = true;

			final List<UserDetails.ContactCenterCallGroups> old = user.getContactCenterCallGroups(context);

			for (UserDetails.ContactCenterCallGroups g : groups) {
				if (g.isStatic) continue;
				final UserDetails.ContactCenterCallGroups gId = user.getContactCenterCallGroupId(old, g.id);
				final JSONObject groupJSON = new JSONObject();
				// Group ids are held as strings locally but sent as JSON numbers, so "12" is
				// written as 12.
				groupJSON.put("id", Integer.parseInt(g.id));
				groupJSON.put("title", g.title);
				groupJSON.put("isStatic", g.isStatic);
				groupJSON.put("active", g.isActive);
				ccArray.put(groupJSON);
				if (gId.isActive != g.isActive) updated = true;
			}

			// The call-group array is added only after the change check. Since enable and
			// statusSync are always present, the object is never empty at the length check below.
			if (!updated) return "";
			items.put("callGroups", ccArray);

			if (items.length() > 0) {
				final JSONObject someObj = new JSONObject();
				someObj.put("contactCenter", items);
				return someObj.toString();
			}
		} catch (Exception e) {
			// ignored
		}

		return "";
	}

	/**
	 * Result callback of changeAvatar; both methods are called on the AsyncTask worker thread, not
	 * on the UI thread.
	 */
	public static interface ChangeAvatarCallback {
		void onSuccess();
		void onFailed(Exception e);
	}

	/**
	 * Uploads the image at filePath as the user's avatar on a background AsyncTask, using the
	 * current host and port. It then reports success, or the thrown exception, through callback,
	 * which may be null.
	 */
	public static void changeAvatar(final String filePath, final ChangeAvatarCallback callback) {
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... args) {
				try {
					final Context context = LinphoneManager.getContext();
	                final SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
					final String username = settings.getString("username", "");
					final String password = settings.getString("password", "");

					PbxHelper.changeAvatar(LinphonePreferences.instance().getCurrentHost(), LinphonePreferences.instance().getCurrentPort(), args[0]);
					if (callback != null) {
						callback.onSuccess();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null) {
						callback.onFailed(e);
					}
				}

				return null;
			}
		}.execute(filePath);
	}

	/**
	 * Decodes the file, scales it to 140 by 140 pixels without filtering and without keeping the
	 * aspect ratio, encodes it as PNG and uploads the bytes. If the file cannot be decoded,
	 * decodeFile returns null and createScaledBitmap throws; the public overload reports that
	 * through onFailed.
	 */
	private static void changeAvatar(final String host, final String hostport, final String filePath) throws IOException {
		Bitmap img;
		try (ByteArrayOutputStream bao = new ByteArrayOutputStream()) {
			Bitmap originalImg = BitmapFactory.decodeFile(filePath);
			img = Bitmap.createScaledBitmap(originalImg, 140, 140, false);
			img.compress(Bitmap.CompressFormat.PNG, 100, bao);

            try {
                PbxApiHelper.uploadAvatar(baseUrl(host, hostport), bao.toByteArray());
            } catch (UnauthorizedException e) {
                LinphoneActivity.instance().OnBlockGUI();
                throw e;
            }
        }
		
		// The local avatar cache is invalidated only after a successful upload, since any
		// exception leaves the method before this line.
		Glider.invalidateCacheForUserAvatar();

	}

    /**
     * Avatars and chat thumbnails share the general cache directory, so the cleaners below tell
     * them apart by file-name prefix.
     */
    protected static File getAvatarsCacheDirectory(Context context) {
		return getCacheDirectory(context);
	}

    /**
     * Dots in the host become underscores: host "a.b.c" gives "roster__a_b_c.txt" in the cache
     * directory.
     */
    public static File getRosterFile(Context context, String host) {
        String hostTransform = host.replace(".","_");
        return new File(getCacheDirectory(context).getPath()+File.separatorChar + "roster__"+hostTransform+".txt");
    }

	/**
	 * Prefers the app-specific external cache, which is null when shared storage is unavailable,
	 * and otherwise falls back to the internal cache.
	 */
	public static File getCacheDirectory(Context context) {
		if (context.getExternalCacheDir()!= null) {
			return context.getExternalCacheDir();
		}
		return context.getCacheDir();
	}
	

	/**
	 * Deletes every plain file directly inside the cache directory. File.delete does not recurse,
	 * so a subdirectory is removed only if it is already empty; a null listing means there is
	 * nothing to clean.
	 */
	public static void cleanCacheDirectory(Context context) {
		File[] files = PbxHelper.getCacheDirectory(context).listFiles();
		
		if (files == null) {
			return;
		}
		
		for (File f:files) {
			try {
				f.delete();
			} catch (Exception e) {
				org.linphone.oldmediastream.Log.e(TAG, "Exception occurs during cleaning cache directory", e);
			}
		}
		
	}

	/**
	 * Deletes cache files whose lowercased name contains "avatar_" and that were last modified
	 * more than one hour ago (1000 × 60 × 60 = 3,600,000 ms). Newer files stay, so recently
	 * fetched avatars are reused.
	 */
	public static void cleanOldAvatarCacheDirectory(Context context){
		try {
			File[] files = PbxHelper.getCacheDirectory(context).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File file, String s) {
					String avatarStr = "avatar_";
					return s.toLowerCase().contains(avatarStr);
				}
			});

			if (files == null) {
				return;
			}

			long date = System.currentTimeMillis();
			for (File f:files) {
				try {
					if(date - f.lastModified() > 1000 * 60 * 60) {
						f.delete();
					}

				} catch (Exception e) {
					org.linphone.oldmediastream.Log.e(TAG, "Exception occurs during cleaning cache directory", e);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Applies the same age-based cleanup to the "chat_thumb_" files written by
	 * setChatThumbnailCache, with a ten-day limit of 1000 × 60 × 60 × 24 × 10 = 864,000,000 ms.
	 */
	public static void cleanOldChatThumbsCacheDirectory(Context context){
		try {
			File[] files = PbxHelper.getCacheDirectory(context).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File file, String s) {
					String avatarStr = "chat_thumb_";
					return s.toLowerCase().contains(avatarStr);
				}
			});

			if (files == null) {
				return;
			}

			long date = System.currentTimeMillis();
			for (File f:files) {
				try {
					if(date - f.lastModified() > 1000L * 60 * 60 * 24 * 10) {
						f.delete();
					}

				} catch (Exception e) {
					org.linphone.oldmediastream.Log.e(TAG, "Exception occurs during cleaning cache directory", e);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Deletes every cached roster regardless of age; the "roster_" substring matches the
	 * "roster__" names built by getRosterFile.
	 */
	public static void cleanRosterCacheDirectory(Context context) {
		try {
			File[] files = PbxHelper.getCacheDirectory(context).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File file, String s) {
					String rosterStr = "roster_";
					return s.toLowerCase().contains(rosterStr);
				}
			});

			if (files == null) {
				return;
			}

			for (File f:files) {
				try {
					f.delete();
				} catch (Exception e) {
					org.linphone.oldmediastream.Log.e(TAG, "Exception occurs during cleaning cache directory", e);
				}
			}
		}catch (Exception e){
			org.linphone.oldmediastream.Log.e(TAG, "Exception occurs during cleaning cache directory", e);
		}
	}
	
	/**
	 * Public entry point that always passes auth as true.
	 */
	public static String getRosterContent(Context context, String host, String port, boolean isEJ15){
		return getRosterContent(context, host, true, port, isEJ15);
	}
    
    /**
     * Fetches the roster JSON, merging paged results into one document when isEJ15 is set. It
     * returns null when another call is already running, during failover, without a current or
     * given host, and on any error. Errors are logged and swallowed; an unauthorized answer also
     * blocks the GUI before the outer catch absorbs the rethrown exception.
     */
    private static String getRosterContent(Context context, String host, Boolean auth, String port, boolean isEJ15){
    	// A static flag rejects overlapping calls: a second caller gets null instead of waiting.
    	// Every return after the flag is set lies inside the try, so the finally block always
    	// clears it.
    	if(isUpdateRosterNow) {
    		return null;
    	}
    	isUpdateRosterNow = true;
    	try {
            // No roster is fetched while the app runs on a failover host.
            if (LinphoneManager.isFailover) {
                return null;
            }
    		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
			if (settings == null) {
                return null;
            }
 
	        final String connectingHost = LinphonePreferences.instance().getCurrentHost();
	        
	        if (connectingHost == null || connectingHost.isEmpty()) {
	        	return null;
	        }
	        
	    	org.linphone.oldmediastream.Log.i("getRosterContent: isEJ15 - " + isEJ15);
	        
	        if (!auth) {
                return null;
            }
	        
	        if (host == null || host.isEmpty()) {
                return null;
            }
	        
	        String jsonData;
            final String baseUrl = baseUrl(host, port);
	        
	        try {
				if (isEJ15) {
					jsonData = PbxApiHelper.fetchRosterEj15Json(baseUrl, 0, ROSTER_LIMIT);
				} else {
					jsonData = PbxApiHelper.fetchRosterJson(baseUrl);
				}
	        } catch (UnauthorizedException e) {
	        	LinphoneActivity.instance().OnBlockGUI();
	        	throw e;
	        }


	        // merge all roster pages into a single result
	        if (isEJ15) {
	        	// In paged mode the first response supplies "total", and the number of pages is
	        	// total divided by ROSTER_LIMIT, rounded up.
	        	final JSONObject res = new JSONObject(jsonData);
	        	final JSONObject result = res.getJSONObject("result");

				// Example: a total of 1200 with a limit of 500 gives 1200 / 500 = 2, and since 2 ×
				// 500 ≠ 1200 the count rises to 3 pages; the loop then fetches offsets 500 and
				// 1000. A total of 1000 gives exactly 2 pages.
				final int total = Integer.parseInt(result.getString("total"));
				int pages = 1;
				if (total > ROSTER_LIMIT) {
					pages = total / ROSTER_LIMIT;
					if (pages * ROSTER_LIMIT != total) {
						pages++;
					}
				}
				if (pages > 1) {
					final JSONArray records = result.getJSONArray("records");
					for (int i = 1; i < pages; i++) {
						final JSONObject obj = new JSONObject(PbxApiHelper.fetchRosterEj15Json(baseUrl, i * ROSTER_LIMIT, ROSTER_LIMIT));
						final JSONArray arr = obj.getJSONObject("result").getJSONArray("records");
						for (int j = 0; j < arr.length(); j++) {
							records.put(arr.getJSONObject(j));
						}
					}

					// The merged document keeps only "type", "records" and a recomputed "total",
					// so other fields of the first page's result are dropped. With a single page,
					// the original text is returned untouched.
					final JSONObject someObj = new JSONObject();
					someObj.put("type", "result");
					final JSONObject result2 = new JSONObject();
					result2.put("records", records);
					result2.put("total", records.length());
					someObj.put("result", result2);
					jsonData = someObj.toString();
				}
			}

			// An empty body is treated as a PBX too old for this API. The exception is caught
			// below like any other, so the caller still just sees null.
			if (jsonData.isEmpty()) {
	        	throw new LegacyVersionException();
	        }

	        org.linphone.oldmediastream.Log.d("ROSTER: ", jsonData);

	        return jsonData;
	    } catch (Exception e) {
			Log.e(TAG, "Exception occurs during getting roster", e);
	    } finally {
			isUpdateRosterNow  = false;
		}
    	return null;
    }
    
    /**
     * Checks that the settings preferences exist and then delegates to the host/port overload; any
     * failure yields null.
     */
    public static List<Colleague> findColleagues(Context context, String host, String port, String searchWord) {
        try {
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
            if (settings == null) {
                return null;
            }
            return findColleagues(host, port, searchWord);
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Searches colleagues by name, extension and department, asking for the first 100 matches, and
     * turns each record into a Colleague, leaving out the logged-in user. It returns null without
     * a host or on any error, and an unauthorized answer also blocks the GUI.
     */
    public static List<Colleague> findColleagues(String host, String port, String searchWord){
        try {
            if (host == null || host.isEmpty()) {
                return null;
            }
            PbxSearch<String> search = new PbxSearch<String>(searchWord, new HashSet<String>(){{
                add("name");
                add("extension");
                add("department");
            }});

            String jsonData;
            try {
                jsonData = PbxApiHelper.fetchColleaguesJson(baseUrl(host, port), 0, 100, null, search);
            } catch (UnauthorizedException e) {
                LinphoneActivity.instance().OnBlockGUI();
                throw e;
            }

            if (jsonData.isEmpty()) {
                throw new LegacyVersionException();
            }

            JSONObject res = new JSONObject(jsonData);
            JSONObject result = res.getJSONObject("result");
            JSONArray colleagues = null;
            // Results are read from "colleagues" when present and otherwise from "records"; if
            // neither exists, getJSONArray throws and the method returns null.
            try {
                colleagues = result.getJSONArray("colleagues");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (colleagues == null) {
                colleagues = result.getJSONArray("records");
            }
            if (colleagues == null) {
                return null;
            }
            List<Colleague> findColleagues = new ArrayList<>(colleagues.length());
            for (int i = 0; i < colleagues.length(); i++) {
                JSONObject obj = colleagues.getJSONObject(i);

                long id = Long.parseLong(obj.getString("id"));
                String name = obj.getString("name");
                String extension = obj.getString("extension");
                String mobilePhone = obj.getString("mobilePhone");
                String email = obj.getString("email");
                String group = obj.getString("groupDn");
                long lastRequest = System.currentTimeMillis();
                String jidStr = null;

                // The own record is recognized by comparing its numeric id with the uid in
                // LinphoneManager's current details.
                if (id == Long.parseLong(LinphoneManager.getInstance().mDetails.getUid())) {
                    continue;
                }

                // A missing "jid" leaves jidStr null, so the jid is derived from the extension
                // instead. If that also throws, the colleague is kept with a null jid.
                try {
                    jidStr = obj.getString("jid");
                } catch (Exception e) {
                }

                try {
                    if (jidStr == null) {
                        jidStr = UserDetails.getJidFromExtension(extension);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Colleague col = new Colleague(id, extension, name, group, mobilePhone, email, lastRequest, jidStr);
                findColleagues.add(col);
            }
            return findColleagues;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	/**
	 * Stores the list as a JSON array string under key in the default preferences. An empty list
	 * stores null, which SharedPreferences treats as removing the key, and commit writes
	 * synchronously.
	 */
	public static void setStringArrayPref(Context context, String key, ArrayList<String> values) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		JSONArray a = new JSONArray();
		for (int i = 0; i < values.size(); i++) {
			a.put(values.get(i));
		}
		if (!values.isEmpty()) {
			prefs.putString(key, a.toString());
		} else {
			prefs.putString(key, null);
		}
		prefs.commit();
	}
	/**
	 * Reverses setStringArrayPref: a missing key, or text that is not a JSON array, gives an empty
	 * list rather than null.
	 */
	public static ArrayList<String> getStringArrayPref(Context context, String key) {
		ArrayList<String> urls = new ArrayList<>();
		try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String json = prefs.getString(key, null);
            if (json != null) {
                try {
                    JSONArray a = new JSONArray(json);
                    for (int i = 0; i < a.length(); i++) {
                        String url = a.optString(i);
                        urls.add(url);
                    }
                } catch (JSONException e) {
                    org.linphone.oldmediastream.Log.d("Warning Exception");
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
		    e.printStackTrace();
        }
		return urls;
	}

	/**
	 * The marker "VOICEMAIL" is shown only as the hint. When the stored forward equals it,
	 * including when nothing is stored, the field is cleared; otherwise the stored target fills
	 * the field.
	 */
	public static void getCallForward(EditText v, SharedPreferences settings, String key){
		String def = "VOICEMAIL";		
		String callForward =  settings.getString(key, def);
		v.setHint(def);
		if(callForward.equals(def)){
			v.getText().clear();
		}else{
			v.setText(callForward);
		}
	}

    /**
     * Inverse of getCallForward: an empty or null field is saved as "VOICEMAIL", so a cleared
     * field reads back as empty with the hint.
     */
    public static void setCallForward(String setCallForward, SharedPreferences.Editor pref, String key){
        String def = "VOICEMAIL";
        if(setCallForward != null && !setCallForward.isEmpty()){
            pref.putString(key, setCallForward);
        }else{
            pref.putString(key, def);
        }
    }
    
    /**
     * Loads one page of call history for the current host and port and the logged-in user's
     * details; returns null during failover.
     */
    public static List<SyntheticCallLog> getCallLogs(int limit, int offset) throws Exception {
		if (LinphoneManager.isFailover) {
            return null;
        }
		Context context = LinphoneManager.getContext();
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
        final String username = settings.getString("username", "");
        final String password = settings.getString("password", "");
        return PbxHelper.getCallHistory(LinphonePreferences.instance().getCurrentHost(), LinphonePreferences.instance().getCurrentPort(), LinphoneManager.getInstance().mDetails, limit, offset);
    }
    
    /**
     * Turns a call-history response into SyntheticCallLog entries. An empty body throws
     * LegacyVersionException, and a body without result.records throws ServerErrorException with
     * the raw text. A record whose required fields are missing is logged and skipped, while the
     * other records are kept.
     */
    public static List<SyntheticCallLog> parseCallHistoryData(String jsonData) throws Exception {
        if (jsonData.equals("")){
            throw new LegacyVersionException();
        }
        // The call direction is decided by comparing this username, taken from the stored JID or
        // extension, with each record's from_number.
        String jidOrExtension = LinphonePreferences.instance().getJidUser();
        
        final String username = LinphoneUtils.getUsernameFromAddress(jidOrExtension);
        
        List<SyntheticCallLog> array = new ArrayList<>();
        try {
        	JSONObject res = new JSONObject(jsonData);
			JSONObject result = res.getJSONObject("result");
            JSONArray a = null;
            a = result.getJSONArray("records");
            SimpleDateFormat sdfTimezone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < a.length(); i++) {
            	try {
            		JSONObject obj = a.getJSONObject(i);
                    
                    SyntheticCallLog sc = new SyntheticCallLog();

                    String src = obj.getString("from_number");
                    sc.setSrc(src);
                    sc.setDst(obj.getString("to_number"));

                    // timezone, id and type are optional; each is read in its own try, so a
                    // missing one only leaves that field unset.
                    String timeZone = null;
                    try{
                        timeZone = obj.getString("timezone");
                        sc.setTimeZone(timeZone);
                    }catch (Exception e){
                    }
                    try {
                        int logId = Integer.parseInt(obj.getString("id"));
                        sc.setLogId(logId);
                    }catch (Exception e){
                    }

                    try {
                        sc.setType(obj.getString("type"));
                    }catch (Exception e){
                    }

                    // faxdata is split on "|", and the file name is the part of the second field
                    // after its first colon, so "x|subject:report.pdf" gives "report.pdf". All
                    // three optional fields share this try, so faxdata without a "|" throws at
                    // fd[1] and also skips userfield and dcontext.
                    try {
						String faxData = obj.getString("faxdata");
                        if(faxData != null && !faxData.isEmpty()) {
                        	String[] fd = faxData.split("[|]");
                            sc.setFaxData(fd);
                            String fileSubject = fd[1];
                            if(fileSubject != null && !fileSubject.isEmpty()) {
								sc.setFaxFile(fileSubject.substring(fileSubject.indexOf(":") + 1));
							}
                        }

                        String userfield = obj.getString("userfield");
                        if (userfield != null && !userfield.isEmpty()){
                            sc.parseRecordsData(userfield);
                        }

                        String dcontext = obj.getString("dcontext");
                        if (dcontext != null && !dcontext.isEmpty()){
                            sc.setOutgoingfax("outgoingfax".equals(dcontext));
                        }
                    }catch (Exception e){
                    }

					// A record whose from_number equals the own username is outgoing and takes
					// to_name; every other record is incoming and takes from_name.
					if (username.equals(src)) {
						sc.setDirection(Call.Dir.Outgoing);
                        sc.setName(obj.getString("to_name"));
					} else {
						sc.setDirection(Call.Dir.Incoming);
                        sc.setName(obj.getString("from_name"));
					}

					if (sc.getDir() == Call.Dir.Incoming) {
						// Because && binds tighter than ||, an incoming call is marked missed on
						// NO ANSWER or FAILED whatever its duration, but on BUSY only when billsec
						// is "0". Other dispositions keep the default status.
						if (obj.getString("disposition").equals("NO ANSWER") ||
								obj.getString("disposition").equals("FAILED") ||
								obj.getString("disposition").equals("BUSY") && obj.getString("billsec").equals("0"))
							sc.setStatus(Call.Status.Missed);
					}

					sc.setOrganization(obj.getString("organization"));

                    // With a timezone, the start text and the zone are parsed together using the Z
                    // pattern; otherwise start is read in the device's default time zone. A parse
                    // failure leaves start and duration unset but still keeps the record.
                    try {
                        if(timeZone != null && !timeZone.isEmpty()) {
							long time = sdfTimezone.parse(obj.getString("start") + " " + timeZone).getTime();
							sc.setStartDate(time);
						}else {
							long time = sdf.parse(obj.getString("start")).getTime();
							sc.setStartDate(time);
						}
                        int callDuration = Integer.parseInt(obj.getString("billsec"));
						sc.setCallDuration(callDuration);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    array.add(sc);
                }catch (Exception e){
                	e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            throw new ServerErrorException(jsonData);
        }
        return array;
    }
    
    /**
     * Picks the legacy history endpoint when compareVersionFirmware reports the firmware older
     * than the listed version. It stores the raw JSON in preferences before parsing and returns
     * the parsed list; unauthorized answers block the GUI and are rethrown.
     */
    public static List<SyntheticCallLog> getCallHistory(final String address, final String port, final UserDetails user,  int limit, int offset) throws Exception {
        boolean useLegacy = LinphoneUtils.compareVersionFirmware(user.getVersion(), "3.83.34015.51") < 0;
        String jsonData;


        try {
            jsonData = PbxApiHelper.fetchCallHistoryJson(baseUrl(address, port), offset, limit, useLegacy);
            LinphonePreferences.instance().setHistoryCallData(jsonData);
        } catch (UnauthorizedException e) {
        	LinphoneActivity.instance().OnBlockGUI();
        	throw e;
        }

        return parseCallHistoryData(jsonData);
    }
    
    /**
     * Requests a service token for "FileStorage" and returns its token string.
     */
    public static String getFileTransferToken(String address, String port) throws Exception{
    	final String baseUrl = baseUrl(address, port);
        final PbxResult<WxServiceTokenResult> res = AuthServiceApiHelper.fetchServiceToken(baseUrl, "FileStorage");

        return res.getResult().getToken();
    }
    
    
    /**
     * Builds the conference link from CONFERECE_URL: the host passed through hostPortToStringURL
     * without a port, then the given port, then the conference id.
     */
    public static String getConferenceUrl(String confId, String host, String port) {
        final String resultHost = LinphoneUtils.hostPortToStringURL(host, null);
        return String.format(CONFERECE_URL, resultHost, port, confId);
    }
    
    /**
     * Collects candidate hosts in order: the connecting host, the saved host, then the failover
     * hosts during failover or the main hosts otherwise. Only hosts containing the domain constant
     * are kept, without duplicates. It returns the one that getIdOnlineHostFast reports online,
     * and a negative index falls back to the connecting host.
     */
    public static String getActiveHost() {
    	Context context = LinphoneManager.getContext();
    	String connectingHost = LinphonePreferences.instance().getCurrentHost();
    	SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
        String savedHost = settings.getString("host", "");
        
        final List<String> hosts = new ArrayList<>();

        if (connectingHost != null && !connectingHost.isEmpty() && connectingHost.contains(BELRIBEX_DOMAIN)) {
			hosts.add(connectingHost);
		}
        
        if (savedHost !=null && !savedHost.isEmpty() && !hosts.contains(savedHost) && savedHost.contains(BELRIBEX_DOMAIN)) {
			hosts.add(savedHost);
		}
        
        final List<String> failovers  = LinphoneManager.isFailover ? LinphonePreferences.instance().getFailoverHosts() : LinphonePreferences.instance().getMainHosts();
        for (String failover : failovers) {
        	if (failover != null && !failover.isEmpty() && !hosts.contains(failover) && failover.contains(BELRIBEX_DOMAIN)) {
        		hosts.add(failover);
        	}
        }
        
        String port = LinphonePreferences.instance().getCurrentPort();

        int activeHost = LinphoneManager.getInstance().getIdOnlineHostFast(hosts, port);
        if (activeHost < 0) {
        	return connectingHost;
        }
        
        return hosts.get(activeHost);
    }

    /**
     * Fetches a personal token for the host; there is no unauthorized handling here, so exceptions
     * reach the caller.
     */
    public static String getPersonalToken(final String host, final String port) {
    	return PbxApiHelper.fetchPersonalToken(baseUrl(host, port)).getResult().getToken();
    }

	/**
	 * Returns the running transfer registered under fileName, or null when none is registered.
	 */
	public static ThreadFileTransfer getLoadThreadFileTransfer(String fileName) {
    	return fsLoadThreadsMap.get(fileName);
    }

    /**
     * Cancels and unregisters the transfer for fileName; unknown names are ignored.
     */
    public static void stopLoadThreadFileTransfer(String fileName) {
    	ThreadFileTransfer t = fsLoadThreadsMap.get(fileName);
    	if (t != null) {
    		t.cancel();
    		fsLoadThreadsMap.remove(fileName);
    	}
    }

    /**
     * The transfer is registered only when its start call succeeds, so a download that fails to
     * start leaves no entry to cancel or count.
     */
    public static void startDownloadTransferFile(Context context, String host, String fileName, ThreadFileTransfer.TransferThreadEvetns threadEvent, Message message, MessagesDataSource messageDS, AudioPlayer audioPlayer, DownloadThreadFileTransfer.FileDownloadListener fileDownloadListener){
        DownloadThreadFileTransfer threadFileTransfer = new DownloadThreadFileTransfer(context);
        if (threadFileTransfer.start(host, fileName, threadEvent, message, messageDS, audioPlayer, fileDownloadListener)) {
            fsLoadThreadsMap.put(fileName, threadFileTransfer);
        }
    }

    public static void startUploadTransferFile(String fileName, ThreadFileTransfer.TransferThreadEvetns threadEvent, Message message, IChat currentChat, MessagesDataSource messageDS, int tryNumber){
        UploadThreadFileTransfer threadFileTransfer = new UploadThreadFileTransfer();
        if (threadFileTransfer.start(fileName, threadEvent, message, currentChat, messageDS, tryNumber)) {
            fsLoadThreadsMap.put(fileName, threadFileTransfer);
        }
    }

    /**
     * Reports whether the volume holding path has strictly more free space than fileSize plus
     * every registered download, each with a 15% margin. Example: a 100 MB file with one 200 MB
     * download pending needs more than 115 + 230 = 345 MB free. Uploads are skipped, and any
     * exception answers false.
     */
    public static boolean isFreeSpace(String path, long fileSize){
        try {
            File dir = new File(path);
            long availableFreeSpace = dir.getFreeSpace();
            long neededFreeSpace = 0;
            // The compound assignment truncates the float product to a long.
            neededFreeSpace += fileSize * 1.15F;
            for (Map.Entry<String, ThreadFileTransfer> iterator : fsLoadThreadsMap.entrySet()) {
                if(iterator.getValue() instanceof UploadThreadFileTransfer) continue;
                DownloadThreadFileTransfer fileTransfer = (DownloadThreadFileTransfer) iterator.getValue();
                neededFreeSpace += fileTransfer.getFileLength() * 1.15F;
            }
            if(availableFreeSpace > neededFreeSpace){
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registers a new file with the file service at the current host and returns its upload URL.
     * size must be a decimal count of bytes, or Long.parseLong throws.
     */
    public static String createNewFileToFS(String fn, String size, String mimeType, String token, String id) throws Exception{
        final String baseUrl = baseUrl(LinphonePreferences.instance().getCurrentHost(), LinphonePreferences.instance().getCurrentPort());
        final PbxResult<FsNewFileResult> res = FileServiceApiHelper.addFile(baseUrl, fn, mimeType, Long.parseLong(size));

        return res.getResult().getUploadUrl();
    }

    /**
     * Writes the bitmap as a lossless PNG to chat_thumb_<md5>.png in the cache directory. A null
     * bitmap or a failed compression throws IOException, and on the compression-failure path the
     * stream is closed before the throw.
     */
    public static void setChatThumbnailCache(final Context context, final Bitmap imageBitmap, final String md5) throws Exception {
    	org.linphone.oldmediastream.Log.i("setChatThumbnail: " + md5);
		if (imageBitmap == null) {
			throw new IOException("Failed to save avatar on a file system.");
		}

    	File chatFilePath = getChatThumbnailCachePath(context, md5);

        FileOutputStream myOutWriter =  new FileOutputStream(chatFilePath);

        if (!imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, myOutWriter)) {
            myOutWriter.close();
			throw new IOException("Failed to save avatar on a file system.");
        }
        myOutWriter.close();
		
	}
	
	/**
	 * Returns the cached thumbnail for md5, or null when no file exists or decoding fails.
	 */
	public static Bitmap getChatThumbnailCache(final Context context, final String md5) {
        File chatFilePath = getChatThumbnailCachePath(context, md5);
		
		if (!chatFilePath.exists()) return null;

	    final BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
	    bitmapOpt.inDither = false;
	    bitmapOpt.inPurgeable = true;
	    bitmapOpt.inInputShareable = true;
	    
		return BitmapFactory.decodeFile(chatFilePath.getAbsolutePath(), bitmapOpt);
	}
	
	/**
	 * The one place that defines thumbnail file names, matching the "chat_thumb_" filter of
	 * cleanOldChatThumbsCacheDirectory.
	 */
	public static File getChatThumbnailCachePath(final Context context, final String md5){
		return new File(getAvatarsCacheDirectory(context).getPath() + File.separatorChar + "chat_thumb_" + md5 + ".png");
	}

    /**
     * Decodes f at a power-of-two sample size chosen to stay at or above width by height, then
     * rotates it to match its EXIF orientation. Returns null on any error.
     */
    public static Bitmap decodeFile(File f, int width, int height) {
        try {
            // Only the 90, 180 and 270 degree orientations are handled; any other orientation
            // leaves rotate at 0.
            ExifInterface orientation = new ExifInterface(f.getAbsolutePath());
            int rotate = 0;
            try {
                int exifOrientation = orientation.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            int sampleSize = 1;
            //Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels, so the sample size
            // can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            //Find the correct scale value. It should be the power of 2.

            int heightTmp = options.outHeight;
            int widthTmp = options.outWidth;
            // The sample size doubles while both half-dimensions, divided by it, still reach the
            // target. Example: 4000 by 3000 scaled toward 1000 by 750 gives halves 2000 and 1500.
            // Sizes 1 and 2 pass the check (at 2: 1000 ≥ 1000 and 750 ≥ 750), so the size reaches
            // 4, where it fails. The decode is therefore 1000 by 750.
            if (heightTmp > height || widthTmp > width){
                final int halfHeight = heightTmp / 2;
                final int halfWidth = widthTmp / 2;
                while ((halfHeight / sampleSize) >= height
                        && (halfWidth / sampleSize) >= width) {
                    sampleSize *= 2;
                }
            }

            //Decode with inSampleSize
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;

            Bitmap bitmap;
            try (FileInputStream in = new FileInputStream(f)) {
                bitmap = BitmapFactory.decodeStream(in, null, options2);
            }

            // The rotation builds a new bitmap through a matrix, so width and height swap for 90
            // and 270 degrees.
            if (rotate > 0){
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, false);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Sends a picked file to the chat. The file's size, name and MIME type are read off the UI
     * thread. Then, on the UI thread, it creates an outgoing message, stores it, starts the upload
     * when the file is under ONE_HUNDRED_MEGABYTES, shows the message and notifies the messaging
     * list.
     */
    public static void sendFile(final IChat currentChat, final String justPickedFile, final ChatActivity fragment) {
    	final ContentResolver cr = fragment.getContentResolver();
    	final Uri uri = Uri.parse(justPickedFile);
		// A persistable read grant is requested for the URI. Providers that do not offer one throw
		// SecurityException, which is ignored.
		try {
			cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} catch (SecurityException ignored) {
		}

        new Thread(() -> {
            try {
                final MessagesDataSource messagesDataSource = MessagesDataSource.getInstance();
                final FileUtils.FileInfo fileInfo = FileUtils.getUriFileInfo(cr, uri);

				fragment.runOnUiThread(() -> {
					// A fresh stanza id identifies the outgoing message, and url and thumbnail
					// start empty.
					String messageID = StanzaIdUtil.newStanzaId();
					Message m = new Message(messageID, Message.Direction.OUTGOING, new Date(), "", false);
					m.setFile(true);
					m.setFileSavePath(justPickedFile);
					m.setUrl("");
					m.setThumbnail("");
					m.setSize(String.valueOf(fileInfo.size));
					m.setFileNname(fileInfo.name);
					m.setFileType(fileInfo.mimeType);

					// For group chats the message also records the room's JID.
					if(currentChat.isGroupChat()){
						m.setGroupChatJid(currentChat.getJid());
					}
					messagesDataSource.insertOutgoingMessage(currentChat, m, false);
					// Files of 104,857,600 bytes or more are stored and displayed, but no upload
					// is started.
					if (fileInfo.size < ONE_HUNDRED_MEGABYTES) {
						PbxHelper.startUploadTransferFile(justPickedFile, null, m, currentChat, messagesDataSource, 1);
					}
					fragment.displayMessage(m);

					try {
						MessagingFragment.instanceAlt.onMessageReceived(currentChat, m);
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
            } catch (Exception e) {
				e.printStackTrace();
            } finally {
				try {
					cr.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch (SecurityException ignored) {
				}
			}
        }).start();
    }


    public static String getExternalStorageDirectory(Context context){
        return getExternalStorageDirectory(context, null);
    }

    /**
     * Returns the app-specific external directory for path, falling back to the internal files
     * directory when external storage is unavailable.
     */
    public static String getExternalStorageDirectory(Context context, String path){
        File file = context.getExternalFilesDir(path);
        if(file != null) return file.getAbsolutePath();
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getFullSavePath(Context context, String name){
        return getFullSavePath(context, name, true);
    }
    /**
     * Chooses where a received file is saved. Image names go under the pictures subfolder of the
     * app's external files directory, created on demand; other files go under its downloads
     * directory. The name is lowercased first, so "Photo.JPG" is saved as "photo.jpg", and with
     * getFreename set the path goes through getFreeName so no existing file is overwritten.
     */
    public static String getFullSavePath(Context context, String name, boolean getFreename){
        String savePath = null;
        try {
            name = name.toLowerCase();
            if (FileUtils.isImageFile(name)) {
                String imagesDirectory = getExternalStorageDirectory(context) + File.separator + BELRIBEX_IMAGE;
                File imagesDirectoryFile = new File(imagesDirectory);
                boolean allDirExist = imagesDirectoryFile.exists();
                if (!allDirExist) {
                    allDirExist = imagesDirectoryFile.mkdirs();
                }
                if(allDirExist) {
                    savePath = imagesDirectory + File.separator + name;
                }
            } else {
                String downloadDirectory = getExternalStorageDirectory(context, Environment.DIRECTORY_DOWNLOADS);
                savePath = downloadDirectory + File.separator + name;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(getFreename){
            return getFreeName(savePath);
        }
        return savePath;
    }

    /**
     * Works like getFullSavePath for voice notes: a lowercased name in the music subfolder of the
     * app's external files directory, made unique with getFreeName.
     */
    public static String getFullSaveVoiceNotesPath(Context context, String name){
        String savePath = null;
        try {
            name = name.toLowerCase();
            String voiceNotesDirectory = getExternalStorageDirectory(context) + File.separator + BELRIBEX_VOICE_NOTES;
            File voiceNotesDirectoryFile = new File(voiceNotesDirectory);
            boolean allDirExist = voiceNotesDirectoryFile.exists();
            if (!allDirExist) {
                allDirExist = voiceNotesDirectoryFile.mkdirs();
            }
            if(allDirExist) {
                savePath = voiceNotesDirectory + File.separator + name;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return getFreeName(savePath);
    }

    /**
     * Returns name if no such file exists. Otherwise it inserts "_0", "_1" and so on before the
     * last dot until a free path is found, and returns null after 1,000,000 tries. For an existing
     * "/d/a.txt" the first attempt is "/d/a_0.txt"; a name without a dot gets the suffix at its
     * end.
     */
    public static String getFreeName(String name) {
        File nameFile = new File(name);
        if(!nameFile.exists()){
            return name;
        }
        String newName;
        final int idx = name.lastIndexOf(".");
        final String end = idx < 0 ? "" : name.substring(idx);
        final String start = idx < 0 ? name : name.substring(0, idx);
        for (int i = 0; i < 1000000; i++) {
            nameFile = new File(start + "_" + i + end);
            if(!nameFile.exists()){
                newName = nameFile.getAbsolutePath();
                return newName;
            }
        }
        return null;
    }

    /**
     * Returns a thumbnail for the image URL, taken from the cache when present and otherwise
     * downloaded, decoded and cached. The cache key is the decimal form of src.hashCode(); a
     * download or decode failure gives null.
     */
    public static Bitmap downloadFiletTumbnail(String src) {
        if(src == null){
            return null;
        }
        Bitmap bmp = PbxHelper.getChatThumbnailCache(LinphoneManager.getContext(), String.valueOf(src.hashCode()));
        if (bmp != null) {
            return bmp;
        }
        try {
            URL url = new URL(src);
            URLConnection connection = url.openConnection();

            try (InputStream input = connection.getInputStream()) {
                bmp = BitmapFactory.decodeStream(input);
            }
            PbxHelper.setChatThumbnailCache(LinphoneManager.getContext(), bmp, String.valueOf(src.hashCode()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }
    /**
     * Reverse-geocodes the coordinates through GeoDataManager and returns an Address whose first
     * line is "locality, region, country, postal code". Returns null when the full address is
     * empty.
     */
    public static Address getStringFromLocation(double lat, double longt){
		Location location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(longt);
		AddressResult address = GeoDataManager.getAddress(location);
		if(address.getFull_address().isEmpty()){
			return null;
		}
		Address addressA = new Address(Locale.getDefault());
		addressA.setAddressLine(0, String.format("%s, %s, %s, %s", address.getLocality(),
				address.getAdministrative_area_level_1(),
				address.getCountry(),
				address.getPostal_code()));

		return addressA;
    }

    /**
     * Returns that first address line, or "" when geocoding throws or finds nothing.
     */
    public static String locationToAdress(double lat, double longt){
        Address address;
        try {
            address = getStringFromLocation(lat,longt);
        }catch (Exception e){
            e.printStackTrace();
            address = null;
        }
        if (address == null) return "";
        String strGeo = "";
        try {
            strGeo += address.getAddressLine(0);
        }catch (Exception e){
        }
        return strGeo;
    }

    /**
     * Pushes a presence status to the PBX: "mur", "away" and "dnd" map to their PbxPersonalStatus
     * values, and any other text maps to Available. On success, the sent status and message are
     * remembered for updateCallStatusInPbx's comparisons and true is returned. On failure, the
     * GSM-call flag set beforehand is switched to the opposite of isGSMCall and false is returned.
     */
    public static boolean sendCallStatus(String host, String hostport, String status, String until, String message, final boolean isGSMCall) {
        final String errorLogString = "status: " + status
                + "   until: " + until
                + "   message: " + message;
        try {
            LinphonePreferences.instance().setSendGSMStataus(isGSMCall);
            final PbxPersonalStatus st;
            switch (status) {
                case "mur":
                    st = PbxPersonalStatus.Mur;
                    break;

                case "away":
                    st = PbxPersonalStatus.Away;
                    break;

                case "dnd":
                    st = PbxPersonalStatus.Dnd;
                    break;

                default:
                    st = PbxPersonalStatus.Available;
                    break;
            }

            final String baseUrl = baseUrl(host, hostport);
            PbxApiHelper.updatePersonalPresence(baseUrl, st, message, until);

            LinphonePreferences.instance().setLastSendCallStatusVal(status);
            LinphonePreferences.instance().setLastSendCallStatusMessageVal(message);

            Log.i("PhoneCallService","sendCallStatus: " + errorLogString);
            return true;
        } catch (Exception e) {
            Log.e("PhoneCallService", "Send call status failed: " + errorLogString, e);
        }
        LinphonePreferences.instance().setSendGSMStataus(!isGSMCall);
        return false;
    }

    /**
     * Mirrors a mobile-network call state into PBX presence on a new thread. A non-idle state
     * sends the configured in-call status and message, and idle restores the user's last presence;
     * either is skipped when the last sent status and message already match. Nothing is sent for a
     * null state, when the firmware lacks HTTP phone status, when sending is switched off, during
     * failover, or while blockIGUI is true or absent.
     */
    public static void updateCallStatusInPbx(final Context context, final String mTelephonyState){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(mTelephonyState == null) return;
                if (!LinphonePreferences.instance().isHTTPPhoneStatusSupported()) return;
                if (!LinphonePreferences.instance().isSendCallStatus()) return;
                if(LinphoneManager.isFailover) return;
                String lastState;
                String lastStateMessage;
                String until;

                lastState = LinphonePreferences.instance().getLastSendCallStatusVal();
                lastStateMessage = LinphonePreferences.instance().getLastSendCallStatusMessageVal();
                until = LinphonePreferences.instance().getLastPresenceUntil();

                SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
                if (settings.getBoolean("blockIGUI", true)) return;

                // Any state other than EXTRA_STATE_IDLE, that is ringing or off-hook, counts as a
                // call in progress.
                if(!TelephonyManager.EXTRA_STATE_IDLE.equals(mTelephonyState)){
                    String presenceStatus = LinphonePreferences.instance().getSendMobileCallStatusString2();
                    String sendMobileCallTextStatus = LinphonePreferences.instance().getSendMobileCallTextStatus();
                    // When the PBX already shows the in-call status, only the local GSM flag is
                    // set and no request is made.
                    if(presenceStatus.equals(lastState) && sendMobileCallTextStatus.equals(lastStateMessage)){
                        LinphonePreferences.instance().setSendGSMStataus(true);
                    }else {
                        final String password = settings.getString("password", "");
                        String port = LinphonePreferences.instance().getCurrentPortAlt();
                        final String username = settings.getString("username", "");
                        final String host = LinphonePreferences.instance().getCurrentHostAlt();
                        if(host == null) return;

                        boolean res = PbxHelper.sendCallStatus(host, port, presenceStatus, until, sendMobileCallTextStatus, true); // Edit status on server
                        // After a failure, the other main hosts are tried only when the
                        // LAN-address preference is on; the idle branch below retries
                        // unconditionally.
                        if(LinphonePreferences.instance().isUsePbxLanAddressWhenAvailable() && !res){
                            repeatSendStatus(presenceStatus, until, sendMobileCallTextStatus, true);
                        }
                    }
                }else {
                    String lastPresenceStatus = LinphonePreferences.instance().getLastPresenceStatus();
                    String lastLastPresenceStatusMessage = LinphonePreferences.instance().getLastPresenceMessage();
                    org.linphone.oldmediastream.Log.d("\n" +
                            "lastLastPresenceStatus - " + lastPresenceStatus +"\n" +
                            "lastLastPresenceStatusMessage - " +  lastLastPresenceStatusMessage + "\n" +
                            "lastState - " + lastState + "\n" +
                            "lastStateMessage - " + lastStateMessage);


                    if(lastPresenceStatus.equals(lastState) && lastLastPresenceStatusMessage.equals(lastStateMessage)){
                        LinphonePreferences.instance().setSendGSMStataus(false);
                    }else {
                        final String password = settings.getString("password", "");
                        String port = LinphonePreferences.instance().getCurrentPortAlt();
                        final String username = settings.getString("username", "");
                        final String host = LinphonePreferences.instance().getCurrentHostAlt();
                        org.linphone.oldmediastream.Log.d("host - " + host);
                        if(host == null) return;

                        boolean res = PbxHelper.sendCallStatus(host, port, lastPresenceStatus, until, lastLastPresenceStatusMessage, false); // Edit status on server
                        if(!res){
                            repeatSendStatus(lastPresenceStatus, until, lastLastPresenceStatusMessage, false);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Tries every main host with every main port, "443" appended when missing, and stores the
     * first successful pair as the alternate host and port for next time. For hosts [A, B] and
     * ports ["8443"] the order is A:8443, A:443, B:8443, B:443. If all attempts fail, nothing is
     * stored.
     */
    private static void repeatSendStatus(String presenceStatus, String until, String sendMobileCallTextStatus, boolean isGSMCall) {
        List<String> hosts = LinphonePreferences.instance().getMainHosts();
        List<String> ports = LinphonePreferences.instance().getMainPorts();
        if(!ports.contains("443")) {
            ports.add("443");
        }

        boolean res;
        for (int i = 0; i < hosts.size(); i++) {
            for (int j = 0; j < ports.size(); j++) {
                res = PbxHelper.sendCallStatus(hosts.get(i), ports.get(j), presenceStatus, until, sendMobileCallTextStatus, isGSMCall);
                if (res){
                    LinphonePreferences.instance().setCurrentHostAlt(hosts.get(i));
                    LinphonePreferences.instance().setCurrentPortAlt(ports.get(j));
                    return;
                }
            }
        }
    }

    /**
     * Marks a call-history item as archived on the current host and port. Failures are logged, not
     * thrown, and an unauthorized answer also blocks the GUI.
     */
    public static void historyItemArchived(String id) {
        try {
            historyItemArchived(LinphonePreferences.instance().getCurrentHost(), LinphonePreferences.instance().getCurrentPort(), id);
        } catch (UnauthorizedException e) {
            LinphoneActivity.instance().OnBlockGUI();
            Log.e("PbxHelper", "historyItemArchived: " + e.getMessage(), e);
        } catch(Exception e) {
            Log.e("PbxHelper", "historyItemArchived: " + e.getMessage(), e);
        }
    }

    public static void historyItemArchived(String host, String port, String id) {
        PbxApiHelper.updateCallHistoryItemArchivedState(baseUrl(host, port), id, true);
    }

    /**
     * Deletes a call-history item and returns 200 on success, the HTTP status of a failed request,
     * or -1 for other errors. The port comes from the saved "hostport" preference, defaulting to
     * "443", and not from the current-port preference used elsewhere.
     */
    public static int historyItemDelete(String id) {
        try {
            Context context = LinphoneManager.getContext();
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
            String port = settings.getString("hostport", "443");
            historyItemDelete(LinphonePreferences.instance().getCurrentHost(), port, id);
            return 200;
        } catch (UnauthorizedException e) {
            LinphoneActivity.instance().OnBlockGUI();
            Log.e("PbxHelper", "historyItemDelete: " + e.getMessage(), e);
            return e.getStatusCode();
        } catch(HttpException e) {
            Log.e("PbxHelper", "historyItemDelete: " + e.getMessage(), e);
            return e.getStatusCode();
        } catch (Exception e) {
            Log.e("PbxHelper", "historyItemDelete: " + e.getMessage(), e);
        }

        return -1;
    }

    public static void historyItemDelete(String host, String port, String id) {
        PbxApiHelper.deleteCallHistoryItem(baseUrl(host, port), id);
    }


	/**
	 * Returns the id of the phonebook named "LDAP" with type "3" and a non-empty id. Malformed
	 * records are skipped, and 2 is returned when none matches. A response without result.records
	 * throws ServerErrorException.
	 */
	public static long getPhonebookId(final String host, final String port) throws Exception {
		final Set<String> fields = new HashSet<String>() {{
			add("id");
			add("name");
			add("owner_id");
			add("type");
		}};

		String jsonData;
		try {
			jsonData = PbxApiHelper.fetchPhonebooksJson(baseUrl(host, port), null, null, fields);
		} catch (UnauthorizedException e) {
			LinphoneActivity.instance().OnBlockGUI();
			throw e;
		}

		try {
			final JSONObject res = new JSONObject(jsonData);
			final JSONObject result = res.getJSONObject("result");
			final JSONArray arr = result.getJSONArray("records");
			for (int i = 0; i < arr.length(); i++) {
				try {
					final JSONObject obj = arr.getJSONObject(i);
					final String name = obj.getString("name");
					final String type = obj.getString("type");
					final String id = obj.getString("id");
					if (name.equals("LDAP") && type.equals("3") && !id.isEmpty()) {
						return Long.parseLong(id);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			throw new ServerErrorException(jsonData);
		}

		return 2;
	}
    
    /**
     * Searches contacts inside the phonebook found by getPhonebookId, asking for the first 100
     * sorted by name and leaving out the own extension. Each record becomes a FastSearchItem. The
     * phonebook id is cached in pnoneBookId for one hour.
     */
    public static List<FastSearchItem> getSearchColleagues(Context context, String host, String hostport, UserDetails user, String searchWord, boolean chatEnabled) throws Exception {
        long phonebookId = 2;
		// 3600 × 1000 = 3,600,000 ms. A fetch failure propagates before the cache is touched, so
		// the next call tries again.
		if (pnoneBookId[0] < System.currentTimeMillis() - 3600 * 1000) {
            phonebookId = PbxHelper.getPhonebookId(host, hostport);
            pnoneBookId[0] = System.currentTimeMillis();
            pnoneBookId[1] = phonebookId;
        } else {
            phonebookId = pnoneBookId[1];
        }


		final PbxSort sort = new PbxSort("name", PbxSort.Direction.Asc);
		final PbxSearch<String> search = new PbxSearch<>(searchWord);
		String jsonData;
		try {
			jsonData = PbxApiHelper.fetchContactsJson(baseUrl(host, hostport), 0, 100, Long.toString(phonebookId), sort, search);
		} catch (UnauthorizedException e) {
			LinphoneActivity.instance().OnBlockGUI();
			throw e;
		}

		final List<FastSearchItem> resultContacts = new ArrayList<>();
		try {
			final JSONObject res = new JSONObject(jsonData);
			final JSONObject result = res.getJSONObject("result");
			final JSONArray records = result.getJSONArray("records");

			for (int i = 0; i < records.length(); i++) {
				final JSONObject record = records.getJSONObject(i);
				final String name = record.getString("name");
				final String idUsr = record.getString("extension");
				if (user.getExtension().equals(idUsr)) continue;

				final String id = record.getString("id");

				final String mobile = record.getString("mobile");
				final String home = record.getString("home");
				final String home_mobile = record.getString("home_mobile");
				final String phone = record.getString("phone");
				final String fax = record.getString("fax");
				final String office = record.getString("office");

				// Mobile and home-mobile numbers are each added twice, once under their own type
				// and once as two-way SMS. The set goes to createWithoutEmptyNumbers together with
				// the chat flag.
				resultContacts.add(FastSearchItem.createWithoutEmptyNumbers(id, name, new HashSet<FastSearchItem.PhoneNumber>() {{
					add(new FastSearchItem.PhoneNumber(idUsr, FastSearchItem.PhoneNumber.Type.Extension, context.getString(R.string.extension)));
					add(new FastSearchItem.PhoneNumber(phone, FastSearchItem.PhoneNumber.Type.Phone, context.getString(R.string.phone)));
					add(new FastSearchItem.PhoneNumber(home, FastSearchItem.PhoneNumber.Type.Home, context.getString(R.string.home)));
					add(new FastSearchItem.PhoneNumber(home_mobile, FastSearchItem.PhoneNumber.Type.HomeMobile, context.getString(R.string.home_mobile)));
					add(new FastSearchItem.PhoneNumber(home_mobile, FastSearchItem.PhoneNumber.Type.TwoWaySms, context.getString(R.string.two_way_sms)));
					add(new FastSearchItem.PhoneNumber(mobile, FastSearchItem.PhoneNumber.Type.Mobile, context.getString(R.string.mobile)));
					add(new FastSearchItem.PhoneNumber(mobile, FastSearchItem.PhoneNumber.Type.TwoWaySms, context.getString(R.string.two_way_sms)));
					add(new FastSearchItem.PhoneNumber(fax, FastSearchItem.PhoneNumber.Type.Fax, context.getString(R.string.fax)));
					add(new FastSearchItem.PhoneNumber(office, FastSearchItem.PhoneNumber.Type.Office, context.getString(R.string.office)));
				}}, chatEnabled));
			}
		} catch (JSONException e) {
			throw new ServerErrorException(jsonData);
		}

		return resultContacts;
    }
    
    /**
     * Runs the same search as getSearchColleagues, but excludes the cached phonebook with a
     * not-equal filter on phonebook_id and always passes false for chat.
     */
    public static List<FastSearchItem> getSearchContacts(Context context, String host, String hostport, UserDetails user, String searchWord) throws Exception {
    	long phonebookId = 2;
		if (pnoneBookId[0] < System.currentTimeMillis()  - 3600 * 1000) {
            phonebookId = PbxHelper.getPhonebookId(host, hostport);
            pnoneBookId[0] = System.currentTimeMillis();
            pnoneBookId[1] = phonebookId;
        } else {
        	 phonebookId = pnoneBookId[1];
        }

		final PbxSort sort = new PbxSort("name", PbxSort.Direction.Asc);
		final PbxSearch<String> search = new PbxSearch<>(searchWord);
		final PbxFilter.Not filter = new PbxFilter.Not("phonebook_id", Long.toString(phonebookId));
		String jsonData;
		try {
			jsonData = PbxApiHelper.fetchContactsJson(baseUrl(host, hostport), 0, 100, null, sort, search, new HashSet<>(Collections.singletonList(filter)));
		} catch (UnauthorizedException e) {
			LinphoneActivity.instance().OnBlockGUI();
			throw e;
		}

		final List<FastSearchItem> resultContacts = new ArrayList<>();
		try {
			final JSONObject res = new JSONObject(jsonData);
			final JSONObject result = res.getJSONObject("result");
			final JSONArray records = result.getJSONArray("records");

			for (int i = 0; i < records.length(); i++) {
				final JSONObject record = records.getJSONObject(i);
				final String name = record.getString("name");
				final String idUsr = record.getString("extension");
				if (user.getExtension().equals(idUsr)) continue;

				final String id = record.getString("id");

				final String mobile = record.getString("mobile");
				final String home = record.getString("home");
				final String home_mobile = record.getString("home_mobile");
				final String phone = record.getString("phone");
				final String fax = record.getString("fax");
				final String office = record.getString("office");

				resultContacts.add(FastSearchItem.createWithoutEmptyNumbers(id, name, new HashSet<FastSearchItem.PhoneNumber>() {{
					add(new FastSearchItem.PhoneNumber(idUsr, FastSearchItem.PhoneNumber.Type.Extension, context.getString(R.string.extension)));
					add(new FastSearchItem.PhoneNumber(phone, FastSearchItem.PhoneNumber.Type.Phone, context.getString(R.string.phone)));
					add(new FastSearchItem.PhoneNumber(home, FastSearchItem.PhoneNumber.Type.Home, context.getString(R.string.home)));
					add(new FastSearchItem.PhoneNumber(home_mobile, FastSearchItem.PhoneNumber.Type.HomeMobile, context.getString(R.string.home_mobile)));
					add(new FastSearchItem.PhoneNumber(home_mobile, FastSearchItem.PhoneNumber.Type.TwoWaySms, context.getString(R.string.two_way_sms)));
					add(new FastSearchItem.PhoneNumber(mobile, FastSearchItem.PhoneNumber.Type.Mobile, context.getString(R.string.mobile)));
					add(new FastSearchItem.PhoneNumber(mobile, FastSearchItem.PhoneNumber.Type.TwoWaySms, context.getString(R.string.two_way_sms)));
					add(new FastSearchItem.PhoneNumber(fax, FastSearchItem.PhoneNumber.Type.Fax, context.getString(R.string.fax)));
					add(new FastSearchItem.PhoneNumber(office, FastSearchItem.PhoneNumber.Type.Office, context.getString(R.string.office)));
				}}, false));
			}
		} catch (JSONException e) {
			throw new ServerErrorException(jsonData);
		}

		return resultContacts;
    }

    /**
     * Maps view codes 3 to 8 to localized labels, in the order main, home, home mobile, mobile,
     * fax, office; any other code gives null.
     */
    public static String getPbxContactName(int itemView) {
        switch (itemView){
            case 3:
                return LinphoneManager.getContext().getString(R.string.main);
            case 4:
                return LinphoneManager.getContext().getString(R.string.home);
            case 5:
                return LinphoneManager.getContext().getString(R.string.home_mobile);
            case 6:
                return LinphoneManager.getContext().getString(R.string.mobile);
            case 7:
                return LinphoneManager.getContext().getString(R.string.fax);
            case 8:
                return LinphoneManager.getContext().getString(R.string.office);
        }
        return null;
    }
    
    /**
     * Always replaces the function-key field map, but replaces the function-key list only when the
     * new keys differ in order or content under FunctionKey.equals. Unchanged settings therefore
     * leave the list untouched. The list is cleared and refilled in place, so anyone holding
     * getFunctionKey() sees the new keys.
     */
    public static void parseFunctionKeys(PbxPersonalSettingsResult.FKeys fKeys) throws Exception{
		functionKeyFieldMap.clear();
		List<FunctionKey> _functionKey = new ArrayList<>();

		for (PbxPersonalSettingsResult.FKeys.Key item : fKeys.getKeys()) {
			_functionKey.add(new PbxHelper.FunctionKey(item.getKey(), item.getValue(), item.getTitle()));
		}

		functionKeyFieldMap.putAll(fKeys.getList());

        if(functionKey.equals(_functionKey)){
            return;
        }

        Log.i("FK", "functionKey.clear");
        functionKey.clear();
        functionKey.addAll(_functionKey);
        Log.i("FK", "reload: "+functionKey.size());
    }

    /**
     * True when at least one key has a non-empty value and one of the eleven listed types; keys
     * with empty values never count. Exceptions are logged and answer false.
     */
    public static boolean isFKEnabled() {
        try {
            for (FunctionKey key : functionKey) {
                if (key.value != null && !key.value.isEmpty()) {
                    if ("SD".equals(key.keyType)) {
                        return true;
                    }
                    if ("EXT".equals(key.keyType)) {
                        return true;
                    }
                    if ("PORBIT".equals(key.keyType)) {
                        return true;
                    }
                    if ("SWITCH".equals(key.keyType)) {
                        return true;
                    }
                    if ("STIME".equals(key.keyType)) {
                        return true;
                    }
                    if ("TRUNK".equals(key.keyType)) {
                        return true;
                    }
                    if ("DTMF".equals(key.keyType)) {
                        return true;
                    }
                    if ("GPICKUP".equals(key.keyType)) {
                        return true;
                    }
                    if ("QPICKUP".equals(key.keyType)) {
                        return true;
                    }
                    if ("QCALL".equals(key.keyType)) {
                        return true;
                    }
                    if ("3SWITCH".equals(key.keyType)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Empties the function-key list but leaves the field map as it is.
     */
    public static void clearFunctionKey() {
        functionKey.clear();
        Log.i("FK", "functionKey.clear()");
    }

    public static final String CONFERECE_URL = "https://%s:%s/conf/%s";

	/**
	 * Return codes of newLogin and serviceLogin: -1 means logged in, 0 means a second factor is
	 * needed, 1 means rejected and 2 means an unsupported answer.
	 */
	public static int REQUEST_AUTH_OK = -1;
	public static int REQUEST_AUTH_CODE = 0;
	public static int REQUEST_UNAUTHORIZED = 1;
	public static int REQUEST_UNSUPORTED = 2;

	/**
	 * Uses a password login when both email and pass are given, and sends pass alone as the
	 * second-factor code when email is null. Any other combination returns REQUEST_UNAUTHORIZED
	 * without a request. UnauthorizedException and UnexpectedResponseException become return
	 * codes; other exceptions, SSLHandshakeException included, propagate.
	 */
	public static int newLogin(String email, String pass, String host, String port) throws SSLHandshakeException {
		PbxLoginResponse res;

		try {
			if (email != null && pass != null) {
				res = PbxApiHelper.loginByPassword(baseUrl(host, port), email, pass);
			} else if (email == null && pass != null) {
				res = PbxApiHelper.loginBySecondFactor(baseUrl(host, port), pass);
			} else {
				return REQUEST_UNAUTHORIZED;
			}
		} catch (UnauthorizedException e) {
			return REQUEST_UNAUTHORIZED;
		} catch (UnexpectedResponseException e) {
			return REQUEST_UNSUPORTED;
		}

		return mapToLegacyIntResult(res);
	}

	/**
	 * Logs in with a Google or Microsoft sign-in token, chosen by method. An unknown method throws
	 * IllegalArgumentException, which is not caught here, and a not-found answer counts as
	 * unsupported.
	 */
	public static int serviceLogin(String email, String id, String token, String host, String port, String method) {
		PbxLoginResponse res;

		try {
			switch (method) {
				case "google":
					res = PbxApiHelper.loginByGoogle(baseUrl(host, port), email, id, token);
					break;

				case "microsoft":
					res = PbxApiHelper.loginByMicrosoft(baseUrl(host, port), email, id, token);
					break;

				default:
					throw new IllegalArgumentException("Unsupported login method: " + method);
			}
		} catch (UnauthorizedException e) {
			return REQUEST_UNAUTHORIZED;
		} catch (UnexpectedResponseException | NotFoundException e) {
			return REQUEST_UNSUPORTED;
		}

		return mapToLegacyIntResult(res);
	}

	public static String baseUrl(String host, String port) {
		return String.format("https://%s:%s", LinphoneUtils.hostPortToStringURL(host, null), port);
	}

	/**
	 * Success maps to REQUEST_AUTH_OK and a second-factor demand to REQUEST_AUTH_CODE; any other
	 * result maps to REQUEST_UNSUPORTED.
	 */
	private static int mapToLegacyIntResult(PbxLoginResponse res) {
		final PbxLoginResponse.LoginResult loginRes = res.getResult();
		if (loginRes instanceof PbxLoginResponse.LoginResult.Success) {
			return REQUEST_AUTH_OK;
		}
		else if (loginRes instanceof PbxLoginResponse.LoginResult.SecondFactorRequired) {
			return REQUEST_AUTH_CODE;
		}

		return REQUEST_UNSUPORTED;
	}

	/**
	 * Builds the Cookie header from the stored session ids. Both ids give "PHPSESSID=a; __rc=b",
	 * one id gives just its own pair, and none gives "".
	 */
	public static String getSessionCookie() {
        final LinphonePreferences lp = LinphonePreferences.instance();
		String cookie = "";

		String phpsessid = lp.getPBXPhpSessid();
		if (phpsessid != null) {
			cookie += "PHPSESSID=" + phpsessid;
		}
		String __rc = lp.get__rcSessid();
		if (__rc != null) {
			if (phpsessid != null) {
				cookie += "; ";
			}
			cookie += "__rc=" + __rc;
		}
		return cookie;
	}

	public static void httpURLConnectionServe(HttpURLConnection conn) {
		conn.setRequestProperty("Cookie", getSessionCookie());
	}

	/** A connection to the PBX with the session; after the user's insecure-connection consent its certificate is not checked, as for its API. */
	public static HttpURLConnection openPbxConnection(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection && !SharedPreferencesExtKt.getCertificateValidationEnabled(LinphonePreferences.instance().getSharedPreferences())) {
			((HttpsURLConnection) connection).setSSLSocketFactory(TrustAllSslSettings.INSTANCE.sslContext().getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier(AcceptAllHostnameVerifier.INSTANCE);
		}
		// The session cookie is attached before the caller connects, since HttpURLConnection
		// request headers cannot be changed once connected.
		httpURLConnectionServe(connection);
		return connection;
	}

	public static void sendPushMessage(String host, String port, String token, String time, String messageId, String version) {
    	PushServiceApiHelper.testPushNotifications(baseUrl(host, port), token, messageId, time, version);
	}

	/**
	 * Fetches the colleagues whose key field matches any of the given values, passing no paging
	 * limit. It parses them like findColleagues, except that the logged-in user is not skipped.
	 * Returns null without settings or host, or on any error.
	 */
	public static List<Colleague> getColleagues(final Context context, final String host, final String port, final List<String> colleagues, final String key) {
		try {
			SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
			if (settings == null) {
				return null;
			}

			if(host == null || host.isEmpty()) return null;

			// The given list is copied into a set, so duplicate values are sent once.
			final PbxColleagueFilter filter = new PbxColleagueFilter(key, new HashSet<>(colleagues));
			String jsonData = PbxApiHelper.fetchColleaguesJson(baseUrl(host, port), null, null, Collections.singleton(filter));

			if (jsonData.isEmpty()) {
				throw new LegacyVersionException();
			}

			JSONObject res = new JSONObject(jsonData);
			JSONObject result = res.getJSONObject("result");
			JSONArray colleaguesJSON = null;
			try {
				colleaguesJSON = result.getJSONArray("colleagues");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (colleaguesJSON == null) {
				colleaguesJSON = result.getJSONArray("records");
			}
			if (colleaguesJSON == null) {
				return null;
			}
			List<Colleague> findColleagues = new ArrayList<>(colleaguesJSON.length());
			for (int i = 0; i < colleaguesJSON.length(); i++) {
				JSONObject obj = colleaguesJSON.getJSONObject(i);

				long id = Long.parseLong(obj.getString("id"));
				String name = obj.getString("name");
				String extension = obj.getString("extension");
				String mobilePhone = obj.getString("mobilePhone");
				String email = obj.getString("email");
				String group = obj.getString("groupDn");
				long lastRequest = System.currentTimeMillis();
				String jidStr = null;

				try {
					jidStr = obj.getString("jid");
				} catch (Exception e) {
				}

				try {
					if (jidStr == null) {
						jidStr = UserDetails.getJidFromExtension(extension);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				Colleague col = new Colleague(id, extension, name, group, mobilePhone, email, lastRequest, jidStr);
				findColleagues.add(col);
			}
			return findColleagues;
		} catch (UnauthorizedException e) {
			LinphoneActivity.instance().OnBlockGUI();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static void subscribeSynchronizeAsync(Context context, Colleague colleague) {
		subscribeAsync(context, colleague, true);
	}

	/**
	 * Subscribes to the colleague's presence through the observer service unless the colleague's
	 * group is exactly "Kite"; failures are logged.
	 */
	public static void subscribeAsync(Context context, Colleague colleague, boolean syncColl) {
		if (!colleague.getGroup().equals("Kite")) {
			try {
				App.getInstance().getObserverService().getColleaguesDataSource().subscribe(colleague.getExtension());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies each key whose value getBoolean can read, including the strings "true" and "false",
	 * into a new map; other values are silently skipped.
	 */
	private static Map<String, Boolean> toBooleanMap(JSONObject object) {
		Map<String, Boolean> map = new HashMap<>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				map.put(key, object.getBoolean(key));
			} catch (JSONException e) {

			}
		}
		return map;
	}

	public static boolean isVoicemailSupport() {
		return true;
	}

    /**
     * Cache file path for a voicemail recording: "voice_mail_" followed by name, or null when the
     * context or the cache directory is unavailable.
     */
    public static String getVoiceMailCachePath(String name) {
        try {
            return new File(getCacheDirectory(LinphoneManager.getContext()).getPath()+File.separatorChar + "voice_mail_"+ name).toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Builds the voicemail download URL from GET_VOICE_MAIL_FILE with the current host, port and
	 * file path. The URI constructor rejects characters such as spaces, so such a path gives null.
	 */
	public static String getVoiceMailFileUrl(String filePath) {
		try {
			final String host = LinphonePreferences.instance().getCurrentHost();
			final String port = LinphonePreferences.instance().getCurrentPort();
			return new URI(String.format(GET_VOICE_MAIL_FILE, host, port, filePath)).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<VoiceMailItem> getVoiceMailList() throws Exception {
		return getVoiceMailList(LinphonePreferences.instance().getCurrentHost(), LinphonePreferences.instance().getCurrentPort());
	}

	/**
	 * Fetches and parses the voicemail list. Each record needs msg_id, exten, callerid, path,
	 * origtime and folder, or it is skipped; origdate and duration are optional. On request or
	 * parse errors it returns whatever was collected, which is empty when the request fails, and
	 * an unauthorized answer also blocks the GUI.
	 */
	public static List<VoiceMailItem> getVoiceMailList(String host, String port) {
		List<VoiceMailItem> array = new ArrayList<>();

		try {
			final String jsonData = PbxApiHelper.fetchVoiceMailsJson(baseUrl(host, port));
			final JSONObject res = new JSONObject(jsonData);
			final JSONObject result = res.getJSONObject("result");
			final JSONArray records = result.getJSONArray("records");
			// origdate is parsed as English text with a 12-hour clock and an am/pm marker; a
			// mismatch leaves the original date unset.
			final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d hh:mm:ss a z yyyy", Locale.ENGLISH);

			for (int i = 0; i < records.length(); i++) {
				try {
					final JSONObject record = records.getJSONObject(i);

					final VoiceMailItem voice = new VoiceMailItem();
					voice.setId(record.getString("msg_id"));
					voice.setExtension(record.getString("exten"));
					voice.setCallerid(record.getString("callerid"));
					voice.setVoiceFile(record.getString("path"));

					try {
						voice.setDateOrig(sdf.parse(record.getString("origdate")));
					} catch (Exception e) {
					}

					voice.setDate(record.getLong("origtime"));

					if (record.has("duration")) {
						voice.setDuration(record.getInt("duration"));
					}
					voice.setFolder(record.getString("folder"));

					array.add(voice);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (UnauthorizedException e) {
			LinphoneActivity.instance().OnBlockGUI();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return array;
	}

	/**
	 * Marks voicemails as read on the current host. Duplicate ids collapse into one set, and
	 * errors are logged, not thrown.
	 */
	public static void voiceMailMarkRead(List<String> ids){
		try {
			voiceMailMarkRead(LinphonePreferences.instance().getCurrentHost(), LinphonePreferences.instance().getCurrentPort(), ids);
		} catch (UnauthorizedException e) {
			LinphoneActivity.instance().OnBlockGUI();
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void voiceMailMarkRead(String host, String port, List<String> ids) {
		PbxApiHelper.markVoiceMailsAsRead(baseUrl(host, port), new HashSet<>(ids));
	}

	/**
	 * Deletes voicemails on the current host, with the same duplicate collapsing and error
	 * handling as voiceMailMarkRead.
	 */
	public static void voiceMailDelete(List<String> ids){
		try {
			voiceMailDelete(LinphonePreferences.instance().getCurrentHost(), LinphonePreferences.instance().getCurrentPort(), ids);
		} catch (UnauthorizedException e) {
			LinphoneActivity.instance().OnBlockGUI();
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public static void voiceMailDelete(String host, String port, List<String> ids) {
		PbxApiHelper.deleteVoiceMails(baseUrl(host, port), new HashSet<>(ids));
	}
	
	/**
	 * Shared voicemail is on when the status is "1"; the value is passed along unchanged.
	 */
	public static void parseSharedVoiceMail(PbxPersonalSettingsResult.StatusValue raw, UserDetails user) {
        final boolean status = raw.getStatus().equals("1");
        String address = raw.getValue();

        user.setSharedVoiceMail(status, address);
	}
	
}

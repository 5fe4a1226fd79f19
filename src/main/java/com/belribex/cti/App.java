/*
 * Sets up app-wide services when the process starts: the dependency container, an analytics
 * observer on the process lifecycle, DAOs for geo data and image caching, an RxJava error handler,
 * and a logcat scan for an earlier native crash of this package. It stores the account details in
 * the default SharedPreferences. Its getters fall back to the default LinphonePreferences account
 * when a stored value is missing or empty. Static fields hold process-wide state: the instance set
 * in the constructor, the current presence and the lazily created install id. It also starts and
 * stops ObserverService and can restart the whole process after a delay.
 */
package com.belribex.cti;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo;
import com.lorrovia.sdk.ubform.Lorrovia;
import com.belribex.UserDetails;
import com.belribex.cti.data.analytics.AnalyticsLifecycleObserver;
import com.belribex.cti.data.geo.GeoDependencyProvider;
import com.belribex.cti.data.incomming_calls.IncomingCallManager;
import com.belribex.cti.data.room.AppDatabase;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.xmpp.groupchat.GroupChatPushManager;
import com.belribex.cti.util.LogsManager;
import com.belribex.cti.util.glide.Glider;
import com.belribex.di.KoinKt;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.koin.java.KoinJavaComponent;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.oldmediastream.Log;

public class App extends Application {

    public static final String TAG = "APP";
    private static final String PREF_UNIQUE_ID = "unique_id";

    /**
     * Each row is a {manufacturer, model prefix} pair that currentDeviceHasEchoIssue compares
     * against the running device.
     */
    public static final String[][] problemEchoDevices = new String[][] {
            { "samsung", "SM-G975" }
    };
    // account preferences

    public static final String PREF_EXTENSION = "account_extension";
    public static final String PREF_PBX_PASSWORD = "account_pbx_password";
    /**
     * Private, so only updateUserCredentials writes it and getCurrentXmppPassword reads it.
     */
    private static final String PREF_XMPP_PASSWORD = "account_xmpp_password";
    public static final String PREF_PASSWORD = "account_password";
    public static final String PREF_UID = "account_uid";
    public static final String PREF_HOST = "account_host";
    public static final String PREF_USERNAME = "account_username";

    public static final String PREF_MOBILE = "account_mobile";
    public static final String PREF_EMAIL = "account_email";
    public static final String PREF_LANG = "account_lang";
    public static final String PREF_POPUP = "account_popup";
    public static final String PREF_VERSION = "account_version";

    //Tmp account wizard preferences
    public static final String TMP_HOST_KEY = "tmp_account_host";
    public static final String TMP_USERNAME_KEY = "tmp_account_username";

    public static final String PREF_PHONE_PREFIX = "account_phone_prefix";


    /**
     * Cached by id() after the first read, so later calls skip SharedPreferences.
     */
    private static String uniqueID;

    private static Presence presence;

    /**
     * Assigned in the constructor rather than onCreate, so getInstance() returns non-null before
     * onCreate runs.
     */
    private static App instance = null;

    /**
     * A plain reference that callers set and clear through setActiveChatActivity; nothing in this
     * class clears it for them.
     */
    private Activity activeChatActivity;

    private SharedPreferences preferences;
    private boolean testMode;

    private AnalyticsLifecycleObserver analyticsLifecycleObserver;

    public App() {
        Log.i("App->App()");
        // Publishes this object for the static getInstance() used across the app.
        instance = this;
    }

    public static Presence getPresence() {
        return presence;
    }

    public static Presence setPresence(Presence v) {
        if (v != null) {
            try {
                // When all three LinphonePreferences flags are set, the presence is only kept in
                // memory and the last-presence fields below are not written.
                if (LinphonePreferences.instance().isSendGSMStataus() && LinphonePreferences.instance().isHTTPPhoneStatusSupported() && LinphonePreferences.instance().isSendCallStatus()) {
                    App.presence = v;
                    return App.presence;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each last-presence field is written in its own try block, so a failure writing one
            // does not stop the others. A null v skips all of this and just clears the stored
            // presence.
            try {
                LinphonePreferences.instance().setLastPresenceUntil(v.getFormattedUntilDateDayFirst());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                LinphonePreferences.instance().setLastPresenceStatus(v.getShow());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                LinphonePreferences.instance().setLastPresenceMessage(v.getStatus());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return App.presence = v;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Runs the command and joins its stdout lines with "\r\n" and no trailing separator. For
     * example, lines "a" and "b" give "a\r\nb". It returns "" when there is no output and null if
     * starting or reading the process throws.
     */
    public static String runCommand(String cmd) {
        Process p = null;
        BufferedReader in = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            boolean appended = false;

            while ((line = in.readLine()) != null) {
                output.append((appended ? "\r\n" : "") + line);
                appended = true;
            }

            // Waits for the process to exit after its output has been drained. The finally block
            // then closes the reader and destroys the process in every case.
            p.waitFor();
            return output.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeProcess(in, p);
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Koin must be started first, because the KoinJavaComponent.get calls below resolve the
        // analytics observer and the database from it.
        KoinKt.wxStartKoin(this);

        Lorrovia.INSTANCE.initialize(this, "YOUR_LORROVIA_APP_ID");

        analyticsLifecycleObserver = KoinJavaComponent.get(AnalyticsLifecycleObserver.class);
        // Registering on ProcessLifecycleOwner gives the observer app-wide foreground and
        // background events, not the events of a single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(analyticsLifecycleObserver);

        LogsManager.enableWritingLogsToFileDependingOnUserPreferences();

        Log.i("App->onCreate()");

        GroupChatPushManager.Companion.create(this);

        // The DAOs handed out below come from the one instance that Koin holds.
        AppDatabase db = KoinJavaComponent.get(AppDatabase.class);

        Glider.setApplication(this);
        // The DAOs are handed to static holders here, so Glider and GeoDependencyProvider are
        // usable only after onCreate has got this far.
        GeoDependencyProvider.Companion.setGeoDataDao(db.geoDataDAO());
        GeoDependencyProvider.Companion.setGeoLocationDao(db.geoLocationDAO());
        Glider.setDao(db.glideDAO());

        registerActivityLifecycleCallbacks(IncomingCallManager.INSTANCE.getActivityLifecycle());

        // With a handler installed, errors RxJava cannot deliver to a subscriber are logged as
        // warnings instead of going to RxJava's default handling, which passes them to the
        // thread's uncaught exception handler.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                android.util.Log.w(TAG, "RxJavaPlugins error consumer: ", throwable);
            }
        });

        // Must be assigned before any credential getter or setter below is called, because they
        // all read this field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //For crashes in libraries
        String lastCrashlyticsLog = getLastLogFilter();
        if (lastCrashlyticsLog != null) {
            // Clearing logcat after a crash is found stops the next launch from finding the same
            // fatal signal again.
            runCommand("logcat -c");   // clear logcat
            Log.i("Crashlytics: Linphone lib crash!!!");
        }

        // If an activity instance is still alive when the Application is created, it is closed on
        // a separate thread.
        if (LinphoneActivity.isInstanciated()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LinphoneActivity.instance().closeApp();
                }
            }).start();
        }

        RxPaparazzo.register(this).withFileProviderPath("Images");
    }

    /**
     * Scans a dump of logcat for a "Fatal signal" line that names this package, either in
     * parentheses or between ">>> " and " <<<". It returns the lines before the match plus up to
     * 100 lines after it, each ending in "\r\n". It returns null when no match is found or reading
     * fails, and only the first match is reported.
     */
    public String getLastLogFilter() {
        Process p = null;
        BufferedReader in = null;
        try {
            p = Runtime.getRuntime().exec("logcat -d -v threadtime");           // dump the current log
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            List<String> buffer = new ArrayList<>();

            while ((line = in.readLine()) != null) {
                // The check runs before each add, so the window holds at most 501 earlier lines.
                // With up to 100 trailing lines, the result is capped at about 601 lines.
                if (buffer.size() > 500) {
                    buffer.remove(0);
                }
                buffer.add(line);
                if (line.contains("Fatal signal") && (line.contains("(" + getPackageName() + ")") || line.contains(">>> "+getPackageName()+" <<<"))) {
                    // fatal signal found, keep up to 100 following lines
                    for (int i = 0; i < 100; i++) {
                        line = in.readLine();
                        if (line == null)
                            break;

                        buffer.add(line);
                    }
                    StringBuilder sb = new StringBuilder();
                    for (String l : buffer) {
                        sb.append(l + "\r\n");
                    }
                    return sb.toString();
                }
            }
            // no fatal signal of this app in the log
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeProcess(in, p);
        }
        return null;
    }

    /**
     * Either argument may be null, because the callers' finally blocks can reach this before exec
     * or the reader has succeeded. A failure to close the reader does not stop the process from
     * being destroyed.
     */
    private static void closeProcess(BufferedReader in, Process p) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (p != null) {
            p.destroy();
        }
    }

    /**
     * True only when all seven listed keys have a stored value. An empty string still counts as
     * present, and mobile, email, language and popup are not checked.
     */
    public boolean isCredentialsAvailableInPreferences() {
        String[] credentials = {
                preferences.getString(App.PREF_USERNAME, null),
                preferences.getString(App.PREF_PBX_PASSWORD, null),
                preferences.getString(App.PREF_PASSWORD, null),
                preferences.getString(App.PREF_HOST, null),
                preferences.getString(App.PREF_UID, null),
                preferences.getString(App.PREF_EXTENSION, null),
                preferences.getString(App.PREF_VERSION, null)
        };

        boolean equipped = true;
        for (String i : credentials) {
            if (i == null) {
                equipped = false;
            }
        }

        return equipped;
    }

    /**
     * Writes the full account after a login, including username, password and host. commit()
     * writes synchronously, so isCredentialsAvailableInPreferences sees the values as soon as this
     * returns.
     */
    public void saveUserCredentials(String host, String username, String password, UserDetails userDetails) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(App.PREF_USERNAME, username);
        editor.putString(App.PREF_PASSWORD, password);
        // Here the PBX password comes from getPassword(), while updateUserCredentials takes it
        // from getPasswordPBX().
        editor.putString(App.PREF_PBX_PASSWORD, userDetails.getPassword());
        editor.putString(App.PREF_HOST, host);
        editor.putString(App.PREF_UID, userDetails.getUid());
        editor.putString(App.PREF_EXTENSION, userDetails.getExtension());
        editor.putString(App.PREF_MOBILE, userDetails.getMobile());
        editor.putString(App.PREF_EMAIL, userDetails.getEmail());
        editor.putString(App.PREF_LANG, userDetails.getLang());

        editor.putString(App.PREF_POPUP, userDetails.getPopup());
        editor.putString(App.PREF_VERSION, userDetails.getVersion());

        editor.commit();
    }

    /**
     * Refreshes the server-supplied details only. Username, login password and host stay
     * unchanged, and the XMPP password is written only here.
     */
    public void updateUserCredentials(UserDetails userDetails) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(App.PREF_PBX_PASSWORD, userDetails.getPasswordPBX());
        editor.putString(App.PREF_XMPP_PASSWORD, userDetails.getXmppPassword());
        editor.putString(App.PREF_UID, userDetails.getUid());
        editor.putString(App.PREF_EXTENSION, userDetails.getExtension());
        editor.putString(App.PREF_MOBILE, userDetails.getMobile());
        editor.putString(App.PREF_EMAIL, userDetails.getEmail());
        editor.putString(App.PREF_LANG, userDetails.getLang());
        editor.putString(App.PREF_POPUP, userDetails.getPopup());
        editor.putString(App.PREF_VERSION, userDetails.getVersion());

        editor.commit();
    }

    public String getCurrentXmppPassword() {
        // The fallback argument is evaluated on every call, so LinphonePreferences is queried even
        // when an XMPP password is stored.
        return preferences.getString(App.PREF_XMPP_PASSWORD, getCurrentPassword());
    }

    public String getCurrentHost() {
        // This local variable shadows the SharedPreferences field, so host, username and password
        // come from the default LinphonePreferences account, not from PREF_HOST and the related
        // keys.
        LinphonePreferences preferences = LinphonePreferences.instance();
        return preferences.getAccountDomain(preferences.getDefaultAccountIndex());
    }

    public String getCurrentUID() {
        return preferences.getString(App.PREF_UID, null);
    }

    public String getCurrentUsername() {
        LinphonePreferences preferences = LinphonePreferences.instance();
        return preferences.getAccountUsername(preferences.getDefaultAccountIndex());
    }

    public String getCurrentPassword() {
        LinphonePreferences preferences = LinphonePreferences.instance();
        return preferences.getAccountPassword(preferences.getDefaultAccountIndex());
    }

    public String getCurrentPBXPassword() {
        String pbxPassword = preferences.getString(App.PREF_PBX_PASSWORD, null);
        // A null or empty stored PBX password falls back to the default account password.
        return pbxPassword != null && !pbxPassword.isEmpty() ? pbxPassword : getCurrentPassword();
    }

    public String getCurrentExtension() {
        String pbxExt = preferences.getString(App.PREF_EXTENSION, null);
        // A null or empty stored extension falls back to the default account username.
        return pbxExt != null && !pbxExt.isEmpty() ? pbxExt : getCurrentUsername();
    }

    public String getCurrentMobile() {
        return preferences.getString(App.PREF_MOBILE, null);
    }

    public String getCurrentEmail() {
        return preferences.getString(App.PREF_EMAIL, null);
    }

    public String getCurrentPopup() {
        return preferences.getString(App.PREF_POPUP, null);
    }

    public String getCurrentPhonePrefix() {
        return preferences.getString(App.PREF_PHONE_PREFIX, null);
    }

    public boolean isPhonePrefixDefined() {
        String prefix = getCurrentPhonePrefix();

        // Both null and "" count as undefined.
        return !(prefix == null || prefix.equals(""));
    }

    /**
     * The number must be non-null and non-empty, because substring(0, 1) throws on "". With prefix
     * "9", "5551234" (7 characters) becomes "95551234". "555123" (6 characters) and "+4955512" are
     * returned unchanged, and so is any number when no prefix is stored.
     */
    public String addPhonePrefix(String number) {
        String prefix = getCurrentPhonePrefix();
        String first = number.substring(0, 1);

        if (!(prefix == null || first.equals("+") || first.equals("#") || first.equals("*"))) {
            if (number.length() >= 7) {
                number = prefix + number;
            }
        }

        return number;
    }

    public boolean isObserverServiceReady() {
        // Readiness is judged only by the service's static instance being set.
        return ObserverService.instance != null;
    }

    public void startObserverService() {
        Log.d("CTI Starting Obsercer services");
        // Skips the start when the static instance already exists. Any exception from startService
        // is printed and ignored.
        if (ObserverService.instance == null) {
            Intent intent = new Intent(this, ObserverService.class);
            try {
                startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopObserverService() {
        stopService(new Intent(this, ObserverService.class));
    }

    public Activity getActiveChatActivity() {
        return activeChatActivity;
    }

    public void setActiveChatActivity(Activity activeChatActivity) {
        this.activeChatActivity = activeChatActivity;
    }

    public ObserverService getObserverService() {
        return ObserverService.instance;
    }

    public void restartAPP(final long delay) {
        Log.i("restartAPP(delay): " + delay);

        // Runs off the calling thread, so the sleep of delay milliseconds does not block the UI.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                App.getInstance().stopObserverService();

                try {
                    LinphoneService.start(App.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.i("stopObserverService() " + delay);

                Intent mStartActivity = new Intent().setClass(App.this, LinphoneLauncherActivity.class);
                // NEW_TASK is required because the activity is started from the Application
                // context rather than from an Activity.
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mStartActivity);

                // shutdown current app process
                int pid = android.os.Process.myPid();
                // The launcher activity has already been requested, so killing this process ends
                // the old state and the launch starts the app again.
                android.os.Process.killProcess(pid);
            }
        }).start();
    }

    @Override
    public void onTerminate() {
        Log.i("App: onTerminate()");

        super.onTerminate();
    }

    /**
     * Returns the consumer friendly device name
     */
    public static String getDeviceName() {
        // If the model already starts with the manufacturer (a case-sensitive check), only the
        // model is shown. For example, "samsung" and "SM-G975F" give "Samsung SM-G975F".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter of each whitespace-separated word. Non-letters before that
     * letter are kept and do not use up the capitalisation, so "4k tv" becomes "4K Tv". Null and
     * "" are returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }

    /**
     * synchronized keeps two threads from generating different ids on first use. The UUID is
     * stored in its own "unique_id" preferences file, so it lasts across restarts until app data
     * is cleared.
     */
    public synchronized String id() {

        if (uniqueID == null) {

            SharedPreferences sharedPrefs = getSharedPreferences(

                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);

            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);

            if (uniqueID == null) {

                uniqueID = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = sharedPrefs.edit();

                editor.putString(PREF_UNIQUE_ID, uniqueID);

                // apply() writes asynchronously, but the static cache already holds the value for
                // this process.
                editor.apply();

            }

        }

        return uniqueID;

    }

    public void setTestMode() {
        // No method here clears this flag, so once set it stays true for the life of the process.
        testMode = true;
    }

    public boolean isAppUnderTest() {
        return testMode;
    }

    public static boolean currentDeviceHasEchoIssue() {
        Log.i("my device(MANUFACTURER): " + Build.MANUFACTURER);
        Log.i("my device(MODEL): " + Build.MODEL);

        for (String[] problemEchoDevice : problemEchoDevices) {
            Log.i("problemEchoDevice(MANUFACTURER): " + problemEchoDevice[0]);
            Log.i("problemEchoDevice(MODEL): " + problemEchoDevice[1]);

            // Manufacturer must match exactly and model only by prefix, ignoring case in both. A
            // model "SM-G975F" therefore matches the "SM-G975" entry.
            if (Build.MANUFACTURER.toLowerCase().equals(problemEchoDevice[0].toLowerCase()) &&
                    Build.MODEL.toLowerCase().startsWith(problemEchoDevice[1].toLowerCase())) {

                Log.i("currentDeviceHasEchoIssue: true");
                
                return true;
            }
        }
        
        Log.i("currentDeviceHasEchoIssue: false");

        return false;
    }
}

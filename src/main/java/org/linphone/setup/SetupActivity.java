/*
 * Runs the sign-in screen, where a user logs into the PBX with a username, password and host, or
 * with a Google or Office 365 token. The classic path writes the entered values to the settings
 * preferences, with the password in encrypted preferences. It then clears the previous account's
 * caches and runs a background task that logs in, may ask for an auth code, and authorizes. The
 * token paths call PbxHelper.serviceLogin and, once a session id is stored, join the same path
 * through onLogIn with that id. Every path shares the static progress dialog pd, and the
 * "blockIGUI" preference stays true until a login succeeds.
 */
package org.linphone.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.Logger;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo;
import com.miguelbcr.ui.rx_paparazzo2.entities.FileData;
import com.miguelbcr.ui.rx_paparazzo2.entities.Options;
import com.miguelbcr.ui.rx_paparazzo2.entities.Response;
import com.belribex.AuthenticationFailedResponse;
import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.core.ContextHelper;
import com.belribex.core.prefs.WxEncryptedSharedPreferencesKt;
import com.belribex.cti.App;
import com.belribex.cti.ChatActivity;
import com.belribex.cti.ChatConnector;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.data.DbHelper;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.analytics.Analytics;
import com.belribex.cti.data.analytics.AnalyticsEvent;
import com.belribex.cti.data.source.groupchat.GroupChatsRemoteDataSource;
import com.belribex.cti.service.xmpp.groupchat.GroupChatPushManager;
import com.belribex.cti.util.BigDotPasswordTransformationMethod;
import com.belribex.cti.util.DialogUtilsKt;
import com.belribex.cti.util.UiUtilsKt;
import com.belribex.cti.util.glide.GlideApp;
import com.belribex.network.http.ForbiddenException;
import com.belribex.network.http.NotFoundException;
import com.belribex.network.http.UnauthorizedException;
import com.belribex.network.models.ErrorResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;

import kotlin.Unit;

import org.koin.java.KoinJavaComponent;
import org.linphone.AboutFragment;
import org.linphone.CallTypeDialog;
import org.linphone.DialerContainer;
import org.linphone.FKFragment;
import org.linphone.HistorySimpleFragment;
import org.linphone.InCallFragment;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.NoServiceDialog;
import org.linphone.PInfo;
import org.linphone.VoiceMailFragment;
import org.linphone.core.RegistrationState;

/**
 * Also receives the MSAL callbacks for the Office 365 flow through onSuccess, onError and
 * onCancel, which AuthenticationManager.callAcquireToken reports back to this activity.
 */
public class SetupActivity extends AppCompatActivity implements View.OnClickListener, MSALAuthenticationCallback {
    /**
     * Set in onCreate and onResume and cleared in finish, so instance() returns the live screen
     * only between those points; onPostExecute finishes the activity through it.
     */
    private static SetupActivity instance = null;
    /**
     * Becomes true as soon as the object is built, through the constructor, and again in onCreate;
     * finish resets it to false.
     */
    private static boolean isStarted = false;
    /**
     * Shared by every login path. onLogIn treats a non-null pd with no session id as a login
     * already running and returns. hideProgress dismisses it and sets it to null.
     */
    public static ProgressDialog pd = null;
    private static final String TAG = "SetupActivity";
    private static final int RC_SIGN_IN = 155;

    public static boolean isStartedVal() {
        return isStarted;
    }

    public static void setStartedVal(boolean startedVal) {
        isStarted = startedVal;
    }

    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText hostEditText;
    private LinearLayout signInButton;
    private LinearLayout office_365_sign_on;
    private SetupFragmentsEnum currentFragment;
    private LinphonePreferences mPrefs;
    private Fragment fragment;
    private View logInDoneButton;
    private View backButton;
    private Analytics analytics;

    /**
     * The flag turns true at construction, before onCreate runs, so callers that check
     * isStartedVal see the screen as started while it is still being created.
     */
    public SetupActivity() {
        isStarted = true;
    }

    /**
     * Bound to the main looper, so background threads, the credential executor and network
     * callbacks post their UI work (dialogs, toasts, core calls) through it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Written in onPreExecute of the login task with the moment the connecting dialog is shown.
     */
    public static long pdTimeStart = 0L;
    /**
     * True while the login task runs, from finalLoginStage until onPostExecute; onBackPressed
     * returns early while it is set.
     */
    public Boolean blockBackPress = false;

    /**
     * A single worker thread on which Credential Manager delivers its Google sign-in callbacks, so
     * onResult and onError run off the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onDestroy() {
        // Shut down here so the worker thread does not outlive the activity; any task already
        // queued still runs.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Lets the screen show over the lock screen only when the auto-unlock preference is on and at
     * least one call exists (count greater than zero); otherwise the flag is cleared.
     */
    public void updateWindowFlags() {
        if (LinphonePreferences.instance().isAutoUnlockScreen() && LinphoneManager.getCallsNbLpC() > 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to every view inflated
        // afterwards.
        setTheme(R.style.ChatStyle);
        super.onCreate(savedInstanceState);
        analytics = KoinJavaComponent.get(Analytics.class);
        LinphoneActivity.setupOSBars(this);
        // Without the main activity, the screen closes at once. super.finish skips the overridden
        // finish, which would start LinphoneActivity and read usernameEditText before that field
        // is bound.
        if (!LinphoneActivity.isInstanciated()) {
            super.finish();
            return;
        }

        isStarted = true;
        mPrefs = LinphonePreferences.instance();

        setContentView(R.layout.authorization);

        updateWindowFlags();

        usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordEditText.setTransformationMethod(new BigDotPasswordTransformationMethod());

        // An editor action on the password field, such as the keyboard's done key, starts a
        // classic login; returning true consumes the event.
        passwordEditText.setOnEditorActionListener((v, actionId, keyEvent) -> {
            classicLogin();
            return true;
        });

        hostEditText = (EditText) findViewById(R.id.hostEditText);

        signInButton = (LinearLayout) findViewById(R.id.sign_in_button);
        office_365_sign_on = (LinearLayout) findViewById(R.id.office_365_sign_on);
        logInDoneButton = findViewById(R.id.done);
        backButton = findViewById(R.id.backToSettings);

        findViewById(R.id.exit).setOnClickListener(this);
        signInButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        logInDoneButton.setOnClickListener(this);
        office_365_sign_on.setOnClickListener(this);

        // Any touch on the container hides the soft keyboard. Returning false leaves the touch
        // free to reach the views beneath.
        findViewById(R.id.fragContainer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager systemService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                systemService.hideSoftInputFromWindow(SetupActivity.this.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                return false;
            }
        });

        findViewById(R.id.txtGoogleSignOn).setSelected(true);
        findViewById(R.id.txtOffice365SignOn).setSelected(true);

        // Refills the form from the saved settings. A stored port of "443" is blanked, so
        // hostPortToString receives an empty port and the field shows the host alone.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.pref_settings_key), Activity.MODE_PRIVATE);
        if (prefs != null) {
            String userUne = prefs.getString("username", "");
            usernameEditText.setText(userUne);
            passwordEditText.setText(WxEncryptedSharedPreferencesKt.getPassword(ContextHelper.getWxEncryptedSharedPreferences(getApplicationContext())));
            String port = prefs.getString("hostport", "443");
            if (port.contentEquals("443")) {
                port = "";
            }
            hostEditText.setText(LinphoneUtils.hostPortToString(prefs.getString("host", ""), port));

            // The user-info block, with sign-out and avatar, appears only when a username is
            // already stored.
            updateUserInfoLayout(!TextUtils.isEmpty(userUne));

            // "blockIGUI" defaults to true, so on a fresh install, and after any login that did
            // not complete, the internal ringtone is set to an empty URI.
            if (prefs.getBoolean("blockIGUI", true)) {
                LinphonePreferences.instance().setRingtoneInternal(Uri.parse(""));
            }
        }
        // Published only after all views are bound, since other code reaches the fields through
        // instance().
        instance = SetupActivity.this;

        // On first launch, prefill the fields from the install referrer parameters
        if (mPrefs.isFirstLaunch()) {
            prefillFields();
        }
    }

    /**
     * Reads the install referrer through InstallReferrerHelper and parses it into a key/value map
     * with ReferrerParser. Only the keys present overwrite fields: a referrer holding "domain" and
     * "ext" sets the host and username and leaves the password as it was.
     */
    private void prefillFields() {
        new InstallReferrerHelper(this, details -> {
            ReferrerParser parser = new ReferrerParser(details.getInstallReferrer());
            Map<String, String> data = parser.getData();
            if (data.containsKey("domain")) {
                hostEditText.setText(data.get("domain"));
            }
            if (data.containsKey("ext")) {
                usernameEditText.setText(data.get("ext"));
            }
            if (data.containsKey("password")) {
                passwordEditText.setText(data.get("password"));
            }
        });
    }

    /**
     * Hides the user-info block when show is false. Otherwise it wires the sign-out text and
     * avatar image to onClick and lets UiUtilsKt fill in the block's content.
     */
    private void updateUserInfoLayout(boolean show) {
        View userInfoLayout = findViewById(R.id.layout_user_info);
        if (!show) {
            userInfoLayout.setVisibility(View.GONE);
        } else {
            // Clicking the sign-out text goes through onClick to onSignOutClick, and clicking the
            // avatar image goes to showChangeAvatarDialog.
            View signOutView = userInfoLayout.findViewById(R.id.txtSignOut);
            signOutView.setVisibility(View.VISIBLE);
            signOutView.setOnClickListener(this);

            View editAvatarView = userInfoLayout.findViewById(R.id.txtEditAvatar);
            editAvatarView.setVisibility(View.VISIBLE);

            View avatarView = userInfoLayout.findViewById(R.id.imgAvatar);
            avatarView.setOnClickListener(this);
            UiUtilsKt.updateUserInfoLayout(userInfoLayout);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateFields();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("CurrentFragment", currentFragment);
        super.onSaveInstanceState(outState);
    }

    public static SetupActivity instance() {
        return instance;
    }

    public static boolean isInstantiated() {
        return instance() != null;
    }

    /**
     * commitAllowingStateLoss lets the replacement go through even after onSaveInstanceState has
     * run, at the cost that the transaction may be lost if the state is restored.
     */
    private void changeFragment(Fragment newFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, newFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Normalises the host field text and returns either the host (getPort false) or the port
     * (getPort true), with "443" as the default. Example: "pbx.example.com:8443" gives
     * "pbx.example.com" and "8443", while "pbx.example.com:abc" gives port "443" through the
     * NumberFormatException branch.
     */
    private String domainFix(String text, boolean getPort) {
        text = text.replace(" ", "");
        text = text.replace(" ", "");

        String port = "443";
        String domain = "";
        // This branch handles the unbracketed "host:port" form. Text such as "host:" splits into a
        // single element, so it stays unchanged and the port stays "443".
        if (text.contains(":") && !text.contains("]") && !text.contains("[")) {
            final String[] split = text.split(":");

            if (split.length >= 2) {
                domain = split[0];
                int portInt = 0;
                try {
                    // The finally block turns portInt into the port string whether parsing worked
                    // or fell back. The returned port is therefore always a decimal integer, which
                    // lets onLogIn pass it to Integer.parseInt.
                    portInt = Integer.parseInt(split[1]);
                } catch (NumberFormatException e) {
                    portInt = 443;
                } finally {
                    port = String.valueOf(portInt);
                }
                text = domain;
            }
        } else if (text.contains("]:") && text.contains("[")) {
            final String[] split = text.split("]:");

            if (split.length >= 2) {
                domain = split[0].substring(1);
                int portInt = 0;
                try {
                    portInt = Integer.parseInt(split[1]);
                } catch (NumberFormatException e) {
                    portInt = 443;
                } finally {
                    port = String.valueOf(portInt);
                }
                text = domain;
            }
        } else {
            // This covers bracketed addresses without a port and plain names: "[fe80::1]" becomes
            // "fe80::1" and the port keeps its default of "443".
            text = text.replace("[", "");
            text = text.replace("]", "");
        }

        // Empty input falls back to the auto_domain string resource. A bare name with no dot or
        // colon, such as "mypbx", gets the fixed domain suffix appended.
        if (text.isEmpty()) {
            text = getString(R.string.auto_domain);
        } else if (!text.contains(".") && !text.contains(":")) {
            text += ".wildixin.com";
        }
        return getPort ? port : text;
    }

    /**
     * Starts a login. A null idSession means a classic username and password login; a non-null
     * idSession is a PBX session already won by serviceLogin or serviceLoginCode. It resets the
     * account state and hands over to finalLoginStage, either directly or after SIP is activated
     * again.
     */
    private void onLogIn(final String idSession) {
        // A classic login while a progress dialog exists is treated as a second tap during a
        // running login and is ignored.
        if (pd != null && idSession == null)
            return;

        if (idSession == null) {
            hideProgress();
            // For a classic login, a fresh dialog is created here but not shown. The login task's
            // onPreExecute shows it after finalLoginStage sets its message.
            pd = new ProgressDialog(this);
        }

        GroupChatPushManager.Companion.disablePush();

        // Glide's clearDiskCache must run off the main thread, so it is handed to the AsyncTask
        // pool.
        AsyncTask.execute(() -> GlideApp.get(SetupActivity.this).clearDiskCache());

        // The old offline flag is kept so that later code can tell whether the device was offline
        // with no core, which decides whether SIP must be reactivated first.
        boolean offLINEold = LinphonePreferences.instance().isOfflineMode();
        LinphonePreferences.instance().setOfflineMode(false);

        String domainTmp = hostEditText.getText().toString();
        domainTmp = domainTmp.replace(" ", "");

        final int[] port = {443};
        boolean isNewHost = false;

        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_settings_key), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The screen is marked blocked before anything else is cleared. Only a successful login in
        // onPostExecute sets the flag back to false, and while it is set onBackPressed ignores the
        // back key. commit writes it synchronously.
        editor.putBoolean("blockIGUI", true);
        editor.commit();

        LinphonePreferences.instance().setFunctionKeysEnabled(false);
        if (DialerContainer.instance() != null) {
            DialerContainer.instance().disableFk();
        }

        if (LinphoneManager.isInstanciated())
            LinphoneManager.getInstance().setDefaultLPSettings();

        boolean fullLogOut = false;
        Context context = getApplicationContext();
        //Save previous
        SharedPreferences prefsCompare = context.getSharedPreferences(getString(R.string.pref_settings_key), Activity.MODE_PRIVATE);

        String user = prefsCompare.getString("username", "");
        String email = prefsCompare.getString("email", "");
        String domain = prefsCompare.getString("host", "");
        String inputeUsername = usernameEditText.getText().toString();

        // Host data, function keys and the connection check are cleared on every login, whether or
        // not the account changes.
        LinphonePreferences.instance().clearHostsData();
        try {
            if (FKFragment.instance() != null) {
                FKFragment.instance().clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PbxHelper.clearFunctionKey();

        LinphonePreferences.instance().setCheckConnectContains(null);

        if ((user != null && !user.equalsIgnoreCase(inputeUsername)) && !(inputeUsername.equals(email))) {
            fullLogOut = true;
        }
        // Get the SharedPreferences editor
        SharedPreferences.Editor editorCompare = prefsCompare.edit();
        // Update 'username' key
        editorCompare.putString("username", inputeUsername);
        // The password goes to the encrypted preferences. The username is written to the plain
        // settings editor, which is committed below together with host and port.
        WxEncryptedSharedPreferencesKt.setPassword(ContextHelper.getWxEncryptedSharedPreferences(context),
                passwordEditText.getText().toString());

        // The XMPP identity and push token are dropped so that the next connection registers them
        // again for this login.
        LinphonePreferences.instance().setJidUser(null);
        LinphonePreferences.instance().setPushXmppToken(null);

        // The field is rewritten with spaces removed before domainFix reads it again for the port,
        // so both calls see the same text.
        hostEditText.setText(domainTmp);
        domainTmp = domainFix(domainTmp, false);
        // Cannot throw, because domainFix only returns "443" or String.valueOf of a parsed int.
        port[0] = Integer.parseInt(domainFix(hostEditText.getText().toString(), true));

        editorCompare.putString("host", domainTmp);
        editorCompare.putString("hostport", String.valueOf(port[0]));
        // Apply the changes
        editorCompare.commit();

        // A host that differs, ignoring case, from the stored one counts as a new host. It forces
        // the full data wipe and makes the login task reset the registrar.
        if (domain == null || !domain.equalsIgnoreCase(domainTmp)) {
            isNewHost = true;
            fullLogOut = true;
        }

        // Presence, cache files, call events, caller-id cache, chat and history caches and the
        // colleague list are cleared on every login.
        LinphoneManager.lastPresence.clear();
        PbxHelper.cleanCacheDirectory(SetupActivity.this);
        try {
            if (LinphoneManager.isInstanciated()) {
                LinphoneManager.getInstance().onCallEventClear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure during this cache clearing is swallowed so that the login goes on.
        try {

            LinphonePreferences.cachePai.clear();
            InCallFragment.clearCahce();
            ChatActivity.clearCache();
            HistorySimpleFragment.clearHistoryCache();
            try {
                LinphoneManager.getLc().clearCallLogs();
            } catch (Exception e) {
                e.printStackTrace();
            }

            App.getInstance().getObserverService().getColleaguesDataSource().removeAllColleagues();
        } catch (Exception e) {

        }

        PbxHelper.cleanRosterCacheDirectory(SetupActivity.this);

        // The full wipe clears the previous account's voicemail, missed calls, recents,
        // contact-center state, host and port, chat database and message notifications.
        if (fullLogOut) {
            // Clear the previous user's data
            try {
                VoiceMailFragment.clearFragment();
            } catch (Exception e) {
                e.printStackTrace();
            }

            MessagingFragment.onNewUserLogsIn();

            try {
                LinphoneActivity.instance().clearMissedHistory();
            } catch (Exception e) {
                e.printStackTrace();
            }

            LinphoneManager.getInstance().mDetails = null;
            LinphonePreferences.instance().clearContactCenterData();
            LinphonePreferences.instance().clearExtensionNeedSendDisplayed();
            LinphonePreferences.instance().clearRecentChats();
            LinphonePreferences.instance().clearDisplayedState();
            LinphonePreferences.instance().clearRecentChatsOffline();
            PbxHelper.setStringArrayPref(SetupActivity.this, "recents_tmp", new ArrayList<>());
            LinphonePreferences.clearRemovedRecents(SetupActivity.this);
            LinphonePreferences.instance().clearRemovedRecentChatJids();

            LinphonePreferences.instance().setFileServerPhpSessid(null);
            LinphonePreferences.instance().setCurrentHost(null);
            LinphonePreferences.instance().setCurrentPort(null);
            LinphonePreferences.instance().setTurnMode(2);
            LinphonePreferences.instance().setLocaleString("");
            LinphonePreferences.instance().setUsernameString("");
            if (DialerContainer.instance() != null) {
                DialerContainer.instance().updateDisplayData();
            }
            LinphoneManager.getInstance().pbxHost = "";
            LinphonePreferences.instance().clearHistoryExchangedUsers();
            LinphonePreferences.instance().clearHistoryLastSync();
            LinphonePreferences.instance().clearDataWhenNewUserLogsIn();
            LinphonePreferences.instance().clearMissedGCRoom();
            ChatActivity.updateHistoryTime.clear();

            // The chat database and the in-memory unread and delivery queues are cleared only when
            // the App and its observer service exist.
            if (App.getInstance() != null && App.getInstance().getObserverService() != null) {
                DbHelper.getInstance(context).cleanDB();
                MessagesDataSource.unreadMessages.clear();
                MessagesDataSource.deliverQueue.clear();
            }

            LinphoneService.removeMessageNotification(context);
        }

        // A final copy, so the activateSip callback lambda can capture it.
        final boolean newHost = isNewHost;
        // The value comes from isSipDisableMode, so it is true while SIP is disabled. In that
        // case, or when the device was offline with no core, SIP is re-enabled and the final stage
        // waits for the activateSip callback.
        boolean sipEnabled = LinphonePreferences.instance().isSipDisableMode();
        if (sipEnabled || (offLINEold && LinphoneManager.getLc() == null)) {
            LinphonePreferences.instance().setDisableSipMode(false);
            if (LinphoneManager.isInstanciated()) {
                LinphoneManager.getInstance().activateSip(() -> finalLoginStage(idSession, prefs, newHost));
            } else {
                finalLoginStage(idSession, prefs, newHost);
            }
        } else {
            finalLoginStage(idSession, prefs, newHost);
        }
    }

    /**
     * Needs a LinphoneManager with a network connection; otherwise it hides the dialog and shows a
     * toast. It stops the PBX and runs an AsyncTask whose integer result drives onPostExecute: 0
     * success, 1 unauthorized, 2 other failure, 3 auth code cancelled, 4 TLS handshake failure,
     * 403 forbidden. Any other non-zero value from authorize only closes the dialog and keyboard.
     */
    private void finalLoginStage(final String idSession, final SharedPreferences prefs, boolean isNewHost) {
        boolean resetRegistrator = isNewHost;
        updateFields();
        // Token logins may reach this point with no dialog, so one is shown here. For a classic
        // login, onLogIn already created pd.
        if (pd == null) {
            showProgress();
        }
        if (LinphoneManager.isInstanciated() && LinphoneManager.getInstance().isNetworkConnected()) {
            LinphoneManager.getInstance().stopPBX();
            // Only the classic path changes the text to "connecting"; a token login keeps the
            // dialog text it already shows.
            if (idSession == null) {
                pd.setMessage(getString(R.string.connecting_to_bpx));
                pd.setCancelable(false);
                pd.setIndeterminate(true);
            }
            blockBackPress = true;

            AsyncTask<Boolean, Void, Integer> initializationTask = new AsyncTask<Boolean, Void, Integer>() {

                @Override
                protected void onPreExecute() {
                    pdTimeStart = System.currentTimeMillis();
                    if (idSession == null) {
                        pd.show();
                    }
                }

                @Override
                protected Integer doInBackground(Boolean... p) {
                    try {
                        // p[0] is the isNewHost value passed to execute.
                        boolean resetRegistrator = p[0];

                        // For a new host: refreshRegisters is posted to the main thread, then the
                        // task waits 500 ms and polls up to 20 times at 100 ms, at most about 2.5
                        // s, for RegistrationState.Ok. It then marks mDetails with a logout
                        // response, posts logOut and waits another 600 ms.
                        if (resetRegistrator) {
                            try {
                                mHandler.post(() -> {
                                    try {
                                        LinphoneManager.getLc().refreshRegisters();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                Thread.sleep(500L);
                                for (int i = 0; i < 20 && LinphoneManager.getInstance().getCurState() != RegistrationState.Ok; i++) {
                                    Thread.sleep(100L);
                                }

                                ChatActivity.addNewExt.clear();
                                GroupChatsRemoteDataSource.INSTANCE.getInvitationReceivedTime().clear();
                                LinphoneManager.getInstance().mDetails = new AuthenticationFailedResponse(new Exception("logout event"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Thread.sleep(100L);
                            mHandler.post(() -> {
                                try {
                                    LinphoneManager.getLc().logOut();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            Thread.sleep(500L);
                        }

                        // XMPP is torn down before the new credentials are used, so the chat
                        // connection is built again after authorize.
                        ChatConnector.INSTANCE.deinitXmpp();

                        // Reads back the values onLogIn committed, so the host and port here are
                        // the ones domainFix normalised. This local prefs hides the method
                        // parameter.
                        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_settings_key), Activity.MODE_PRIVATE);
                        String username = prefs.getString("username", "");
                        String domain = prefs.getString("host", "");
                        String port = prefs.getString("hostport", "443");
                        String password = WxEncryptedSharedPreferencesKt.getPassword(
                                ContextHelper.getWxEncryptedSharedPreferences(getApplicationContext())
                        );

                        boolean ok = false;
                        // Only the classic login asks for a code here. Token logins handle their
                        // code prompt in serviceLoginCode.
                        if (idSession == null) {
                            if (PbxHelper.newLogin(username, password, domain, port) == PbxHelper.REQUEST_AUTH_CODE) {
                                authCode = null;
                                // Loops until the server accepts a code. Each round posts a code
                                // dialog to the main thread, and its listener writes the volatile
                                // authCode. A null entry, or the activity finishing, turns into
                                // "cancel" and ends the task with 3. A rejected code shows a
                                // message and starts another round.
                                while (!ok) {
                                    final CallTypeDialog[] alert = new CallTypeDialog[1];
                                    mHandler.post(() -> {
                                        alert[0] = new CallTypeDialog(SetupActivity.this, 15);
                                        alert[0].setOnDialogClickListener(new CallTypeDialog.OnDialogClickListener() {
                                            @Override
                                            public void onCallClick(int calltype, String callTo) {
                                                if (callTo == null) {
                                                    authCode = "cancel";
                                                } else {
                                                    authCode = callTo;
                                                }
                                            }

                                            @Override
                                            public void onClickEvent(int calltype, int even) {

                                            }
                                        });
                                        alert[0].show();
                                        if (idSession == null) {
                                            // Passes 180000 ms, three minutes, to the dialog's
                                            // startFinishRequestCode.
                                            alert[0].startFinishRequestCode(180 * 1000L);
                                        }
                                    });

                                    // The background thread polls authCode every 500 ms until the
                                    // dialog listener fills it in.
                                    while (true) {
                                        if (isFinishing()) {
                                            authCode = "cancel";
                                        }
                                        if ("cancel".equals(authCode)) {
                                            authCode = null;
                                            return 3;
                                        }
                                        if (authCode != null) {
                                            // The second newLogin call sends the code in the
                                            // password slot with a null username.
                                            int res = PbxHelper.newLogin(null, authCode, domain, port);
                                            authCode = null;
                                            if (res == PbxHelper.REQUEST_UNAUTHORIZED) {
                                                showMessage(getString(R.string.invalid_code_entered));
                                                ok = false;
                                            } else {
                                                ok = true;
                                            }
                                            break;
                                        }
                                        Thread.sleep(500L);
                                    }
                                }
                            }
                        }
                        // The result of authorize is the task result. The last-request time is set
                        // to one minute ahead, 60000 ms after now.
                        int ret = LinphoneManager.getInstance().authorize(true);
                        UserDetails.setLastRequest(System.currentTimeMillis() + 1 * 60 * 1000L);
                        return ret;

                    } catch (SSLHandshakeException e) {
                        return 4; // code for handshake exception
                    } catch (UnauthorizedException e) {
                        return 1;
                    } catch (ForbiddenException e) {
                        // The forbidden message is shown from here, through the main thread, so
                        // onPostExecute only stops the PBX for 403.
                        handleForbiddenException(e);
                        return 403;
                    } catch (NotFoundException e) {
                        // A NotFoundException from the login step still goes on to authorize,
                        // exactly as a normal return does.
                        int ret = LinphoneManager.getInstance().authorize(true);
                        UserDetails.setLastRequest(System.currentTimeMillis() + 1 * 60 * 1000L);
                        return ret;
                    } catch (Throwable e) {
                        Log.e(TAG, "Login failed with exception: " + e, e);
                        return 2;
                    }
                }

                @Override
                protected void onPostExecute(Integer result) {
                    try {
                        // pd may already be null or its window gone; the exception is caught so
                        // that the result is still handled.
                        pd.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int res = result.intValue();
                    if (res == 3) {
                        // Code entry cancelled
                    } else if (res != 0) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imm != null && getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        if (res == 1)
                            Toast.makeText(getApplicationContext(), getString(R.string.authentication_failed), Toast.LENGTH_LONG).show();
                        else if (res == 2 || res == 403 || res == 4) {
                            LinphoneManager.getInstance().stopPBX();
                            if (res == 4) {
                                analytics.logEvent(new AnalyticsEvent("Incorrect_Cert_During_Login_Flow"));
                                // If the user accepts the insecure-connection dialog,
                                // trust-all-certificates is set and the whole final stage runs
                                // again with the same session id, preferences and new-host flag.
                                DialogUtilsKt.showInsecureConnectionDialog(SetupActivity.this, () -> {
                                    analytics.logEvent(new AnalyticsEvent("Accepted_The_Risk_And_Logged_In"));
                                    LinphonePreferences.instance().setTrustAllCertificates(true);
                                    finalLoginStage(idSession, prefs, isNewHost);
                                    return Unit.INSTANCE;
                                });
                            } else if (res == 2) {
                                Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {

                        // On success the screen is unblocked with a synchronous commit, comitFix
                        // runs now and again on the next main-loop pass, the PBX starts and the
                        // first launch is marked done before the screen closes.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("blockIGUI", false);
                        editor.commit();
                        LinphonePreferences.instance().comitFix();
                        mHandler.post(() -> LinphonePreferences.instance().comitFix());

                        if (LinphoneManager.isInstanciated())
                            LinphoneManager.getInstance().startPBX(false);

                        LinphonePreferences.instance().firstLaunchSuccessful();
                        try {
                            SetupActivity.instance().finish();
                        } catch (Exception e) {
                            // Nothing
                        }
                    }
                    // Reached for every result, so the back key is released and the shared dialog
                    // reference is dropped after each attempt.
                    blockBackPress = false;
                    pd = null;
                }
            };
            initializationTask.execute(resetRegistrator);
        } else {
            hideProgress();
            Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_LONG).show();
        }
    }

    public void classicLogin() {
        if (usernameEditText.getText() != null && usernameEditText.length() != 0
                && passwordEditText.getText() != null && passwordEditText.length() != 0
                && hostEditText.getText() != null) {
            String user = usernameEditText.getText().toString();
            if (user.contains("@@")) {
                final String[] split = user.split("@@");

                if (split.length == 2) {
                    usernameEditText.setText(split[0]);
                    hostEditText.setText(split[1]);
                }
            }

            onLogIn(null);
        } else
            Toast.makeText(SetupActivity.this, getString(R.string.first_launch_no_login_password), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        try {
            InputMethodManager systemService = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            systemService.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        } catch (Exception e) {
        }
        int id = v.getId();
        if (id == R.id.imgAvatar) {
            showChangeAvatarDialog();
        } else if (id == R.id.office_365_sign_on) {
            signOffice365In();
        } else if (id == R.id.sign_in_button) {
            signGoogleIn();
        } else if (id == R.id.txtSignOut) {
            onSignOutClick();
        } else if (id == R.id.backToSettings) {
            onBackPressed();
        } else if (id == logInDoneButton.getId()) {
            classicLogin();
        } else if (id == R.id.exit) {
            if (LinphoneActivity.isInstanciated()) {
                LinphoneActivity.instance().closeApp();
            }
            finish();
        }
        // 500 ms after any click, the activity finishes if the login is no longer blocked and
        // instance has already been cleared.
        new Handler().postDelayed(() -> {
            SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_settings_key), Activity.MODE_PRIVATE);
            if (!prefs.getBoolean("blockIGUI", true) && (instance == null)) {
                finish();
            }
        }, 500);
    }

    private void showChangeAvatarDialog() {
        // Selecting call type 10114 opens the camera and 10115 opens the gallery; any other
        // selection does nothing.
        CallTypeDialog alert0 = new CallTypeDialog(this, 24);
        alert0.setContactName(getString(R.string.text_change_profile_photo));
        alert0.setOnDialogClickListener(new CallTypeDialog.OnDialogClickListener() {
            @Override
            public void onCallClick(int calltype, String callTo) {
                if (calltype == 10114) {
                    changeAvatar(true);
                } else if (calltype == 10115) {
                    changeAvatar(false);
                }
            }

            @Override
            public void onClickEvent(int calltype, int even) {
            }
        });
        alert0.show();
    }

    /**
     * Shows the wait dialog and launches RxPaparazzo with a square 1:1 circular crop, working on
     * the io scheduler and delivering on the main thread. A result other than RESULT_OK, such as a
     * cancelled pick, only hides the dialog.
     */
    private void changeAvatar(boolean camera) {
        showProgress();
        Options options = new Options();
        options.setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
        options.setToolbarColor(ContextCompat.getColor(this, android.R.color.black));
        options.setToolbarTitle(getString(R.string.text_avatar_crop_title));
        options.setAspectRatio(1, 1);
        options.setHideBottomControls(true);
        options.setShowCropGrid(false);
        options.setCircleDimmedLayer(true);
        if (camera) {
            RxPaparazzo.single(this).crop(options)
                    .usingCamera()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Response<SetupActivity, FileData>>() {
                        @Override
                        public void accept(Response<SetupActivity, FileData> response) {
                            hideProgress();
                            if (response.resultCode() != RESULT_OK) {
                                return;
                            }
                            // targetUI is the activity passed to single(this); the cropped file is
                            // handed to uploadSelectedAvatar.
                            response.targetUI().uploadSelectedAvatar(response.data());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            hideProgress();
                            Log.w(TAG, throwable);
                        }
                    });
        } else {
            RxPaparazzo.single(this).crop(options)
                    .usingGallery()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Response<SetupActivity, FileData>>() {
                        @Override
                        public void accept(Response<SetupActivity, FileData> response) {
                            hideProgress();
                            if (response.resultCode() != RESULT_OK) {
                                return;
                            }
                            response.targetUI().uploadSelectedAvatar(response.data());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            hideProgress();
                            Log.w(TAG, throwable);
                        }
                    });
        }
    }

    /**
     * Uploads the cropped file through PbxHelper.changeAvatar. The result toasts are posted to the
     * main handler, so the callbacks may arrive on any thread.
     */
    private void uploadSelectedAvatar(final FileData fileData) {
        PbxHelper.changeAvatar(fileData.getFile().getAbsolutePath(),
                new PbxHelper.ChangeAvatarCallback() {
                    @Override
                    public void onSuccess() {
                        mHandler.post(() -> Toast.makeText(SetupActivity.this, R.string.check_push_ok, Toast.LENGTH_LONG).show());
                    }

                    @Override
                    public void onFailed(Exception e) {
                        mHandler.post(() -> Toast.makeText(SetupActivity.this, R.string.presence_error_network_unreachable, Toast.LENGTH_LONG).show());
                    }
                });
    }

    private void showProgress() {
        // Assigns a new dialog to the shared pd and shows it at once with the generic wait text.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.wait));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    /**
     * May be called when pd is null; the exception is caught and printed, and pd always ends up
     * null.
     */
    private void hideProgress() {
        try {
            pd.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pd = null;
    }

    /**
     * Asks for confirmation with NoServiceDialog. Only call type 100 from its listener runs
     * LinphoneManager's logOut.
     */
    private void onSignOutClick() {
        NoServiceDialog alert = new NoServiceDialog(this, "", null, 1);
        alert.setOnDialogClickListener(new NoServiceDialog.OnDialogClickListener() {
            @Override
            public void onCallClick(int calltype, LinphoneManager.CallParamContainer.Address callTo) {
                if (calltype == 100) {
                    LinphoneManager.getInstance().logOut();
                }
            }
        });
        alert.show();
    }

    /**
     * Reloads the username, password and host from preferences, in the same way as onCreate. It
     * moves the cursor to the end of whichever field has focus and refreshes the user-info block.
     * Errors are printed and ignored.
     */
    private void updateFields() {
        try {
            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(getString(R.string.pref_settings_key), Activity.MODE_PRIVATE);
            if (prefs != null) {
                String userUne = prefs.getString("username", "");
                usernameEditText.setText(userUne);
                passwordEditText.setText(WxEncryptedSharedPreferencesKt.getPassword(ContextHelper.getWxEncryptedSharedPreferences(getApplicationContext())));
                String port = prefs.getString("hostport", "443");
                if (port.contentEquals("443")) {
                    port = "";
                }
                hostEditText.setText(LinphoneUtils.hostPortToString(prefs.getString("host", ""), port));

                if (usernameEditText.isFocused()) {
                    usernameEditText.setSelection(usernameEditText.length());
                }
                if (passwordEditText.isFocused()) {
                    passwordEditText.setSelection(passwordEditText.length());
                }
                if (hostEditText.isFocused()) {
                    hostEditText.setSelection(hostEditText.length());
                }
                updateUserInfoLayout(!TextUtils.isEmpty(userUne));
            }
        } catch (Exception e) {
            // ignore
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (AboutFragment.getInstance() != null) {
            super.onBackPressed();
            return;
        }

        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_settings_key), Activity.MODE_PRIVATE);
        if (prefs.getBoolean("blockIGUI", true)) {
            return;
        }

        if (blockBackPress) {
            return;
        }

        // With no fragment recorded, the first launch is marked done and the task moves to the
        // background or finishes, depending on the setup_cancel_move_to_back resource. The checks
        // below do not match null.
        if (currentFragment == null) {
            LinphonePreferences.instance().firstLaunchSuccessful();
            if (getResources().getBoolean(R.bool.setup_cancel_move_to_back)) {
                moveTaskToBack(true);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        if (currentFragment == SetupFragmentsEnum.MENU) {
            changeFragment(new WelcomeFragment());
            currentFragment = SetupFragmentsEnum.WELCOME;
        } else if (currentFragment == SetupFragmentsEnum.GENERIC_LOGIN || currentFragment == SetupFragmentsEnum.LINPHONE_LOGIN ||
                currentFragment == SetupFragmentsEnum.WIZARD || currentFragment == SetupFragmentsEnum.REMOTE_PROVISIONING) {
            changeFragment(new MenuFragment());
            currentFragment = SetupFragmentsEnum.MENU;
        } else if (currentFragment == SetupFragmentsEnum.WELCOME) {
            finish();
        }
    }

    /**
     * The credentials and calibration flag are not used; the method only hides the keyboard and
     * completes setup through success.
     */
    private void logIn(String username, String password, String domain, boolean sendEcCalibrationResult) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        success();
    }

    public void genericLogIn(String username, String password, String domain) {
        logIn(username, password, domain, false);
    }

    public void displayWelcome() {
        fragment = new WelcomeFragment();
        changeFragment(fragment);
        currentFragment = SetupFragmentsEnum.WELCOME;
    }

    public void displayLoginGeneric() {
        fragment = new GenericLoginFragment();
        changeFragment(fragment);
        currentFragment = SetupFragmentsEnum.GENERIC_LOGIN;
    }


    public void displayRemoteProvisioning() {
        fragment = new RemoteProvisioningFragment();
        changeFragment(fragment);
        currentFragment = SetupFragmentsEnum.REMOTE_PROVISIONING;
    }

    /**
     * Marks the first launch done and returns RESULT_OK. The overridden finish then opens the main
     * activity if it is missing.
     */
    public void success() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        mPrefs.firstLaunchSuccessful();
        setResult(Activity.RESULT_OK);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences.Editor editeur = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editeur.putBoolean("visible", true);
        editeur.commit();

        if (!LinphoneService.isReady()) {
            org.linphone.oldmediastream.Log.i("SetupActivity->onResume() start LinphoneService");
            LinphoneService.startOnProcessForeground(this);

            mHandler.postDelayed(() -> {
                try {
                    LinphoneService.displayMessageNotification(SetupActivity.this, SetupActivity.class);

                    if (LinphoneService.isReady())
                        LinphoneService.instance().updateNotificationOnResume(SetupActivity.class);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 1000);
        } else {
            if (LinphoneManager.isInstanciated())
                LinphoneManager.getInstance().unfreezeApp();
            if (LinphoneService.isReady())
                LinphoneService.instance().updateNotificationOnResume(SetupActivity.class);
            LinphoneService.displayMessageNotification(SetupActivity.this, SetupActivity.class);
        }

        // instance is restored here because finish may have cleared it while the object was still
        // in use.
        instance = this;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
    }

    @Override
    public void finish() {
        if (!LinphoneActivity.isInstanciated()) {
            startActivity((new Intent(this, LinphoneActivity.class)));
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
        super.finish();
        isStarted = false;
        instance = null;
    }

    public void setPassword(String password) {
        passwordEditText.setText(password);
    }

    /**
     * Needs a connected LinphoneManager and a non-empty host. It asks Credential Manager for a
     * Sign in with Google credential for the app's web client ID, and the callback runs on the
     * executor thread.
     */
    private void signGoogleIn() {
        if (!LinphoneManager.isInstanciated() || !LinphoneManager.getInstance().isNetworkConnected()) {
            Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(hostEditText.getText().toString().trim())) {
            Toast.makeText(this, getString(R.string.message_domain_empty), Toast.LENGTH_LONG).show();
            return;
        }

        String WEB_CLIENT_ID = getString(R.string.default_web_client_id);

        GetSignInWithGoogleOption signInWithGoogleOption = new GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();

        CredentialManager credentialManager = CredentialManager.create(this);

        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback =
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse result) {
                showSignInProgress();

                Credential credential = result.getCredential();

                // Only a custom credential of the Google ID token type is turned into a
                // GoogleIdTokenCredential; any other credential is logged and reported as an
                // authentication failure.
                if (credential instanceof CustomCredential &&
                        credential.getType().equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {

                    GoogleIdTokenCredential googleIdTokenCredential =
                            GoogleIdTokenCredential.createFrom(credential.getData());

                    handleSignInResult(googleIdTokenCredential);
                } else {
                    Log.e(TAG, "Unknown Credential: " + credential.getClass().getName());
                    mHandler.post(() -> hideProgress());
                    showMessage(getString(R.string.authentication_failed));
                }
            }

            @Override
            public void onError(GetCredentialException e) {
                Log.e(TAG, "Getting Google Sign In credentials failed.", e);
                showMessage(getString(R.string.authentication_failed));
                mHandler.post(() -> hideProgress());
            }
        };

        // A null cancellation signal means the request cannot be cancelled from here, and the
        // executor chooses the thread for the callback.
        credentialManager.getCredentialAsync(
                this,
                request,
                null,
                executor,
                callback
        );
    }

    /**
     * Posted to the main thread because it is called from the credential callback thread. It
     * replaces any dialog with the single sign-on one.
     */
    private void showSignInProgress() {
        mHandler.post(() -> {
            hideProgress();
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.single_sign_on));
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        });
    }

    /**
     * Needs Chrome and a non-empty host and shows the single sign-on dialog. It then checks on the
     * main thread for a connected LinphoneManager before starting the MSAL token request, whose
     * outcome arrives in onSuccess, onError or onCancel.
     */
    private void signOffice365In() {
        if (!PInfo.isChromeAvailable(this)) {
            Toast.makeText(this, getString(R.string.please_install_chrome), Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(hostEditText.getText().toString().trim())) {
            Toast.makeText(this, getString(R.string.message_domain_empty), Toast.LENGTH_LONG).show();
            return;
        }

        hideProgress();
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.single_sign_on));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

        Thread t = new Thread(() -> {
            mHandler.post(() -> {
                try {
                    int chromeVersion = LinphoneUtils.compareVersionFirmware(
                            "63.0.3239.111", "63.0.3239.111");
                    if (chromeVersion < 0) {
                        hideProgress();
                        Toast.makeText(this, getString(R.string.please_install_chrome), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!LinphoneManager.isInstanciated() || !LinphoneManager.getInstance().isNetworkConnected()) {
                        hideProgress();
                        Toast.makeText(this, getString(R.string.network_is_disconnected), Toast.LENGTH_LONG).show();
                        return;
                    }

                    mHandler.postDelayed(() -> {
                        try {
                            // The MSAL logger's PII setting follows mEnablePiiLogging.
                            if (mEnablePiiLogging) {
                                Logger.getInstance().setEnablePII(true);
                            } else {
                                Logger.getInstance().setEnablePII(false);
                            }

                            AuthenticationManager authManager = AuthenticationManager.getInstance();
                            authManager.callAcquireToken(SetupActivity.this, this);
                        } catch (Exception e) {
                            hideProgress();
                            Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }, 0);
                } catch (Exception e) {
                    hideProgress();
                    e.printStackTrace();
                }
            });
        });
        t.start();
    }

    /**
     * Runs on the credential executor thread. GoogleAuthUtil.getToken blocks and must not run on
     * the main thread. The ID token and the OAuth access token are then passed to serviceLogin
     * with type "google", and any failure only hides the dialog.
     */
    private void handleSignInResult(GoogleIdTokenCredential googleIdTokenCredential) {
        try {
            String idToken = googleIdTokenCredential.getIdToken();
            final String username = googleIdTokenCredential.getId();
            // Request an OAuth access token for the account
            String accessToken = GoogleAuthUtil.getToken(this, username, "oauth2:profile email");

            mHandler.post(() -> {
                try {
                    usernameEditText.setText(username);
                    passwordEditText.setText("");
                    serviceLogin(username, idToken, accessToken, "google");
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(() -> hideProgress());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.post(() -> hideProgress());
        }
    }

    @Override
    public void onSuccess(IAuthenticationResult authenticationResult) {
        try {
            hideProgress();
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.connecting_to_bpx));
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();

            String rawIdToken = authenticationResult.getAccount().getIdToken();
            String accessToken = authenticationResult.getAccessToken();
            String username = "";
            try {
                username = authenticationResult.getAccount().getUsername();
                usernameEditText.setText(username);
                passwordEditText.setText("");
            } catch (NullPointerException e) {
                org.linphone.oldmediastream.Log.e(e.getMessage());
                hideProgress();
                return;
            }
            serviceLogin(username, rawIdToken, accessToken, "microsoft");
        } catch (Exception e) {
            hideProgress();
            e.printStackTrace();
        }
    }

    /**
     * Runs PbxHelper.serviceLogin on a new thread with the host and port normalised by domainFix.
     * If the PBX asks for a code, serviceLoginCode opens the code prompt. Otherwise an unsupported
     * or unauthorized result shows a toast, and a stored session id continues through onLogIn.
     */
    private void serviceLogin(final String username, final String mRawIdToken, final String mAccessToken, final String type) {
        new Thread(() -> {
            try {
                final String fixedHost = domainFix(hostEditText.getText().toString(), false);
                final String fixedPort = domainFix(hostEditText.getText().toString(), true);

                int ret = PbxHelper.serviceLogin(username, mRawIdToken, mAccessToken, fixedHost, fixedPort, type);

                if (ret != PbxHelper.REQUEST_AUTH_CODE) {
                    mHandler.post(() -> {
                        if (ret == PbxHelper.REQUEST_UNSUPORTED) {
                            hideProgress();
                            Toast.makeText(this, getString(R.string.message_unsuported_function_pbx), Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (ret == PbxHelper.REQUEST_UNAUTHORIZED) {
                            hideProgress();
                            Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_LONG).show();
                            return;
                        }

                        String idSession = LinphonePreferences.instance().getPBXPhpSessid();
                        if (idSession != null) {
                            onLogIn(idSession);
                        } else {
                            hideProgress();
                            Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    serviceLoginCode(fixedHost, fixedPort, null);
                }
                // Returning here skips the hideProgress post at the end, which is reached only
                // after an exception.
                return;
            } catch (UnauthorizedException e) {
                showMessage(getString(R.string.authentication_failed));
            } catch (ForbiddenException e) {
                handleForbiddenException(e);
            } catch (SSLHandshakeException e) {
                analytics.logEvent(new AnalyticsEvent("Incorrect_Cert_During_Login_Flow"));
                // If the user accepts the insecure-connection dialog, certificates are trusted
                // from then on and the service login runs again with the same tokens.
                mHandler.post(() -> DialogUtilsKt.showInsecureConnectionDialog(this, () -> {
                    analytics.logEvent(new AnalyticsEvent("Accepted_The_Risk_And_Logged_In"));
                    LinphonePreferences.instance().setTrustAllCertificates(true);
                    serviceLogin(username, mRawIdToken, mAccessToken, type);
                    return Unit.INSTANCE;
                }));
            } catch (Throwable e) {
                Log.e(TAG, "Login failed with exception: " + e, e);
                showMessage(getString(R.string.connection_error));
            }
            mHandler.post(this::hideProgress);
        }).start();
    }

    /**
     * Callable from any thread. It shows the server's localized error text in a dialog when the
     * text exists, and otherwise a license message.
     */
    private void handleForbiddenException(ForbiddenException e) {
        final ErrorResult errorResult = e.getErrorResult();
        if (errorResult != null && errorResult.getLocalizedErrorText() != null) {
            runOnUiThread(() -> DialogUtilsKt.showMessageDialogWithOkButton(this, R.string.error,
                    errorResult.getLocalizedErrorText()));
        } else {
            showMessage(getString(R.string.connection_access_forbidden_by_license));
        }
    }

    /**
     * A null code skips newLogin and opens the code prompt straight away. A rejected code shows a
     * message and opens the prompt again. An accepted code (REQUEST_AUTH_OK) reads the stored
     * session id and continues through onLogIn.
     */
    private void serviceLoginCode(final String host, final String port, final String code) throws SSLHandshakeException {
        try {
            if (code != null && PbxHelper.newLogin(null, code, host, port) == PbxHelper.REQUEST_AUTH_OK) {
                mHandler.post(() -> {
                    String idSession = LinphonePreferences.instance().getPBXPhpSessid();
                    if (idSession != null) {
                        onLogIn(idSession);
                    } else {
                        hideProgress();
                        Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                mHandler.post(() -> {
                    if (code != null) {
                        showMessage(getString(R.string.invalid_code_entered));
                    }

                    CallTypeDialog alert0 = new CallTypeDialog(SetupActivity.this, 15);
                    alert0.setOnDialogClickListener(new CallTypeDialog.OnDialogClickListener() {
                        @Override
                        public void onCallClick(int calltype, final String callTo) {
                            if (callTo != null) {
                                // newLogin does network work, so each entered code is checked on a
                                // new thread and not on the main thread where the listener runs.
                                new Thread(() -> {
                                    try {
                                        serviceLoginCode(host, port, callTo);
                                    } catch (SSLHandshakeException e) {
                                        Log.wtf(TAG, "Certificate validation failed", e);
                                    }
                                }).start();
                            } else {
                                // A null entry means the prompt was dismissed, so the dialog
                                // closes and the login ends.
                                hideProgress();
                            }
                        }

                        @Override
                        public void onClickEvent(int calltype, int even) {
                        }
                    });
                    alert0.show();
                });
            }
        } catch (UnauthorizedException e) {
            showMessage(getString(R.string.authentication_failed));
            mHandler.post(this::hideProgress);
        } catch (Throwable e) {
            Log.e(TAG, "2FA login failed with exception: " + e, e);
            showMessage(getString(R.string.connection_error));
            mHandler.post(this::hideProgress);
        }
    }

    /**
     * Read by signOffice365In to turn MSAL's PII logging on or off.
     */
    private boolean mEnablePiiLogging = false;
    /**
     * Volatile because the code dialog's listener writes it on the main thread while the login
     * task polls it from a background thread.
     */
    private volatile String authCode = null;

    @Override
    public void onError(MsalException exception) {
        hideProgress();
        if (exception instanceof MsalClientException) {
            showMessage(getString(R.string.connection_error));
        } else if (exception instanceof MsalUiRequiredException) {
            AuthenticationManager.getInstance().callAcquireToken(SetupActivity.this, this);
        }
    }

    @Override
    public void onCancel() {
        hideProgress();
        showMessage("User cancelled the flow.");
    }

    /**
     * Posts the toast through the main handler, so background threads and callbacks can call it.
     */
    private void showMessage(final String msg) {
        mHandler.post(() -> Toast.makeText(SetupActivity.this, msg, Toast.LENGTH_LONG).show());
    }
}

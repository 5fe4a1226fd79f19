/*
 * Drives the app's login screen under Robolectric against a local PBX server that each test starts
 * from a seed file, and checks which screen ends in front and what state the app and the server
 * hold. The loginScreen helper fills the host, extension and password fields. The logIn helper
 * then presses done, accepts the two certificate consent dialogs and waits for LinphoneActivity.
 * Every wait goes through waitFor, which alternates app time and real time. After each test the
 * host, the PBX and Koin's global context are stopped so the next test starts fresh.
 */
package org.linphone.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.belribex.AppHost;
import com.belribex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphonePreferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import pbx.PbxServer;

/** Logging in to the PBX through the login screen as the user does it (password, code, Google, Microsoft), and logging out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * A new server is made before each test; loginScreen reads its port so the host field always
     * points at the running instance.
     */
    private PbxServer pbx;
    private final AppHost host = new AppHost();

    @Before
    public void startPbx() throws Exception {
        // Port 0 is passed here, and the tests never hard-code a port: they always ask pbx.port()
        // for the one to type.
        pbx = PbxServer.start(0, Path.of("stubs/pbx/seed.json"));
    }

    @After
    public void stop() {
        // The app host goes down before the PBX it talks to.
        host.stop();
        pbx.stop();
        // GlobalContext is static and outlives a test; Koin refuses to start a second time while a
        // context is running, so stopping it lets the next test's app start Koin again.
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    /** Opens the login screen from the launcher and types host:port, extension and password. */
    static Activity loginScreen(AppHost host, PbxServer pbx, String user, String password) {
        // With no session stored, the launcher is expected to forward to SetupActivity; the
        // assertion fails fast if it landed elsewhere, before any field lookup.
        Activity setup = host.start(LinphoneLauncherActivity.class);
        assertEquals(SetupActivity.class, setup.getClass());
        ((EditText) setup.findViewById(R.id.hostEditText)).setText("127.0.0.1:" + pbx.port());
        ((EditText) setup.findViewById(R.id.usernameEditText)).setText(user);
        ((EditText) setup.findViewById(R.id.passwordEditText)).setText(password);
        // The fields are only filled; the caller chooses which button to press (done, Google or
        // Microsoft).
        return setup;
    }

    /** Logs in with a password as the user does it, accepting the self-signed certificate; returns the front screen. */
    public static Activity logIn(AppHost host, PbxServer pbx, String user, String password) {
        loginScreen(host, pbx, user, password).findViewById(R.id.done).performClick();
        acceptInsecureCertificate(host);
        // waitFor never fails by itself; if LinphoneActivity does not come up within 30 s, the
        // caller's assertion on the returned screen reports it.
        waitFor(host, () -> host.front() instanceof LinphoneActivity);
        return host.front();
    }

    /** The two insecure-connection consent dialogs: "continue" on each. */
    static void acceptInsecureCertificate(AppHost host) {
        // The consent comes as two dialogs in a row; each round waits until the latest shown
        // dialog has a tvDone view, so the second click only happens once the second dialog is up.
        for (int step = 0; step < 2; step++) {
            waitFor(host, () -> latest(R.id.tvDone) != null);
            latest(R.id.tvDone).performClick();
        }
    }

    static android.view.View latest(int id) {
        // Gives null when no dialog was shown yet, when the latest one has been dismissed, or when
        // it has no view with that id, so a waitFor condition can poll it.
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : d.findViewById(id);
    }

    /** Lets app time pass (and real time, for the app's threads) until the condition holds or 30 s passed. */
    public static void waitFor(AppHost host, BooleanSupplier condition) {
        // The deadline is wall-clock time, so the 30 s limit holds however much app time each
        // settle lets pass.
        long end = System.currentTimeMillis() + 30_000;
        // The condition is checked before any settling, so a condition that already holds returns
        // at once.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.settle(Duration.ofMillis(200));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than swallowed; later sleeps then throw at
                // once, so the loop keeps settling until the condition holds or the deadline
                // passes.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean guiBlocked() {
        // The default is true, so a missing blockIGUI key also counts as blocked.
        return RuntimeEnvironment.getApplication().getSharedPreferences("cti2_settings", Context.MODE_PRIVATE)
                .getBoolean("blockIGUI", true);
    }

    @Test
    public void passwordLoginThenLogOut() {
        assertEquals(LinphoneActivity.class, logIn(host, pbx, "101", "alice101").getClass());
        // Settings, the account item, "sign out", confirm.
        host.front().findViewById(R.id.settings).performClick();
        // The settings screen gets a second to appear before the account item is looked up in the
        // front activity.
        host.settle(Duration.ofSeconds(1));
        host.front().findViewById(R.id.accountButton).performClick();
        waitFor(host, () -> host.front() instanceof SetupActivity);
        host.front().findViewById(R.id.txtSignOut).performClick();
        // Confirms sign-out in the dialog that txtSignOut opened.
        latest(R.id.action_button).performClick();
        // The cleared PHP session id marks the end of the logout; the asserts below run only after
        // it.
        waitFor(host, () -> LinphonePreferences.instance().getPBXPhpSessid() == null);
        assertTrue(guiBlocked());
        assertNull(LinphonePreferences.instance().getPBXPhpSessid());
        // A plain substring check, so it depends on the server writing the JSON with no space
        // after the colon.
        assertTrue(pbx.stateJson().contains("\"sessions\":0"));
        assertEquals(SetupActivity.class, host.front().getClass());
    }

    @Test
    public void secondFactorCode() {
        // Unlike logIn, this does not wait for LinphoneActivity; for this account a dialog with a
        // textValue field is expected after the consent dialogs.
        loginScreen(host, pbx, "102", "bob102").findViewById(R.id.done).performClick();
        acceptInsecureCertificate(host);
        waitFor(host, () -> latest(R.id.textValue) != null);
        ((EditText) latest(R.id.textValue)).setText("424242");
        latest(R.id.action_button).performClick();
        waitFor(host, () -> host.front() instanceof LinphoneActivity);
        assertEquals(LinphoneActivity.class, host.front().getClass());
    }

    @Test
    public void failedCodeTakesTheProgressDown() throws Exception {
        // With the platform credential service reported unavailable, androidx.credentials falls
        // back to the Play services provider that the manifest names, which takes the first
        // com.google account added on the next line.
        ShadowServiceManager.setServiceAvailability("credential", false);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("bob@example.com", "com.google"));
        LinphonePreferences.instance().setTrustAllCertificates(true); // accepted before, so no consent dialog takes the progress down
        // User and password stay empty; only the host field matters for Google sign-in.
        Activity setup = loginScreen(host, pbx, "", "");
        setup.findViewById(R.id.sign_in_button).performClick();
        waitFor(host, () -> latest(R.id.textValue) != null);
        pbx.stop(); // the PBX is gone when the code is sent: connection error
        ((EditText) latest(R.id.textValue)).setText("424242");
        latest(R.id.action_button).performClick();
        // The test waits for the toast text to equal the app's own connection_error string, then
        // checks below that no progress dialog is still showing.
        waitFor(host, () -> setup.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        // Every dialog shown so far is checked, not only the latest, because the progress dialog
        // may sit under the code dialog.
        assertFalse("progress still shown after the failed code", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void forbiddenUserSeesTheLicenceText() {
        loginScreen(host, pbx, "104", "dave104").findViewById(R.id.done).performClick();
        acceptInsecureCertificate(host);
        // For this account the login ends in a message dialog instead of the main screen.
        waitFor(host, () -> latest(R.id.txtDialogMessage) != null);
        // Only checks that some text is shown, not its wording.
        assertTrue(((TextView) latest(R.id.txtDialogMessage)).getText().length() > 0);
        assertEquals(SetupActivity.class, host.front().getClass());
        assertTrue(guiBlocked());
    }

    @Test
    public void googleSignIn() {
        ShadowServiceManager.setServiceAvailability("credential", false);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("carol@example.com", "com.google"));
        loginScreen(host, pbx, "", "").findViewById(R.id.sign_in_button).performClick();
        // Google sign-in goes through the same two certificate consent dialogs as the password
        // login.
        acceptInsecureCertificate(host);
        waitFor(host, () -> host.front() instanceof LinphoneActivity);
        assertEquals(LinphoneActivity.class, host.front().getClass());
    }

    @Test
    public void googleSignInAgainToTheSamePbxKeepsTheUsersData() {
        ShadowServiceManager.setServiceAvailability("credential", false);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("carol@example.com", "com.google"));
        // carol's earlier session on this PBX, and the chat history it exchanged
        RuntimeEnvironment.getApplication().getSharedPreferences("cti2_settings", Context.MODE_PRIVATE).edit()
                .putString("host", "127.0.0.1").putString("hostport", String.valueOf(pbx.port())).putString("username", "carol@example.com").commit();
        // Marks extension 102 as having exchanged chat history; the assertion below expects this
        // mark to survive a new sign-in to the same host and port.
        LinphonePreferences.instance().setHistoryExchangedUsers("102", true);
        loginScreen(host, pbx, "", "").findViewById(R.id.sign_in_button).performClick();
        acceptInsecureCertificate(host);
        waitFor(host, () -> host.front() instanceof LinphoneActivity);
        assertTrue("the same host was taken for a new one", LinphonePreferences.instance().getHistoryExchangedUsers().contains("102"));
    }

    @Test
    public void microsoftSignIn() {
        // No credential service change is needed here: this path goes through MSAL's
        // PublicClientApplication, which picks the first com.microsoft.workaccount account.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("alice@example.com", "com.microsoft.workaccount"));
        loginScreen(host, pbx, "", "").findViewById(R.id.office_365_sign_on).performClick();
        acceptInsecureCertificate(host);
        waitFor(host, () -> host.front() instanceof LinphoneActivity);
        assertEquals(LinphoneActivity.class, host.front().getClass());
    }
}

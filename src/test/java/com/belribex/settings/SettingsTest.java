/*
 * Drives the app's settings screens under Robolectric and checks what each change stores, both in
 * local preferences and in the stub PBX's state. Each test logs in extension 101 through a
 * LoggedInApp, which try-with-resources closes even when an assertion fails. The test opens a
 * fragment with open(), edits its widgets, and leaves by the back button, which is the step that
 * sends the save. It then settles the host and reads the server's JSON through user(). The
 * ringtone test hooks ShadowMediaPlayer before logging in, so every player the app creates is
 * recorded.
 */
package com.belribex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belribex.R;
import com.belribex.cti.ui.widget.SwitchButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ContactCenterSettingsFragment;
import org.linphone.ExternalSettingsFragment;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphonePreferences;
import org.linphone.PersonalSettingsFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;

/** Settings screens write their preferences and save to the PBX; a change logs its analytics event. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Switches the activity to the requested screen and returns its fragment. The lookup uses the
     * enum's toString() as the fragment tag, so it returns null unless the activity adds the
     * fragment under exactly that tag.
     */
    static Fragment open(LoggedInApp app, FragmentsAvailable which) {
        LinphoneActivity main = (LinphoneActivity) app.main;
        main.changeCurrentFragment(which, null);
        // Lets queued main-looper work run; until then the fragment transaction may not be
        // committed and the lookup below could miss it.
        app.host.settle(Duration.ofSeconds(1));
        return main.getSupportFragmentManager().findFragmentByTag(which.toString());
    }

    @Test
    public void advancedDebugSwitchWritesPreferenceLogsItsEventAndSendsLogs() throws Exception {
        try (LoggedInApp app = new LoggedInApp("101", "alice101")) {
            Fragment advanced = open(app, FragmentsAvailable.ADVANCED_SETTINGS);
            SwitchButton debug = advanced.getView().findViewById(R.id.debugCheckBox);
            // Precondition: debug starts off, so the toggle below must be what turns it on.
            assertFalse(LinphonePreferences.instance().isDebugEnabled());
            debug.toggle(false);
            assertTrue(LinphonePreferences.instance().isDebugEnabled());
            // the event queued in WorkManager is posted to the analytics service once the system runs the work
            org.linphone.setup.LoginTest.waitFor(app.host, () -> app.server.stateJson().contains("Settings_Advanced"));
            // Keeps the last analytics entry named Settings_Advanced, because the loop never
            // breaks; if none matches, event stays null and the next assertion throws.
            JsonObject event = null;
            for (com.google.gson.JsonElement e : JsonParser.parseString(app.server.stateJson()).getAsJsonObject().getAsJsonArray("analytics")) {
                if ("Settings_Advanced".equals(e.getAsJsonObject().get("e").getAsString())) event = e.getAsJsonObject();
            }
            // The event carries the logged-in extension under "ex" and the new switch state as the
            // number 1 under "Debug".
            assertEquals("101", event.get("ex").getAsString());
            assertEquals(1, event.get("Debug").getAsInt());

            // With debug on, "send logs" asks for a description and hands the log file to a mail app.
            advanced.getView().findViewById(R.id.send_log).performClick();
            // The prompt opened by the send_log click is the newest dialog.
            Dialog ask = ShadowDialog.getLatestDialog();
            ((EditText) ask.findViewById(R.id.etValue)).setText("Calls drop");
            // tvDone submits the typed description, which must then appear in the mail text.
            ask.findViewById(R.id.tvDone).performClick();
            Intent chooser = null;
            // Polls at most 50 times, advancing 100 ms of looper time and sleeping 20 ms of real
            // time each round (5 s and 1 s at most), so work on other threads can post its result
            // before the next started activity is read.
            for (int i = 0; i < 50 && chooser == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // A chooser intent wraps the real send intent in EXTRA_INTENT, so the mail intent is
            // unwrapped before it is checked.
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User's message: Calls drop"));
            // EXTRA_STREAM is where the attached log file's URI is expected.
            assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void personalSettingsAreSavedToThePbx() throws Exception {
        try (LoggedInApp app = new LoggedInApp("101", "alice101")) {
            PersonalSettingsFragment personal = (PersonalSettingsFragment) open(app, FragmentsAvailable.PERSONAL_SETTINGS);
            personal.updateAndEnable(false);
            ((EditText) personal.getView().findViewById(R.id.emailEditText)).setText("alice.new@example.com");
            ((EditText) personal.getView().findViewById(R.id.mobileEditText)).setText("+15550100");
            // Leaving the screen is what sends the edited fields; the 3 s settle gives the request
            // time to reach the server.
            personal.getView().findViewById(R.id.backToSettings).performClick();
            app.host.settle(Duration.ofSeconds(3));
            // user() re-parses the server state on every call, so it shows the values saved just
            // now.
            JsonObject alice = user(app, "101");
            assertEquals("alice.new@example.com", alice.get("email").getAsString());
            assertEquals("+15550100", alice.get("mobilePhone").getAsString());
        }
    }

    @Test
    public void externalCallForwardingIsSavedToThePbx() throws Exception {
        try (LoggedInApp app = new LoggedInApp("101", "alice101")) {
            ExternalSettingsFragment external = (ExternalSettingsFragment) open(app, FragmentsAvailable.EXTERNAL_SETTINGS);
            external.updateAndEnable(false);
            ((SwitchButton) external.getView().findViewById(R.id.ffCheckBox)).setChecked(true);
            ((EditText) external.getView().findViewById(R.id.ffEditText)).setText("5550123");
            external.getView().findViewById(R.id.backToSettings).performClick();
            app.host.settle(Duration.ofSeconds(3));
            // Call forwarding lives under settings.features.external.default.FCF, with its status
            // stored as the string "1" when it is on.
            JsonObject fcf = user(app, "101").getAsJsonObject("settings").getAsJsonObject("features")
                    .getAsJsonObject("external").getAsJsonObject("default").getAsJsonObject("FCF");
            assertEquals("1", fcf.get("status").getAsString());
            assertEquals("5550123", fcf.get("value").getAsString());
        }
    }

    /** The bundled Belribex ringtone previews in the External screen's picker, and a call from outside rings with it. */
    @Test
    public void externalRingtoneBelribexPreviewsAndRingsForACallerFromOutside() throws Exception {
        // Shadows are added in creation order, so the last element is the newest player, which is
        // the picker's preview.
        java.util.List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0)); // any sound the app opens plays
        com.belribex.cti.data.incomming_calls.IncomingCallManager.INSTANCE.setDisableSound(false); // a static that an earlier test's push or ring screen left set
        try (LoggedInApp app = new LoggedInApp("101", "alice101")) {
            ExternalSettingsFragment external = (ExternalSettingsFragment) open(app, FragmentsAvailable.EXTERNAL_SETTINGS);
            external.updateAndEnable(false);
            android.app.Activity picker = chooseRingtone(app, external, "Belribex");
            // Tapping the row must have started a preview player.
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
            // action_button confirms the picked row; the fragment then stores its URI as the
            // external ringtone.
            picker.findViewById(R.id.action_button).performClick();
            app.host.settle(Duration.ofSeconds(1));
            // The stored value is a URI that points at the bundled ringtone file.
            android.net.Uri belribex = LinphonePreferences.instance().getRingtoneExternal(app.main);
            assertTrue(belribex.toString().endsWith("/media/audio/ringtones/Belribex.wav"));

            ((android.media.AudioManager) app.main.getSystemService(android.content.Context.AUDIO_SERVICE))
                    .setStreamVolume(android.media.AudioManager.STREAM_RING, 5, 0); // the phone's ring volume
            // lastCreated() is the core the logged-in app built; the incoming calls are simulated
            // on it.
            org.linphone.core.CoreImpl core = org.linphone.core.CoreImpl.lastCreated();
            org.linphone.core.Call first = core.simulateIncomingCall("sip:5550199@localhost"); // rings at once
            // Converts the stored URI into the same DataSource form ShadowMediaPlayer keeps, so
            // the ringing player can be matched by its source and by the STARTED state.
            DataSource chosen = DataSource.toDataSource(app.main, belribex);
            assertTrue(players.stream().anyMatch(p -> chosen.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED));
            core.simulateRemoteHangup(first);
            app.host.settle(Duration.ofSeconds(1));

            // With "None" the outside call only vibrates, and Home on its ring screen stops that too.
            chooseRingtone(app, external, "None").findViewById(R.id.action_button).performClick();
            app.host.settle(Duration.ofSeconds(1));
            // With no ringtone chosen, vibration is the only alert left to observe, read here
            // through the vibrator's shadow.
            org.robolectric.shadows.ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app.main.getSystemService(android.content.Context.VIBRATOR_SERVICE));
            org.linphone.core.Call second = core.simulateIncomingCall("sip:5550198@localhost");
            app.host.settle(Duration.ofSeconds(1));
            assertTrue(vibrator.isVibrating());
            app.host.pressHome();
            app.host.settle(Duration.ofSeconds(1));
            assertFalse(vibrator.isVibrating());
            // Home stops the vibration only; the call is still waiting to be answered.
            assertEquals(org.linphone.core.Call.State.IncomingReceived, second.getState());
            core.simulateRemoteHangup(second);
            app.host.settle(Duration.ofSeconds(1));
            org.linphone.core.Call third = core.simulateIncomingCall("sip:5550197@localhost");
            assertTrue(vibrator.isVibrating()); // the next call vibrates again
            core.simulateRemoteHangup(third);
            app.host.settle(Duration.ofSeconds(1));
        }
    }

    /** Opens the External screen's ringtone picker and taps the row with that name; the picker is returned for its OK. */
    private static android.app.Activity chooseRingtone(LoggedInApp app, ExternalSettingsFragment external, String name) {
        // Both the ringtone button and the picker's OK are reached through views, as a user would
        // reach them.
        external.getView().findViewById(R.id.ringtoneButtonExternal).performClick();
        // settle() returns the activity now in front, which is the ringtone picker.
        android.app.Activity picker = app.host.settle(Duration.ofSeconds(1));
        ListView list = picker.findViewById(R.id.fileList);
        // Builds each row through the adapter with no recycled view and clicks every row whose
        // label equals the name; duplicate labels are all clicked, and an unknown name clicks
        // nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.textV)).getText().toString())) row.performClick();
        }
        // The picker is returned unconfirmed so that the caller presses its OK.
        return picker;
    }

    @Test
    public void contactCenterCallGroupSwitchIsSavedToThePbx() throws Exception {
        try (LoggedInApp app = new LoggedInApp("101", "alice101")) {
            ContactCenterSettingsFragment cc = (ContactCenterSettingsFragment) open(app, FragmentsAvailable.CONTACT_CENTER_SETTINGS);
            cc.updateAndEnable(false);
            ListView list = cc.getView().findViewById(R.id.listView);
            // Row position 5 is expected to be the "Support" group; the assertion below guards
            // that position before the switch is flipped.
            View support = list.getAdapter().getView(5, null, list);
            assertEquals("Support", ((TextView) support.findViewById(R.id.text)).getText().toString());
            ((SwitchButton) support.findViewById(R.id.switcher)).toggle(false);
            cc.getView().findViewById(R.id.backToSettings).performClick();
            // The back click sends the call-group changes; the 3 s settle lets the save reach the
            // server.
            app.host.settle(Duration.ofSeconds(3));
            JsonArray groups = user(app, "101").getAsJsonObject("settings").getAsJsonObject("contactCenter").getAsJsonArray("callGroups");
            // The server stores "active" as the string "true", not as a JSON boolean.
            assertEquals("true", groups.get(1).getAsJsonObject().get("active").getAsString());
            assertEquals("true", groups.get(0).getAsJsonObject().get("active").getAsString());
        }
    }

    /**
     * Returns the first user whose "extension" equals ext, or null when no user matches.
     */
    private static JsonObject user(LoggedInApp app, String ext) {
        JsonObject state = JsonParser.parseString(app.server.stateJson()).getAsJsonObject();
        for (com.google.gson.JsonElement u : state.getAsJsonArray("users")) {
            if (ext.equals(u.getAsJsonObject().get("extension").getAsString())) return u.getAsJsonObject();
        }
        return null;
    }
}

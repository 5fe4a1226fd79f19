package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.belribex.AppHost;
import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.cti.util.PhoneUtilsKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.CoreImpl;
import org.linphone.ui.DrawNumpad;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.time.Duration;

/** Jobs 4, 5, 6, 17 (calls) and 18: calls placed, handled in the in-call screen, received, and redirected from the system, by user 101 logged in to the PBX replacement. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    private pbx.PbxServer server;
    private final AppHost host = new AppHost();
    private Activity main;
    private Application app;

    @Before
    public void logIn() throws Exception {
        server = pbx.PbxServer.start(0, Path.of("stubs/pbx/seed.json"));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String port = String.valueOf(server.port());
        app.getSharedPreferences("cti2_settings", Context.MODE_PRIVATE).edit().putBoolean("blockIGUI", false)
                .putString("username", "101").putString("host", "localhost").putString("hostport", port).commit();
        LinphonePreferences.instance().setTrustAllCertificates(true);
        assertEquals(PbxHelper.REQUEST_AUTH_OK, PbxHelper.newLogin("101", "alice101", "localhost", port));
        main = host.start(LinphoneLauncherActivity.class);
        assertEquals(LinphoneActivity.class, main.getClass());
    }

    @After
    public void stop() {
        if (LinphoneService.isReady()) LinphoneService.instance().onDestroy(); // statics outlive the test
        server.stop();
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    private CTICall answeredCall(String number) {
        LinphonePreferences.instance().setCallTupe(2);
        PhoneUtilsKt.call(main, number, "Bob");
        host.settle(Duration.ofSeconds(2));
        CTICall call = LinphoneManager.getCallsLp()[0];
        CoreImpl.lastCreated().simulateRemoteAnswer(call.getCallPtr());
        host.settle(Duration.ofSeconds(2));
        assertEquals(Call.State.StreamsRunning, call.getState());
        return call;
    }

    /** Lets app time and real time pass (the app's timers run on real threads) until the condition holds. */
    private void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) host.settle(Duration.ofMillis(200));
        assertTrue(condition.getAsBoolean());
    }

    /** Reads what the Core stand-in's call recorded (its class is package-private). */
    private static Object probe(Call call, String getter) throws Exception {
        java.lang.reflect.Method m = call.getClass().getMethod(getter);
        m.setAccessible(true);
        return m.invoke(call);
    }

    /** VoIP over SIP, callback through the PBX, GSM, and via another device (no XMPP: refused). */
    @Test
    public void callByEachCallType() {
        CTICall call = answeredCall("102");
        assertEquals("102", call.getCallPtr().getRemoteAddress().getUsername());
        LinphoneManager.getInstance().terminateCall();
        host.settle(Duration.ofSeconds(1));
        assertEquals(0, LinphoneManager.getCallsNbLp());

        LinphonePreferences.instance().setCallTupe(3);
        PhoneUtilsKt.call(main, "103", "Carol");
        await(() -> server.stateJson().contains("\"number\":\"103\""));

        LinphonePreferences.instance().setCallTupe(4);
        PhoneUtilsKt.call(main, "104", "Dave");
        Intent gsm = shadowOf(app).getNextStartedActivity();
        assertEquals("tel:104", gsm.getDataString());

        LinphonePreferences.instance().setCallTupe(6);
        PhoneUtilsKt.call(main, "105", "Eve");
        assertEquals(main.getString(R.string.xmpp_connection_error), ShadowToast.getTextOfLatestToast());
    }

    /** The in-call screen's buttons: mute, speaker, hold/resume, DTMF, video, hang up. */
    @Test
    public void inCallButtons() throws Exception {
        CTICall call = answeredCall("102");
        assertNotNull(InCallFragment.instance());
        DrawNumpad pad = InCallFragment.instance().getView().findViewById(R.id.drawNumpad);
        pad.getViewById("micro").onClick();
        assertFalse(LinphoneManager.getLc().micEnabled());
        pad.getViewById("speaker").onClick();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        pad.getViewById("pause").onClick();
        host.settle(Duration.ofSeconds(1));
        assertEquals(Call.State.Paused, call.getState());
        assertTrue(pad.getViewById("pause").isEnabled()); // the held call can be resumed
        pad.getViewById("pause").onClick();
        host.settle(Duration.ofSeconds(1));
        assertEquals(Call.State.StreamsRunning, call.getState());
        pad.getViewById("dialer").onClick();
        pad.getViewById("Digit5").onClick();
        assertEquals("5", probe(call.getCallPtr(), "getSentDtmfs"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        pad.getViewById("video").onClick();
        await(() -> call.getCallPtr().getCurrentParams().videoEnabled());
        pad.getViewById("hangUp").onClick();
        host.settle(Duration.ofSeconds(1));
        assertEquals(0, LinphoneManager.getCallsNbLp());
    }

    /** A SIP call rings on the ring screen and is answered; the next one rings too, Home silences it, and it is declined. */
    @Test
    public void incomingSipCallAnsweredAndDeclined() {
        java.util.List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0)); // the ringtone plays
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        java.util.function.BooleanSupplier ringing = () -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED);
        CoreImpl.lastCreated().simulateIncomingCall("sip:103@localhost");
        host.settle(Duration.ofSeconds(2));
        assertTrue(ringing.getAsBoolean());
        assertNotNull(IncomingCallFragment.instance());
        assertEquals(null, InCallFragment.instance());
        IncomingCallFragment.instance().answerAction();
        await(() -> LinphoneManager.getCallsLp()[0].getState() == Call.State.StreamsRunning);
        await(() -> InCallFragment.instance() != null);
        LinphoneManager.getInstance().terminateCall();
        host.settle(Duration.ofSeconds(1));
        assertFalse(ringing.getAsBoolean());
        Call second = CoreImpl.lastCreated().simulateIncomingCall("sip:104@localhost");
        host.settle(Duration.ofSeconds(2));
        assertTrue(ringing.getAsBoolean()); // the answered call's ring screen left the next call's ring alone
        host.pressHome();
        assertFalse(ringing.getAsBoolean()); // Home on the ring screen silences the ringing call
        com.belribex.cti.data.incomming_calls.IncomingCallManager.INSTANCE.declineCurrentCall(); // as the notification's Decline does
        host.settle(Duration.ofSeconds(1));
        assertEquals(Call.State.Released, second.getState());
        assertEquals(0, LinphoneManager.getCallsNbLp());
    }

    /** Jobs 6 and 17: the app in the background and asleep (SIP down), an incoming-call push wakes it, the call rings on the ring screen and is answered. */
    @Test
    public void incomingCallPushInBackgroundAnswered() {
        host.pressHome();
        assertFalse(LinphoneManager.appIsMaximize(app));
        LinphoneManager.getInstance().freezeApp(); // as the app does after 30 s in the background
        await(() -> LinphoneManager.getInstance().getCurState() != org.linphone.core.RegistrationState.Ok);
        org.linphone.firebase.FirebaseMessaging push = org.robolectric.Robolectric.setupService(org.linphone.firebase.FirebaseMessaging.class);
        push.onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("app")
                .addData("event", "call").addData("number", "103").addData("name", "Carol").build());
        await(() -> LinphoneManager.getInstance().getCurState() == org.linphone.core.RegistrationState.Ok);
        CoreImpl.lastCreated().simulateIncomingCall("sip:103@localhost");
        await(() -> IncomingCallFragment.instance() != null);
        IncomingCallFragment.instance().answerAction();
        await(() -> LinphoneManager.getCallsLp()[0].getState() == Call.State.StreamsRunning);
        LinphoneManager.getInstance().terminateCall();
        host.settle(Duration.ofSeconds(1));
    }

    /** With native calls and call redirection turned on in the advanced settings (the system's screens:
     * the phone account enabled, the role granted), a tel: call from the system dialer is redirected to the app's
     * phone account and placed over SIP by its connection service. */
    @Test
    public void systemCallRedirectedToSip() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ((LinphoneActivity) main).changeCurrentFragment(FragmentsAvailable.ADVANCED_SETTINGS, null);
        host.settle(Duration.ofSeconds(1));
        android.view.View settings = ((LinphoneActivity) main).getSupportFragmentManager()
                .findFragmentByTag(FragmentsAvailable.ADVANCED_SETTINGS.toString()).getView();
        ((com.belribex.cti.ui.widget.SwitchButton) settings.findViewById(R.id.connection_service)).toggle(false);
        host.settle(Duration.ofSeconds(1));
        assertTrue(LinphonePreferences.isConnectionServiceOn());
        ((com.belribex.cti.ui.widget.SwitchButton) settings.findViewById(R.id.call_redirection_service)).toggle(false);
        host.settle(Duration.ofSeconds(1));
        assertTrue(com.belribex.cti.callredirection.CallRedirectionRole.isCallRedirectionEnabled(app));

        host.dialFromSystem(android.net.Uri.parse("tel:102"));
        host.settle(Duration.ofSeconds(1));
        assertEquals("102", LinphoneManager.getCallsLp()[0].getCallPtr().getRemoteAddress().getUsername());
    }

    /** A SIP call that rings during a GSM call rings on the over-GSM screen and is accepted there. */
    @Test
    public void incomingCallOverGsmAccepted() {
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        org.robolectric.shadows.ShadowTelephonyManager gsm = shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        gsm.setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        Call sip = CoreImpl.lastCreated().simulateIncomingCall("sip:103@localhost");
        Activity screen = host.settle(Duration.ofSeconds(2));
        assertEquals(com.belribex.cti.ui.incoming_call.IncomingCallOverGsmActivity.class, screen.getClass());
        screen.findViewById(R.id.btnAccept).performClick();
        await(() -> sip.getState() == Call.State.StreamsRunning);
        gsm.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE); // the GSM call that the screen ended
    }

    /** Rule: a callback asked for after the PBX session expired logs in again and is sent once more. */
    @Test
    public void callbackAfterSessionExpiry() {
        com.belribex.core.prefs.WxEncryptedSharedPreferencesKt.setPassword( // as the login screen stores it
                com.belribex.core.ContextHelper.getWxEncryptedSharedPreferences(app), "alice101");
        server.expireSessions();
        LinphonePreferences.instance().setCallTupe(3);
        PhoneUtilsKt.call(main, "102", "Bob");
        await(() -> "Request sent to PBX".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.stateJson().contains("\"number\":\"102\""));
    }

    /** Rule: a number exclusive for GSM (911 on a US network) goes to the mobile network whatever the call type. */
    @Test
    public void emergencyNumberSkipsCallType() {
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        LinphonePreferences.instance().setCallTupe(2);
        PhoneUtilsKt.call(main, "911", "911");
        assertEquals("tel:911", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(0, LinphoneManager.getCallsNbLp());
    }

    /** Transfer to a number: the held call is handed to the dialer in transfer mode (as the call screen's
     * transfer sheet does; the sheet is Compose, out of reach here), which transfers it to the typed number. */
    @Test
    public void inCallTransferToNumber() {
        CTICall call = answeredCall("102");
        ((DrawNumpad) InCallFragment.instance().getView().findViewById(R.id.drawNumpad)).getViewById("pause").onClick();
        await(() -> call.getState() == Call.State.Paused);
        LinphoneActivity.instance().setActivityResult(19, 1, new Intent().putExtra("Transfer", true));
        host.settle(Duration.ofSeconds(1));
        android.view.View dialer = DialerFragment.instance().getView();
        ((android.widget.TextView) dialer.findViewById(R.id.Adress)).setText("103");
        ((DrawNumpad) dialer.findViewById(R.id.drawNumpad)).getViewById("Call").onClick();
        host.settle(Duration.ofSeconds(1));
        assertTrue(String.valueOf(call.getCallPtr().getReferTo()), String.valueOf(call.getCallPtr().getReferTo()).contains("103"));
    }
}

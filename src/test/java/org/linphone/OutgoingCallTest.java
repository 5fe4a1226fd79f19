package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.CoreImpl;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Jobs 4 to 6: a call placed through LinphoneManager runs through the SIP engine and back to the app's listener. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    private final List<Call.State> states = new ArrayList<>();
    private ServiceController<LinphoneService> service;

    @Before
    public void startEngine() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.getSharedPreferences("cti2_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("blockIGUI", false)
                .putString("sip_account_user", "101").putString("sip_account_password", "pw")
                .putString("sip_account_domain", "localhost").commit();
        service = Robolectric.buildService(LinphoneService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        LinphoneManager.addListener((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) (call, state, message) -> states.add(state));
    }

    @After
    public void stopEngine() {
        service.destroy();
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void storedAccountRegisters() {
        assertTrue(LinphoneService.isReady());
        assertEquals(RegistrationState.Ok, LinphoneManager.getInstance().getCurState());
    }

    @Test
    public void outgoingCallHoldResumeHangUp() {
        LinphoneManager.getInstance().newOutgoingCall("102", "Bob", 2);
        shadowOf(Looper.getMainLooper()).idle();
        CTICall call = LinphoneManager.getCallsLp()[0];
        assertEquals(Call.State.OutgoingRinging, call.getState());
        CoreImpl.lastCreated().simulateRemoteAnswer(call.getCallPtr());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.State.StreamsRunning, call.getState());
        call.pause();
        assertEquals(Call.State.Paused, call.getState());
        call.resume();
        assertEquals(Call.State.StreamsRunning, call.getState());
        call.terminate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, LinphoneManager.getCallsNbLp());
        assertTrue(states.containsAll(List.of(Call.State.OutgoingInit, Call.State.OutgoingRinging,
                Call.State.StreamsRunning, Call.State.Paused, Call.State.End)));
        assertEquals(1, LinphoneManager.getLc().getCallLogs().length);
    }

    @Test
    public void incomingCallIsAnswered() {
        CoreImpl.lastCreated().simulateIncomingCall("sip:103@localhost");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LinphoneManager.getInstance().acceptCallIfIncomingPending());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Call.State.StreamsRunning, states.get(states.size() - 1));
    }
}

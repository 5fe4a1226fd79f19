package com.belribex.cti.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belribex.R;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.callevent.CallInfo;
import com.belribex.cti.service.deviceevent.DeviceInfo;
import com.belribex.cti.service.xmpp.event.call.CallEventExtension;

import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.CTICall;
import org.linphone.DialerFragment;
import org.linphone.InCallFragment;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.Call;
import org.linphone.core.CoreImpl;
import org.linphone.ui.DrawNumpad;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Jobs 4 and 5 over the chat connection: a call via another device, and record and move-to-device on a SIP call. */
@RunWith(RobolectricTestRunner.class)
public class CallOverChatTest {
    private ChatServers servers;

    @After
    public void stop() {
        ChatServers.close(servers);
    }

    /** Dials on the dialer keypad with the stored call type. */
    private static void dial(String number) {
        android.view.View dialer = DialerFragment.instance().getView();
        ((android.widget.TextView) dialer.findViewById(R.id.Adress)).setText(number);
        ((DrawNumpad) dialer.findViewById(R.id.drawNumpad)).getViewById("Call").onClick();
    }

    /** The in-call screen of the app's screen in front (not one left by an earlier test). */
    private InCallFragment inCallScreen() {
        servers.host.settle(Duration.ofSeconds(2));
        assertSame(servers.host.front(), InCallFragment.instance().getActivity());
        return InCallFragment.instance();
    }

    private static List<String> devices() {
        return LinphoneManager.getInstance().getDevicesInfo().stream().map(DeviceInfo::getId).collect(Collectors.toList());
    }

    /** A call placed via another device (a PBX call leg, no SIP call here) shows the in-call screen and is offered for redial. */
    @Test
    public void callViaAnotherDeviceShowsInCallScreen() throws Exception {
        servers = new ChatServers().login("101", "alice101");
        ChatServers.await(() -> !devices().isEmpty(), 10);
        LinphonePreferences.instance().setCallTupe(6);
        LinphonePreferences.instance().setGenerateCallTypeDeviceId(devices().get(0));
        dial("102");
        ChatServers.await(() -> LinphoneManager.getCallsNbLp() == 1, 10);
        assertTrue(LinphoneManager.isXMPPCall(LinphoneManager.getCallsLp()[0]));
        inCallScreen();
        dial("");   // redial: an empty field offers the number just called
        assertEquals("102", ((android.widget.TextView) DialerFragment.instance().getView().findViewById(R.id.Adress)).getText().toString());
    }

    /** On a SIP call, Record starts and stops recording on the PBX; moving it rings the other device and ends it here. */
    @Test
    public void sipCallRecordedAndMovedToOtherDevice() throws Exception {
        servers = new ChatServers().login("101", "alice101");
        List<String> before = devices();
        XMPPTCPConnection other = servers.peer("101", "xmpp-alice-101", "cti-android-2");
        List<CallInfo> seen = new CopyOnWriteArrayList<>(); // the call events that the other device gets
        other.addAsyncStanzaListener(p -> seen.addAll(((CallEventExtension) p.getExtension("event", "urn:belribex:ami")).getCallsInfo()),
                new StanzaExtensionFilter("event", "urn:belribex:ami"));
        ChatServers.await(() -> devices().size() > before.size(), 10);
        LinphonePreferences.instance().setCallTupe(2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        dial("102");
        ChatServers.await(() -> LinphoneManager.getCallsNbLp() == 1 && LinphoneManager.getCallsLp()[0].getCallInfoPtr() != null, 10);
        CTICall call = LinphoneManager.getCallsLp()[0];
        Call sip = call.getCallPtr();
        String channel = call.getCallInfoPtr().getChannel();
        CoreImpl.lastCreated().simulateRemoteAnswer(sip);
        DrawNumpad pad = inCallScreen().getView().findViewById(R.id.drawNumpad);
        ChatServers.await(() -> pad.getViewById("record").isEnabled(), 10);
        pad.getViewById("record").onClick();
        ChatServers.await(() -> !seen.isEmpty() && seen.get(seen.size() - 1).isRecordingCall(), 10);
        pad.getViewById("record").onClick();
        ChatServers.await(() -> !seen.get(seen.size() - 1).isRecordingCall(), 10);

        // the continuity sheet's button for the other device (the sheet is Compose, out of reach here)
        String device = devices().stream().filter(d -> !before.contains(d)).findFirst().get();
        ObserverService.instance.sendContinuityCallWithDeviceIdEvent(device);
        ChatServers.await(() -> seen.stream().anyMatch(i -> i.isRingState() && !i.getChannel().equals(channel)), 10);
        ChatServers.await(() -> sip.getState() == Call.State.Released, 10);
        other.disconnect();
    }
}

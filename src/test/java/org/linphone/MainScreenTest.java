/*
 * Checks the main screen reached by a login. Before each test, a stub PBX starts from the seed
 * file and LoginTest logs in extension 101, and the front activity must be LinphoneActivity. After
 * each test, the host, the PBX and Koin are stopped so the next test starts from scratch. tap()
 * clicks a view in the front activity and settles; shown() finds which fragment is visible.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belribex.AppHost;
import com.belribex.R;
import com.belribex.cti.MessagingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.setup.LoginTest;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.time.Duration;

import pbx.PbxServer;

/** Jobs 1 (with a stored account) and 3: after a login the launcher opens the main screen, whose menu opens each screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private PbxServer pbx;
    private final AppHost host = new AppHost();
    private Activity main;

    @Before
    public void logIn() throws Exception {
        // Port 0 lets the server pick a free port.
        pbx = PbxServer.start(0, Path.of("stubs/pbx/seed.json"));
        main = LoginTest.logIn(host, pbx, "101", "alice101");
        assertEquals(LinphoneActivity.class, main.getClass());
    }

    @After
    public void stop() {
        host.stop();
        pbx.stop();
        // Clears Koin's global context so the next test's app can start it again.
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void launcherOpensMainScreenWithStoredAccount() {
        // The first main activity is finished first, so the launcher has to decide from the stored
        // account alone.
        main.finish();
        host.settle(Duration.ofSeconds(1));
        Activity front = host.start(LinphoneLauncherActivity.class);
        assertEquals(LinphoneActivity.class, front.getClass());
        assertTrue(front != main);
    }

    @Test
    public void missedCallCountOnHistoryTab() {
        org.linphone.core.CoreImpl core = org.linphone.core.CoreImpl.lastCreated();
        // A call hung up by the far end before it is answered is what should count as missed.
        core.simulateRemoteHangup(core.simulateIncomingCall("sip:103@localhost"));
        host.settle(Duration.ofSeconds(2));
        // Back on the main screen (from settings, the account screen, back) the history tab shows the count.
        tap(R.id.settings);
        tap(R.id.accountButton);
        // Back from the account screen returns to the main screen, where the badge is read.
        host.front().onBackPressed();
        host.settle(Duration.ofSeconds(2));
        android.widget.TextView badge = main.findViewById(R.id.history).findViewById(R.id.missedChats);
        assertTrue(badge.isShown());
        assertEquals("1", badge.getText().toString());
        tap(R.id.history);
        // Opening the history tab hides the missed-call badge.
        assertTrue(!badge.isShown());
    }

    /** The shown fragment of the given type, or null. */
    private <T extends Fragment> T shown(Class<T> type) {
        // Searches top-level fragments, then one level of child fragments, and returns the first
        // visible instance of the type.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
            // Only added fragments are asked for a child manager; getChildFragmentManager() throws
            // on a fragment that is not attached.
            for (Fragment child : f.isAdded() ? f.getChildFragmentManager().getFragments() : java.util.List.<Fragment>of()) {
                if (type.isInstance(child) && child.isVisible()) return type.cast(child);
            }
        }
        return null;
    }

    private void tap(int id) {
        View v = host.front().findViewById(id);
        // The resource name in the message identifies which view was missing or hidden.
        assertTrue("view shown: " + main.getResources().getResourceEntryName(id), v != null && v.isShown());
        v.performClick();
        host.settle(Duration.ofSeconds(1));
    }

    @Test
    public void menuOpensEachScreen() {
        // Registered, XMPP not connected: the own presence LED shows online.
        android.widget.TextView led = main.findViewById(R.id.status_image);
        // The LED is a TextView, so its presence color is read as the current text color.
        assertEquals(androidx.core.content.ContextCompat.getColor(main, R.color.presence_online), led.getCurrentTextColor());
        tap(R.id.history);
        assertTrue(shown(HistorySimpleFragment.class) != null);
        tap(R.id.button_voice_mail);
        assertTrue(shown(VoiceMailFragment.class) != null);
        tap(R.id.chat);
        assertTrue(shown(MessagingFragment.class) != null);
        tap(R.id.settings);
        assertTrue(shown(SettingsFragment.class) != null);
        tap(R.id.aboutButton);
        assertTrue(shown(AboutFragment.class) != null);
        tap(R.id.menuDialer);
        assertTrue(shown(DialerContainer.class).isDialerPageSelected());
        tap(R.id.menuDialer); // pressed again: the function keys page
        assertTrue(DialerContainer.instance().isFKPageSelected());
        assertTrue(shown(FKFragment.class) != null);
    }
}

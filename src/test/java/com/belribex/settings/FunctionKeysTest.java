package com.belribex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.GridView;

import com.belribex.R;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.util.PhoneUtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.DialerContainer;
import org.linphone.FKFragment;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.Call;
import org.linphone.core.CoreImpl;
import org.linphone.setup.LoginTest;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The function keys page, reached by the menu during a call, shows the keys of the user's PBX personal settings; a DTMF key sends its digits on the call. */
@RunWith(RobolectricTestRunner.class)
public class FunctionKeysTest {

    @Test
    public void functionKeysPageShowsTheUsersKeysAndADtmfKeySendsItsDigits() throws Exception {
        try (LoggedInApp app = new LoggedInApp("101", "alice101")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            LinphonePreferences.instance().setCallTupe(2);
            PhoneUtilsKt.call(app.main, "102", "Bob");
            app.host.settle(Duration.ofSeconds(2));
            Call call = LinphoneManager.getCallsLp()[0].getCallPtr();
            CoreImpl.lastCreated().simulateRemoteAnswer(call);
            app.host.settle(Duration.ofSeconds(2));
            // by the menu, as a user does: from the call to the dialer, then to the function keys
            assertTrue(DialerContainer.instance().isInCallIndexSelected());
            tapDialerItem(app);
            assertTrue(app.main.findViewById(R.id.menuItemDialerFk).isShown());
            tapDialerItem(app);
            app.host.settle(Duration.ofSeconds(4));
            assertTrue(DialerContainer.instance().isFKPageSelected());
            FKFragment fk = FKFragment.instance();
            assertNotNull(fk);
            GridView grid = fk.getView().findViewById(R.id.list);
            Set<String> titles = new HashSet<>();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                Colleague key = (Colleague) grid.getAdapter().getItem(i);
                titles.add(key.getName());
                if ("DTMF".equals(key.getGroup())) grid.getAdapter().getView(i, null, grid).findViewById(R.id.clickArray).performClick();
            }
            assertEquals(Set.of("Sales", "Bob Brown", "Front desk", "Door code"), titles);
            // the digits go out one by one: wait until no more come for a second
            String[] sent = {""};
            long[] since = {System.currentTimeMillis()};
            LoginTest.waitFor(app.host, () -> {
                if (!sentDtmfs(call).equals(sent[0])) {
                    sent[0] = sentDtmfs(call);
                    since[0] = System.currentTimeMillis();
                }
                return !sent[0].isEmpty() && System.currentTimeMillis() - since[0] > 1000;
            });
            assertEquals("12#", sent[0]);
            assertEquals(1, LinphoneManager.getCallsNbLp());
            tapDialerItem(app);   // back to the call
            assertTrue(DialerContainer.instance().isInCallIndexSelected());
        }
    }

    /** Taps the menu's dialer item, which must be on screen. */
    private static void tapDialerItem(LoggedInApp app) {
        android.view.View item = app.main.findViewById(R.id.menuDialer);
        assertTrue(item.isShown());
        item.performClick();
        app.host.settle(Duration.ofSeconds(1));
    }

    /** The digits the call stand-in has sent (its class is package-private). */
    private static String sentDtmfs(Call call) {
        try {
            java.lang.reflect.Method m = call.getClass().getMethod("getSentDtmfs");
            m.setAccessible(true);
            return (String) m.invoke(call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

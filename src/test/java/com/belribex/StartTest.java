/*
 * Launches the app's launcher activity under Robolectric through an AppHost, with no account
 * stored, and checks that the activity left in front is SetupActivity.
 */
package com.belribex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.setup.SetupActivity;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens the login screen when no account is stored. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
        // The Koin context is process-wide and outlives the test, so it is stopped here and not
        // left running for the next test in this JVM.
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void launcherShowsLoginWithoutAccount() {
        Activity front = host.start(LinphoneLauncherActivity.class);
        assertEquals(SetupActivity.class, front.getClass());
    }
}

package com.belribex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.setup.SetupActivity;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher opens the login screen when no account is stored. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLoginWithoutAccount() {
        Activity front = new AppHost().start(LinphoneLauncherActivity.class);
        assertEquals(SetupActivity.class, front.getClass());
    }
}

/*
 * Brings the app to its main screen as a logged-in user for the settings tests, and close tears it
 * all down. The constructor starts a PbxServer on a free port from the seed file, writes the
 * account the way the login screen does, logs in to the PBX and starts the launcher. It then keeps
 * the activity in front as main. If login fails, the constructor calls close before rethrowing, so
 * a failed set-up still stops the server and Koin.
 */
package com.belribex.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.belribex.AppHost;
import com.belribex.PbxHelper;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.time.Duration;

/**
 * A user logged in to the PBX replacement as the login screen leaves it (account in cti2_settings,
 * the insecure-certificate consent given, the PBX session open), then the app started from its
 * launcher up to the main screen.
 */
final class LoggedInApp implements AutoCloseable {
    final pbx.PbxServer server;
    final AppHost host = new AppHost();
    final Activity main;

    LoggedInApp(String ext, String password) throws Exception {
        server = pbx.PbxServer.start(0, Path.of("stubs/pbx/seed.json"));
        try {
            login(ext, password);
        } catch (Exception | AssertionError e) {
            close();
            throw e;
        }
        // Read after login, which has already asserted that the front activity is
        // LinphoneActivity.
        main = host.front();
    }

    private void login(String ext, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cti2_settings", Context.MODE_PRIVATE).edit()
                .putString("host", "localhost").putString("hostport", String.valueOf(server.port()))
                .putString("username", ext).putBoolean("blockIGUI", false).commit();
        LinphonePreferences.instance().setTrustAllCertificates(true);
        assertEquals(PbxHelper.REQUEST_AUTH_OK, PbxHelper.newLogin(ext, password, "localhost", String.valueOf(server.port())));
        host.start(LinphoneLauncherActivity.class);
        // Five seconds give the launcher time to move on to LinphoneActivity.
        host.settle(Duration.ofSeconds(5));
        assertEquals(LinphoneActivity.class, host.front().getClass());
    }

    @Override
    public void close() {
        server.stop();
        // The service is destroyed only when it reports ready, since a failed start may leave none
        // to destroy.
        if (LinphoneService.isReady()) LinphoneService.instance().onDestroy();
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }
}

/*
 * The constructor runs before any activity starts and stop runs after the test. Each test
 * therefore gets its own server on a free port, its own settings and service, and a logged-in
 * session.
 */
package com.belribex.history;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.belribex.PbxHelper;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Path;

/** Starts the PBX replacement and logs user 101 in as SetupActivity does: newLogin, then LinphoneManager.authorize. */
final class PbxLogin {
    final pbx.PbxServer server;
    private final ServiceController<LinphoneService> service;

    PbxLogin() throws Exception {
        // Port 0 lets the server pick a free port, read back with port().
        server = pbx.PbxServer.start(0, Path.of("stubs/pbx/seed.json"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String port = String.valueOf(server.port());
        // Host, port and user are written before the service is built.
        app.getSharedPreferences("cti2_settings", Context.MODE_PRIVATE).edit().putBoolean("blockIGUI", false)
                .putString("username", "101").putString("host", "localhost").putString("hostport", port).commit();
        service = Robolectric.buildService(LinphoneService.class).create().startCommand(0, 1);
        // Idling the main looper runs the work posted while the service started, before the login
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
        // Lets the client accept the local server's certificate over https.
        LinphonePreferences.instance().setTrustAllCertificates(true);
        // Either step failing aborts setup, so no test runs without a session.
        if (PbxHelper.newLogin("101", "alice101", "localhost", port) != PbxHelper.REQUEST_AUTH_OK
                || LinphoneManager.getInstance().authorize(true) != 0) throw new IllegalStateException("login");
    }

    /** Closes the main screens (a static instance would send the next test's launcher away) and stops all. */
    void stop(com.belribex.AppHost host) {
        // At most three rounds, each finishing the current instance and settling for half a
        // second.
        for (int i = 0; i < 3 && org.linphone.LinphoneActivity.isInstanciated(); i++) {
            org.linphone.LinphoneActivity.instance().finish();
            host.settle(java.time.Duration.ofMillis(500));
        }
        // The service goes first, then the server it talks to, then Koin.
        service.destroy();
        server.stop();
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }
}

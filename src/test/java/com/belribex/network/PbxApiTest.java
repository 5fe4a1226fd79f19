/*
 * Checks the PBX client against a PbxServer started on a free port from the seed file. An expired
 * session is renewed by logging in again, and HTTP error statuses become typed exceptions.
 * loggedIn stores the account the way the login screen does and performs a first login, so each
 * test begins with an open session. stop shuts the server and Koin after each test. The 5xx case
 * uses its own JDK HttpServer that answers every request with 503.
 */
package com.belribex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;

import com.belribex.AndroidKeyStoreHost;
import com.belribex.PbxHelper;
import com.belribex.core.ContextHelper;
import com.belribex.core.prefs.WxEncryptedSharedPreferencesKt;
import com.belribex.network.http.BadRequestException;
import com.belribex.network.http.ForbiddenException;
import com.belribex.network.http.NotFoundException;
import com.belribex.network.http.ServerSideErrorException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphonePreferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import pbx.PbxServer;

/** The PBX client's rules as the app calls them: log in again on 401, and the error mapping. */
@RunWith(RobolectricTestRunner.class)
public class PbxApiTest {
    private PbxServer pbx;
    private String port;

    @Before
    public void loggedIn() throws Exception {
        // Port 0 lets the system choose a free port; the chosen one is read back for the URLs.
        pbx = PbxServer.start(0, Path.of("stubs/pbx/seed.json"));
        port = String.valueOf(pbx.port());
        AndroidKeyStoreHost.install();
        Application app = RuntimeEnvironment.getApplication();
        LinphonePreferences.instance().setTrustAllCertificates(true); // the user accepted the self-signed certificate
        // What the login screen stores before it logs in.
        app.getSharedPreferences("cti2_settings", Context.MODE_PRIVATE).edit().putString("username", "101").commit();
        WxEncryptedSharedPreferencesKt.setPassword(ContextHelper.getWxEncryptedSharedPreferences(app), "alice101");
        assertEquals(PbxHelper.REQUEST_AUTH_OK, PbxHelper.newLogin("101", "alice101", "127.0.0.1", port));
    }

    @After
    public void stop() {
        pbx.stop();
        // Koin is global across tests and refuses to start twice, so it is stopped after each one.
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void expiredSessionLogsInAgain() {
        // Keeps the old session id to show below that it changed.
        String session = LinphonePreferences.instance().getPBXPhpSessid();
        pbx.expireSessions();
        // After expireSessions the server rejects the old session with 401. The call still returns
        // extension 101, so the client logged in again and retried.
        assertEquals("101", PbxHelper.getUserDetails("127.0.0.1", port).getExtension());
        assertNotEquals(session, LinphonePreferences.instance().getPBXPhpSessid());
    }

    @Test
    public void errorsMapToTheirExceptions() throws Exception {
        // 400: the PBX's reason travels with the error (PbxHelper.callMobility shows it).
        BadRequestException bad = assertThrows(BadRequestException.class,
                () -> PbxApiHelper.makeMobilityCall(pbx.baseUrl(), " "));
        // The response body is kept as raw JSON, so its reason field can be read back.
        assertEquals("Number is empty", new org.json.JSONObject(bad.getResponseContent()).getString("reason"));
        // 403: the licence text of user 104.
        ForbiddenException forbidden = assertThrows(ForbiddenException.class,
                () -> PbxHelper.newLogin("104", "dave104", "127.0.0.1", port));
        assertEquals("Your licence does not include the mobile app. Ask your administrator.",
                forbidden.getErrorResult().getLocalizedErrorText());
        // 404: a PBX without the endpoint.
        assertThrows(NotFoundException.class, () -> PbxApiHelper.getPbxConfig(pbx.baseUrl() + "/missing"));
        // 5xx: a PBX that fails.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 tells the JDK server to send no body; the exchange is then closed.
        failing.createContext("/", ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        failing.start();
        try {
            ServerSideErrorException e = assertThrows(ServerSideErrorException.class,
                    () -> PbxApiHelper.getPbxConfig("http://127.0.0.1:" + failing.getAddress().getPort()));
            // The exception keeps the exact status, not only its 5xx class.
            assertEquals(503, e.getStatusCode());
        } finally {
            // Stops at once, and the finally block makes sure the extra server stops even when the
            // assertion fails.
            failing.stop(0);
        }
    }
}

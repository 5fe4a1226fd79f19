package com.belribex.cti.chat;

import android.content.Context;
import android.os.Looper;

import com.belribex.AppHost;
import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.cti.App;
import com.belribex.cti.service.xmpp.XMPPService;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphonePreferences;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import pbx.PbxServer;

/**
 * Test set-up for the chat jobs: prosody (stubs/xmpp/start.sh) and the PBX replacement wired together,
 * the XMPP certificate trusted, a user logged in through the app's own login call and the app launched
 * until its chat connection (XMPPService) is authenticated.
 */
final class ChatServers implements AutoCloseable {
    final int xmppPort;
    final PbxServer pbx;
    private final Process prosody;
    AppHost host;
    /** One certificate for the JVM (start.sh keeps a cert.pem it finds), so the default SSLContext stays valid. */
    private static Path certDir;

    ChatServers() throws Exception {
        Path dir = Files.createTempDirectory("t4chat-xmpp");
        if (certDir == null) certDir = dir;
        else for (String f : new String[]{"cert.pem", "key.pem"}) Files.copy(certDir.resolve(f), dir.resolve(f));
        prosody = new ProcessBuilder("bash", "stubs/xmpp/start.sh", "--port", "0", "--seed", "stubs/pbx/seed.json",
                "--dir", dir.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String first = new BufferedReader(new InputStreamReader(prosody.getInputStream())).readLine();
        if (first == null) throw new IllegalStateException("prosody did not start");
        xmppPort = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1).trim());
        pbx = PbxServer.start(0, dir.resolve("pbx-seed.json"));
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (FileInputStream in = new FileInputStream(dir.resolve("cert.pem").toFile())) {
            trust.setCertificateEntry("xmpp", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
    }

    /** Stores the account as the login screen does, logs in to the PBX, launches the app and waits for chat. */
    ChatServers login(String user, String password) throws Exception {
        com.belribex.cti.ChatConnector.INSTANCE.deinitXmpp(); // a chat start left by an earlier test in this JVM
        if (org.linphone.LinphoneService.isReady()) org.linphone.LinphoneService.instance().onDestroy();
        host = new AppHost();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.pref_settings_key), Context.MODE_PRIVATE).edit()
                .putString("username", user).putString("host", "localhost")
                .putString("hostport", String.valueOf(pbx.port())).putBoolean("blockIGUI", false).commit();
        LinphonePreferences.instance().setTrustAllCertificates(true);
        if (PbxHelper.newLogin(user, password, "localhost", String.valueOf(pbx.port())) != PbxHelper.REQUEST_AUTH_OK)
            throw new AssertionError("PBX login failed");
        host.start(LinphoneLauncherActivity.class);
        await(() -> xmpp() != null && xmpp().getConnection() != null && xmpp().getConnection().isAuthenticated(), 30);
        return this;
    }

    /** Another seeded user as a plain Smack client (a second app can't run in this JVM). */
    XMPPTCPConnection peer(String ext, String xmppPassword) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("localhost")
                .setHost("localhost").setPort(xmppPort).setSocketFactory(SSLSocketFactory.getDefault())
                .setUsernameAndPassword(ext, xmppPassword).setResource("peer").build());
        c.connect().login();
        return c;
    }

    static XMPPService xmpp() {
        return App.getInstance().getObserverService() == null ? null : App.getInstance().getObserverService().getXMPPService();
    }

    /** Lets the app run (main looper and its threads) until the condition holds, or fails after {@code seconds}. */
    static void await(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        try {
            if (xmpp() != null) xmpp().disconnect();
        } catch (Exception ignored) {
        }
        pbx.stop();
        prosody.destroy();
    }

    /** Stops what a test started, also when its set-up failed half way (statics outlive the test). */
    static void close(ChatServers servers) {
        com.belribex.cti.ChatConnector.INSTANCE.deinitXmpp();
        if (servers != null) servers.close();
        if (org.linphone.LinphoneService.isReady()) org.linphone.LinphoneService.instance().onDestroy();
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }
}

package com.belribex.cti.chat;

import android.content.Context;
import android.os.Looper;

import com.belribex.AppHost;
import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.cti.App;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.service.xmpp.XMPPService;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphonePreferences;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocketFactory;

import pbx.PbxServer;

/**
 * Test set-up for the chat jobs and the start command: prosody (stubs/xmpp/start.sh, under the certificate that
 * the PBX replacement gives the outside services and AppHost trusts) and the PBX replacement wired together, a
 * user logged in through the app's own login call and the app launched until its chat connection (XMPPService)
 * is authenticated.
 */
public final class ChatServers implements AutoCloseable {
    final int xmppPort;
    public final PbxServer pbx;
    private final Process prosody;
    public AppHost host;

    public ChatServers() throws Exception {
        Path dir = Files.createTempDirectory("t4chat-xmpp");
        PbxServer.writePem(dir); // start.sh keeps the cert.pem and key.pem it finds
        prosody = new ProcessBuilder("bash", "stubs/xmpp/start.sh", "--port", "0", "--seed", "stubs/pbx/seed.json",
                "--dir", dir.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String first = new BufferedReader(new InputStreamReader(prosody.getInputStream())).readLine();
        if (first == null) throw new IllegalStateException("prosody did not start");
        xmppPort = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1).trim());
        pbx = PbxServer.start(0, dir.resolve("pbx-seed.json"));
        org.linphone.core.CoreImpl.signalling = pbx::sip; // the SIP engine stand-in's signalling, and the PBX's BYEs
        pbx.onSipBye(id -> new android.os.Handler(Looper.getMainLooper()).post(() -> org.linphone.core.CoreImpl.lastCreated().simulateRemoteHangup(id)));
    }

    /** Stores the account as the login screen does, logs in to the PBX, launches the app and waits for chat. */
    public ChatServers login(String user, String password) throws Exception {
        try {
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
            await(ChatServers::chatConnected, 60); // a slow machine may need a reconnect or two
        } catch (Exception | AssertionError e) {
            close(); // the servers stop also when the login fails
            throw e;
        }
        return this;
    }

    /** Whether the app's chat connection (XMPPService) is authenticated. */
    public static boolean chatConnected() {
        return xmpp() != null && xmpp().getConnection() != null && xmpp().getConnection().isAuthenticated();
    }

    /** Another seeded user as a plain Smack client (a second app can't run in this JVM). */
    public XMPPTCPConnection peer(String ext, String xmppPassword) throws Exception {
        return peer(ext, xmppPassword, "peer");
    }

    /** With resource cti-android-..., the user's other device. */
    XMPPTCPConnection peer(String ext, String xmppPassword, String resource) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("localhost")
                .setHost("localhost").setPort(xmppPort).setSocketFactory(SSLSocketFactory.getDefault())
                .setUsernameAndPassword(ext, xmppPassword).setResource(resource).build());
        c.connect().login();
        return c;
    }

    /** Opens the chat with a colleague as the app's chat list does, and waits until the chat screen can send. */
    public com.belribex.cti.ChatActivity openChat(String extension) {
        com.belribex.cti.ChatActivity.start(host.front(), extension);
        host.settle(Duration.ofSeconds(2));
        com.belribex.cti.ChatActivity chat = (com.belribex.cti.ChatActivity) host.front();
        await(() -> chat.findViewById(R.id.send_button).isEnabled(), 15);
        return chat;
    }

    /**
     * Bob's (102's) own client of the file service: a session through the PBX's login form and his second-factor
     * code (the replacement serves the PBX's routes under the file service's host too), then a GET of the address
     * (or a POST of the body of the given type to it) with that session's cookie.
     */
    public byte[] bobsFileRequest(String url, byte[] body, String type) throws Exception {
        String cookie = null;
        for (String form : new String[]{"login=102&password=bob102", "type=next&code=424242"}) {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://files.service.example/api/v1/personal/login").openConnection();
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes());
            cookie = c.getHeaderField("Set-Cookie").split(";")[0]; // the new PHPSESSID
        }
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        return c.getInputStream().readAllBytes();
    }

    static XMPPService xmpp() {
        return App.getInstance().getObserverService() == null ? null : App.getInstance().getObserverService().getXMPPService();
    }

    /** Lets the app run (main looper and its threads) until the condition holds, or fails after {@code seconds}. */
    public static void await(BooleanSupplier condition, int seconds) {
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

    /** Waits until the app has stored a message with that text as the latest of its chat. */
    public static void awaitStored(String body, int seconds) {
        await(() -> MessagesDataSource.getInstance().getRecentMessages().values().stream().anyMatch(m -> body.equals(m.getBody())), seconds);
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
    public static void close(ChatServers servers) {
        org.linphone.core.CoreImpl.signalling = null;
        com.belribex.cti.ChatConnector.INSTANCE.deinitXmpp();
        if (servers != null) servers.close();
        if (org.linphone.LinphoneService.isReady()) org.linphone.LinphoneService.instance().onDestroy();
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }
}

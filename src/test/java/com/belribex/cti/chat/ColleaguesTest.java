/*
 * Robolectric tests that log the app in against local chat and PBX servers held by ChatServers,
 * then drive ColleaguesDataSource and the colleague details screen. Each test keeps its
 * ChatServers in the servers field, and tearDown closes it after the test ends. Conditions that
 * arrive asynchronously are polled with ChatServers.await until they hold or its timeout runs out.
 * The shows helper searches a rendered view tree for text, and roster101 reads extension 101's
 * roster straight from the PBX state JSON.
 */
package com.belribex.cti.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belribex.R;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.xmpp.kite.TransferIQ;
import com.belribex.cti.ui.colleaguedetails.ColleagueDetailsActivity;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphonePreferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The colleague list from the PBX, a colleague added to the own roster on the PBX, and a colleague's location. */
@RunWith(RobolectricTestRunner.class)
public class ColleaguesTest {
    /**
     * Set by each test from its login chain and handed to ChatServers.close after the test.
     */
    private ChatServers servers;

    @After
    public void tearDown() {
        // Runs after failing tests as well, so servers from one test do not carry over into the
        // next.
        ChatServers.close(servers);
    }

    @Test
    public void listAndAddToRoster() throws Exception {
        servers = new ChatServers().login("101", "alice101");
        ColleaguesDataSource colleagues = ColleaguesDataSource.getInstance(RuntimeEnvironment.getApplication());
        List<Colleague> list = colleagues.getColleaguesFromServer(LinphonePreferences.instance().getCurrentHost(),
                LinphonePreferences.instance().getCurrentPort(), true);
        // Sorting first makes the check independent of the order the server returns rows in; the
        // logged-in extension 101 is expected to be absent from its own colleague list.
        assertEquals(List.of("102", "103", "104"), list.stream().map(Colleague::getExtension).sorted().collect(Collectors.toList()));
        assertEquals("Bob Brown", list.stream().filter(c -> c.getExtension().equals("102")).findFirst().get().getName());

        // subscribe is only called once the roster extensions have loaded.
        ChatServers.await(() -> colleagues.getRosterExtensions() != null, 10);
        colleagues.subscribe("104");
        // The result is read from the PBX side, not the app; contains matches "104" anywhere in
        // the roster JSON text.
        ChatServers.await(() -> roster101().contains("104"), 10);
    }

    /** Carol's device resolves where it is through the geo service and publishes it; Alice sees that address on her details screen. */
    @Test
    public void colleagueDetailsShowTheAddressResolvedByTheGeoService() throws Exception {
        servers = new ChatServers().login("103", "carol103");
        // Without this permission the app would not be allowed to read the last known location set
        // below.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = org.linphone.LinphoneActivity.instance().getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // These coordinates are expected to resolve, through the geo service, to an address
        // containing "London", which the next assertions check.
        here.setLatitude(51.5007);
        here.setLongitude(-0.1246);
        here.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Retried until sendUpdatedLocation returns true, because the geo lookup and the publish
        // can fail while the connection is still coming up.
        ChatServers.await(() -> org.linphone.LinphoneActivity.instance().sendUpdatedLocation(), 30); // as on each chat connection
        assertTrue(ObserverService.instance.getPresence().getLocation().getAddress().contains("London"));
        // This second connection is opened before the app's host stops, so Carol's published
        // presence and location stay on the server while the app logs in as Alice.
        XMPPTCPConnection carolsDesk = servers.peer("103", "xmpp-carol-103"); // Carol stays online
        try {
            // Stopping the host lets the same app process log in again as extension 101.
            servers.host.stop();
            servers.login("101", "alice101");
            ColleaguesDataSource colleagues = ColleaguesDataSource.getInstance(RuntimeEnvironment.getApplication());
            ChatServers.await(() -> colleagues.getColleague("103", false) != null, 20);
            ColleagueDetailsActivity.Companion.start(servers.host.front(), colleagues.getColleague("103", false));
            // Gives the details activity time to start and bind its rows before they are searched.
            servers.host.settle(Duration.ofSeconds(2));
            RecyclerView details = servers.host.front().findViewById(R.id.recyclerView_details);
            ChatServers.await(() -> shows(details, "London"), 20);
        } finally {
            carolsDesk.disconnect();
        }
    }

    /** A web visitor wrote from a page given without a scheme: tapping the profile and submitted-on rows on the visitor's details screen does not crash the app. */
    @Test
    public void tappingAVisitorsAddressThatNoAppOpensDoesNotCrash() throws Exception {
        servers = new ChatServers().login("101", "alice101");
        XMPPTCPConnection bob = servers.peer("102", "xmpp-bob-102");
        // The visitor connects directly on the test XMPP port over TLS with its own service name
        // and resource; setSendPresence(false) makes the presence built below, carrying the
        // profile, its first one.
        XMPPTCPConnection visitor = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("chat.example")
                .setHost("localhost").setPort(servers.xmppPort).setSocketFactory(javax.net.ssl.SSLSocketFactory.getDefault())
                .setUsernameAndPassword("web777", "kite").setResource("web").setSendPresence(false).build());
        try {
            visitor.connect().login();
            Presence presence = new Presence(Presence.Type.available);
            presence.addExtension(new Nick("Vic Visitor"));
            presence.addExtension(new ExtensionElement() { // the web chat's profile of the visitor
                public String getElementName() { return "extra"; }
                public String getNamespace() { return "urn:belribex:presence"; }
                public CharSequence toXML() {
                    return "<extra xmlns='urn:belribex:presence'><profile_data><profile_url>www.example.com/vic</profile_url>"
                            + "<parentHostUrl>www.example.com</parentHostUrl></profile_data></extra>";
                }
            });
            visitor.sendStanza(presence);
            org.jivesoftware.smackx.ping.PingManager.getInstanceFor(visitor).pingMyServer(); // the server has the presence
            // Bob transfers the visitor's chat to extension 101, which is how the visitor becomes
            // known to Alice's app; nextResultOrThrow fails the test if the server rejects the IQ.
            bob.createPacketCollectorAndSend(new TransferIQ("web777@chat.example", "101")).nextResultOrThrow();
            ColleaguesDataSource colleagues = ColleaguesDataSource.getInstance(RuntimeEnvironment.getApplication());
            ChatServers.await(() -> colleagues.getColleague("web777", false) != null, 15);
            ColleagueDetailsActivity.Companion.start(servers.host.front(), colleagues.getColleague("web777", false));
            servers.host.settle(Duration.ofSeconds(2));
            RecyclerView details = servers.host.front().findViewById(R.id.recyclerView_details);
            // Waits until the profile URL row is rendered, so the clicks below find their rows.
            ChatServers.await(() -> shows(details, "www.example.com/vic"), 20);
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // the system's part: no app views such an address
            for (int i = 0; i < details.getChildCount(); i++) {
                if (shows(details.getChildAt(i), "www.example.com")) details.getChildAt(i).performClick(); // throws here if the app would crash
            }
        } finally {
            visitor.disconnect();
            bob.disconnect();
        }
    }

    /**
     * Depth-first search for a TextView whose text contains the given string, returning true on
     * the first match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof RecyclerView) {
            // A RecyclerView creates its child views only when laid out, so it is measured and
            // laid out at a fixed 1080 by 1920 size before its children are searched; nested
            // RecyclerViews get the same treatment on the way down.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private String roster101() {
        // Finds the user object whose extension is "101" in the PBX state's "users" array and
        // returns that user's roster as JSON text.
        for (JsonElement u : JsonParser.parseString(servers.pbx.stateJson()).getAsJsonObject().getAsJsonArray("users")) {
            if ("101".equals(u.getAsJsonObject().get("extension").getAsString())) return u.getAsJsonObject().get("roster").toString();
        }
        // An empty string makes the caller's contains check fail, so await keeps polling.
        return "";
    }
}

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
import com.belribex.cti.ui.colleaguedetails.ColleagueDetailsActivity;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphonePreferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** Job 12: the colleague list from the PBX, a colleague added to the own roster on the PBX, and a colleague's location. */
@RunWith(RobolectricTestRunner.class)
public class ColleaguesTest {
    private ChatServers servers;

    @After
    public void tearDown() {
        ChatServers.close(servers);
    }

    @Test
    public void listAndAddToRoster() throws Exception {
        servers = new ChatServers().login("101", "alice101");
        ColleaguesDataSource colleagues = ColleaguesDataSource.getInstance(RuntimeEnvironment.getApplication());
        List<Colleague> list = colleagues.getColleaguesFromServer(LinphonePreferences.instance().getCurrentHost(),
                LinphonePreferences.instance().getCurrentPort(), true);
        assertEquals(List.of("102", "103", "104"), list.stream().map(Colleague::getExtension).sorted().collect(Collectors.toList()));
        assertEquals("Bob Brown", list.stream().filter(c -> c.getExtension().equals("102")).findFirst().get().getName());

        ChatServers.await(() -> colleagues.getRosterExtensions() != null, 10);
        colleagues.subscribe("104");
        ChatServers.await(() -> roster101().contains("104"), 10);
    }

    /** Carol's device resolves where it is through the geo service and publishes it; Alice sees that address on her details screen. */
    @Test
    public void colleagueDetailsShowTheAddressResolvedByTheGeoService() throws Exception {
        servers = new ChatServers().login("103", "carol103");
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = org.linphone.LinphoneActivity.instance().getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5007);
        here.setLongitude(-0.1246);
        here.setTime(System.currentTimeMillis());
        org.robolectric.Shadows.shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ChatServers.await(() -> org.linphone.LinphoneActivity.instance().sendUpdatedLocation(), 30); // as on each chat connection
        assertTrue(ObserverService.instance.getPresence().getLocation().getAddress().contains("London"));
        XMPPTCPConnection carolsDesk = servers.peer("103", "xmpp-carol-103"); // Carol stays online
        try {
            servers.host.stop();
            servers.login("101", "alice101");
            ColleaguesDataSource colleagues = ColleaguesDataSource.getInstance(RuntimeEnvironment.getApplication());
            ChatServers.await(() -> colleagues.getColleague("103", false) != null, 20);
            ColleagueDetailsActivity.Companion.start(servers.host.front(), colleagues.getColleague("103", false));
            servers.host.settle(Duration.ofSeconds(2));
            RecyclerView details = servers.host.front().findViewById(R.id.recyclerView_details);
            ChatServers.await(() -> shows(details, "London"), 20);
        } finally {
            carolsDesk.disconnect();
        }
    }

    private static boolean shows(View view, String text) {
        if (view instanceof RecyclerView) {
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
        for (JsonElement u : JsonParser.parseString(servers.pbx.stateJson()).getAsJsonObject().getAsJsonArray("users")) {
            if ("101".equals(u.getAsJsonObject().get("extension").getAsString())) return u.getAsJsonObject().get("roster").toString();
        }
        return "";
    }
}

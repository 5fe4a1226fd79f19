package com.belribex.cti.chat;

import static org.junit.Assert.assertEquals;

import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphonePreferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/** Job 12: the colleague list from the PBX, and a colleague added to the own roster on the PBX. */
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

    private String roster101() {
        for (JsonElement u : JsonParser.parseString(servers.pbx.stateJson()).getAsJsonObject().getAsJsonArray("users")) {
            if ("101".equals(u.getAsJsonObject().get("extension").getAsString())) return u.getAsJsonObject().get("roster").toString();
        }
        return "";
    }
}

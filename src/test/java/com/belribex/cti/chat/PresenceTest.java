/*
 * Checks presence in both directions between the app logged in as 101 and Bob's XMPP client as
 * 102. The own status set through the observer service must reach Bob's Smack Roster as mode dnd
 * with its text, and stay stored in the app with its until time. Bob then sends a status as a
 * PresencePacket IQ of type set, and the test waits until ColleaguesDataSource reports it for 102.
 */
package com.belribex.cti.chat;

import static org.junit.Assert.assertTrue;

import com.belribex.cti.App;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.xmpp.presence.PresencePacket;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The own status (show, message, until) is stored and reaches a colleague; a colleague's status reaches the app. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private ChatServers servers;
    /**
     * Bob's peer connection, disconnected in tearDown when the test got far enough to open it.
     */
    private XMPPTCPConnection bob;

    @After
    public void tearDown() {
        if (bob != null) bob.disconnect();
        ChatServers.close(servers);
    }

    @Test
    public void ownStatusSentAndColleagueStatusShown() throws Exception {
        servers = new ChatServers().login("101", "alice101");
        bob = servers.peer("102", "xmpp-bob-102");
        Roster roster = Roster.getInstanceFor(bob);
        Presence dnd = new Presence();
        dnd.setShow("dnd");
        dnd.setStatus("in a call");
        // The until time is one hour (3,600,000 ms) ahead, so it cannot have passed during the
        // test.
        dnd.setUntil(new Date(System.currentTimeMillis() + 3_600_000L));
        App.getInstance().getObserverService().setPresence(dnd);
        // Before Bob's roster has any presence for 101, Roster.getPresence gives an unavailable
        // presence rather than null, so the lambda only returns false until the dnd presence
        // arrives.
        ChatServers.await(() -> {
            org.jivesoftware.smack.packet.Presence seen = roster.getPresence("101@localhost");
            return seen.getMode() == org.jivesoftware.smack.packet.Presence.Mode.dnd && "in a call".equals(seen.getStatus());
        }, 10);
        ChatServers.await(() -> App.getInstance().getObserverService().getPresence() != null
                && App.getInstance().getObserverService().getPresence().isDND()
                && App.getInstance().getObserverService().getPresence().getUntil() != null, 10);

        Presence away = new Presence();
        away.setShow("away");
        away.setStatus("lunch");
        // The status goes to the server as an IQ of type set, not as a presence stanza.
        PresencePacket set = new PresencePacket(away);
        set.setType(org.jivesoftware.smack.packet.IQ.Type.set);
        bob.sendStanza(set);
        ColleaguesDataSource colleagues = ColleaguesDataSource.getInstance(RuntimeEnvironment.getApplication());
        ChatServers.await(() -> {
            // A Colleague built from the extension alone is enough for this lookup.
            ColleaguePresence p = colleagues.getColleaguePresence(new Colleague("102"));
            return p != null && p.isAway() && "lunch".equals(p.getStatus());
        }, 10);
        // An away status still counts as available.
        assertTrue(colleagues.getColleaguePresence(new Colleague("102")).isAvailable());
    }
}

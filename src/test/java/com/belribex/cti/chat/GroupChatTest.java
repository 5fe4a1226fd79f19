package com.belribex.cti.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belribex.R;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.data.chat.IChat;
import com.belribex.cti.util.SectionListItem;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.util.XmppStringUtils;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** From the chat tab: the room list (p1:room:list) and a room's messages, older ones paged in; a group chat made, changed and left. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private ChatServers servers;
    private final List<XMPPTCPConnection> peers = new ArrayList<>();

    @After
    public void tearDown() {
        for (XMPPTCPConnection c : peers) c.disconnect();
        ChatServers.close(servers);
    }

    /** A room another user made with the app's user as member shows in the chat tab, and opening it shows its messages. */
    @Test
    public void roomListShowsRoomAndItsMessages() throws Exception {
        ListView messages = openRoomOfBob(1);
        ChatServers.await(() -> messages.getAdapter().getCount() == 1 && "m1".equals(message(messages, 0)), 15);
    }

    /** Older group messages than one page of the archive page in. */
    @Test
    public void olderMessagesPageIn() throws Exception {
        ListView messages = openRoomOfBob(130);
        ChatServers.await(() -> messages.getAdapter().getCount() == 130 && "m1".equals(message(messages, 0)), 30);
    }

    /** A group chat made in the chat tab with two members; sending, renaming, changing members and leaving reach their clients. */
    @Test
    public void createSendRenameMembersLeaveReachPeers() throws Exception {
        servers = new ChatServers().login("101", "alice101");
        List<Stanza> bob = peer("102", "xmpp-bob-102"), carol = peer("103", "xmpp-carol-103"), dave = peer("104", "xmpp-dave-104");
        servers.host.front().findViewById(R.id.chat).performClick();
        servers.host.settle(Duration.ofSeconds(1));
        MessagingFragment.instance.getView().findViewById(R.id.btnCreateGroupChat).performClick();
        servers.host.settle(Duration.ofSeconds(1));
        subject("Team");
        pick("Bob");
        pick("Carol");
        tap(R.id.btnDone);
        ChatServers.await(() -> joined(bob) != null && joined(carol) != null, 15);
        String room = joined(bob);
        ListView list = MessagingFragment.instance.getView().findViewById(R.id.list);
        ChatServers.await(() -> list.getAdapter() != null && row(list, room) >= 0, 15);
        list.performItemClick(null, row(list, room), 0);
        servers.host.settle(Duration.ofSeconds(1));
        ((EditText) servers.host.front().findViewById(R.id.send_edit_text)).setText("hi team");
        tap(R.id.send_button);
        ChatServers.await(() -> has(bob, m -> m instanceof Message && "hi team".equals(((Message) m).getBody()))
                && has(carol, m -> m instanceof Message && "hi team".equals(((Message) m).getBody())), 15);
        tap(R.id.more_image_button);
        tap(R.id.txtGroupChatSubject);
        subject("Team 2");
        RecyclerView members = servers.host.front().findViewById(R.id.rvMemberList);
        ChatServers.await(() -> member(members, "Carol Clark") != null, 15);
        member(members, "Carol Clark").findViewById(R.id.flIconRemoveMemberContainer).performClick();
        pick("Dave");
        tap(R.id.btnDone);
        ChatServers.await(() -> has(bob, m -> m instanceof Message && "Team 2".equals(((Message) m).getSubject())) && room.equals(joined(dave))
                && has(carol, m -> m instanceof Presence && MUCUser.from(m) != null && MUCUser.from(m).getStatus().contains(MUCUser.Status.create(321))), 15);
        servers.host.front().finish();
        servers.host.settle(Duration.ofSeconds(1));
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, room), row(list, room), 0);
        MessagingFragment.instance.getView().findViewById(R.id.remove_chat).performClick();
        ChatServers.await(() -> has(bob, m -> m instanceof Message && MUCUser.from(m) != null && MUCUser.from(m).getItem() != null
                && "101@localhost".equals(MUCUser.from(m).getItem().getJid()) && MUCUser.from(m).getItem().getAffiliation() == MUCAffiliation.none), 15);
    }

    /** A room another member makes with the user while the chat tab is open shows under its subject; a rename by that member and one in the app show in the header and the list;
     *  the open room, not sent to, shows the member's messages live, also after the app's rename, and the app leaves it when it closes. */
    @Test
    public void invitedRoomAndRenamesShowInListAndHeader() throws Exception {
        servers = new ChatServers().login("101", "alice101");
        XMPPTCPConnection bob = servers.peer("102", "xmpp-bob-102");
        peers.add(bob);
        servers.host.front().findViewById(R.id.chat).performClick();
        servers.host.settle(Duration.ofSeconds(1));
        MultiUserChat muc = roomOfBob(bob, "harbor@conference.localhost", "Harbor crew");
        muc.grantAdmin("101@localhost");
        muc.invite("101@localhost", null);
        ListView list = MessagingFragment.instance.getView().findViewById(R.id.list);
        ChatServers.await(() -> "Harbor crew".equals(shown(list, "harbor@conference.localhost")) && muc.getOccupantsCount() == 1, 15);
        list.performItemClick(null, row(list, "harbor@conference.localhost"), 0);
        servers.host.settle(Duration.ofSeconds(1));
        TextView header = servers.host.front().findViewById(R.id.collocutor_name_text_view);
        ListView messages = servers.host.front().findViewById(R.id.messages_list);
        ChatServers.await(() -> muc.getOccupantsCount() == 2, 15); // the open room is joined
        muc.sendMessage("ahoy");
        ChatServers.await(() -> messages.getAdapter().getCount() == 1 && "ahoy".equals(message(messages, 0)), 15);
        muc.changeSubject("Dock team West");
        ChatServers.await(() -> "Dock team West".equals(header.getText().toString()), 15);
        tap(R.id.more_image_button);
        tap(R.id.txtGroupChatSubject);
        subject("Dock team East");
        RecyclerView members = servers.host.front().findViewById(R.id.rvMemberList);
        ChatServers.await(() -> member(members, "Alice Anders") != null, 15); // Done before the list is in drops whom it lacks
        muc.sendMessage("tide at six"); // stored while the edit screen is on top, shown when the room is back
        ChatServers.awaitStored("tide at six", 15);
        tap(R.id.btnDone);
        ChatServers.await(() -> "Dock team East".equals(header.getText().toString()), 15);
        ChatServers.await(() -> messages.getAdapter().getCount() == 2 && "tide at six".equals(message(messages, 1)), 15);
        muc.sendMessage("fog rolling in");
        ChatServers.await(() -> messages.getAdapter().getCount() == 3 && "fog rolling in".equals(message(messages, 2)), 15);
        servers.host.front().finish();
        servers.host.settle(Duration.ofSeconds(1));
        ChatServers.await(() -> "Dock team East".equals(shown(list, "harbor@conference.localhost")) && muc.getOccupantsCount() == 1, 15);
    }

    /** A member's client: it joins the rooms it is invited to and keeps what it receives. */
    private List<Stanza> peer(String ext, String password) throws Exception {
        XMPPTCPConnection c = servers.peer(ext, password);
        peers.add(c);
        List<Stanza> got = new CopyOnWriteArrayList<>();
        c.addAsyncStanzaListener(got::add, p -> true);
        MultiUserChatManager.getInstanceFor(c).addInvitationListener((conn, muc, inviter, reason, pw, message) -> {
            try {
                muc.join(ext);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return got;
    }

    /** The room a member's client was invited to and joined. */
    private static String joined(List<Stanza> got) {
        for (Stanza s : got) {
            if (s instanceof Presence && MUCUser.from(s) != null && MUCUser.from(s).getStatus().contains(MUCUser.Status.create(110))) return XmppStringUtils.parseBareJid(s.getFrom());
        }
        return null;
    }

    private static boolean has(List<Stanza> got, java.util.function.Predicate<Stanza> p) {
        return got.stream().anyMatch(p);
    }

    private static View member(RecyclerView members, String name) {
        for (int i = 0; i < members.getChildCount(); i++) {
            if (name.equals(((TextView) members.getChildAt(i).findViewById(R.id.txtColleagueName)).getText().toString())) return members.getChildAt(i);
        }
        return null;
    }

    /** Enters a group name in the name dialog. */
    private void subject(String name) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etValue)).setText(name);
        dialog.findViewById(R.id.tvDone).performClick();
        servers.host.settle(Duration.ofSeconds(1));
    }

    /** Searches a colleague in the group chat screen and picks the row found. */
    private void pick(String name) {
        ((EditText) servers.host.front().findViewById(R.id.etSearchColleague)).setText(name);
        RecyclerView found = servers.host.front().findViewById(R.id.rvSearchResult);
        ChatServers.await(() -> found.getChildCount() == 1
                && ((TextView) found.getChildAt(0).findViewById(R.id.txtColleagueName)).getText().toString().startsWith(name), 15);
        found.getChildAt(0).performClick();
        servers.host.settle(Duration.ofSeconds(1));
    }

    private void tap(int id) {
        servers.host.front().findViewById(id).performClick();
        servers.host.settle(Duration.ofSeconds(1));
    }

    /** Bob makes a room with the app's user as member and posts {@code count} messages; the user opens it from the chat tab. */
    private ListView openRoomOfBob(int count) throws Exception {
        servers = new ChatServers().login("101", "alice101");
        XMPPTCPConnection bob = servers.peer("102", "xmpp-bob-102");
        try {
            MultiUserChat muc = roomOfBob(bob, "bobroom@conference.localhost", "Bob's team");
            muc.grantMembership("101@localhost");
            for (int i = 1; i <= count; i++) muc.sendMessage("m" + i);
            while (!("m" + count).equals(muc.nextMessage(5000).getBody())) ; // the room has them all
        } finally {
            bob.disconnect();
        }
        servers.host.front().findViewById(R.id.chat).performClick();
        servers.host.settle(Duration.ofSeconds(1));
        ListView list = MessagingFragment.instance.getView().findViewById(R.id.list);
        ChatServers.await(() -> list.getAdapter() != null && row(list, "bobroom@conference.localhost") >= 0, 20);
        list.performItemClick(null, row(list, "bobroom@conference.localhost"), 0);
        servers.host.settle(Duration.ofSeconds(1));
        ListView messages = servers.host.front().findViewById(R.id.messages_list);
        assertEquals("Bob's team", ((TextView) servers.host.front().findViewById(R.id.collocutor_name_text_view)).getText().toString());
        return messages;
    }

    private static String message(ListView messages, int i) {
        return ((com.belribex.cti.data.Message) messages.getAdapter().getItem(i)).getBody();
    }

    /** Bob's client makes a room under that subject. */
    private static MultiUserChat roomOfBob(XMPPTCPConnection bob, String jid, String subject) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(jid);
        muc.create("Bob");
        muc.sendConfigurationForm(new Form(DataForm.Type.submit));
        muc.changeSubject(subject);
        return muc;
    }

    /** The name that a room's row in the chat list shows. */
    private static String shown(ListView list, String jid) {
        View view = list.getAdapter() == null ? null : rowView(list, jid);
        return view == null ? null : ((TextView) view.findViewById(R.id.name)).getText().toString();
    }

    /** A room's row on screen, null when it has none. */
    private static View rowView(ListView list, String jid) {
        int row = row(list, jid);
        return row < 0 ? null : list.getChildAt(row - list.getFirstVisiblePosition());
    }

    private static int row(ListView list, String jid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = ((SectionListItem) list.getAdapter().getItem(i)).item;
            if (item instanceof IChat && jid.equals(((IChat) item).getJid())) return i;
        }
        return -1;
    }
}

package com.belribex.cti.chat;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belribex.R;
import com.belribex.cti.ChatActivity;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessageListener;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.chat.IChat;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 9: chats between user 101 (the app) and user 102 (a Smack client) over prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private ChatServers servers;
    private XMPPTCPConnection bob;

    @Before
    public void setUp() throws Exception {
        servers = new ChatServers().login("101", "alice101");
        bob = servers.peer("102", "xmpp-bob-102");
    }

    @After
    public void tearDown() {
        if (bob != null) bob.disconnect();
        ChatServers.close(servers);
    }

    @Test
    public void chatScreenSendsAndReceives() throws Exception {
        List<org.jivesoftware.smack.packet.Message> got = new CopyOnWriteArrayList<>();
        ChatManager.getInstanceFor(bob).addChatListener((chat, local) -> chat.addMessageListener((c, m) -> got.add(m)));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_EXTENSION, "102")).setup().get();
        ListView list = chat.findViewById(R.id.messages_list);
        ChatServers.await(() -> list.getAdapter() != null && chat.findViewById(R.id.send_button).isEnabled(), 15);
        ((EditText) chat.findViewById(R.id.send_edit_text)).setText("hello bob");
        chat.findViewById(R.id.send_button).performClick();
        ChatServers.await(() -> got.stream().anyMatch(m -> "hello bob".equals(m.getBody())), 10);
        ChatManager.getInstanceFor(bob).createChat("101@localhost").sendMessage("hi alice");
        ChatServers.await(() -> list.getAdapter().getCount() == 2
                && "hi alice".equals(((Message) list.getAdapter().getItem(1)).getBody()), 10);
    }

    /** The peer's delivery receipt and displayed marker for a sent message reach the app's listeners. */
    @Test
    public void deliveryAndReadMarkers() throws Exception {
        List<String> delivered = new CopyOnWriteArrayList<>(), read = new CopyOnWriteArrayList<>();
        MessagesDataSource.getInstance().addListener(new MessageListener() {
            public boolean onMessageReceived(IChat chat, Message message) { return false; }
            public void onHistoryReceived(IChat chat, List<Message> messages) { }
            public void onHistoryReceivedError() { }
            public void onMessageDelivered(String id) { delivered.add(id); }
            public void onMessageRead(String id) { read.add(id); }
            public void onHistoryComplete(String jid, boolean isNewMessage) { }
            public void onNoMoreHistory(String jid) { }
        }, 0);
        List<org.jivesoftware.smack.packet.Message> got = new CopyOnWriteArrayList<>();
        bob.addAsyncStanzaListener(p -> got.add((org.jivesoftware.smack.packet.Message) p), MessageTypeFilter.CHAT);
        Colleague colleague = ColleaguesDataSource.getInstance(RuntimeEnvironment.getApplication()).getColleague("102", true);
        Message sent = MessagesDataSource.getInstance().send(colleague, "ping");
        ChatServers.await(() -> got.stream().anyMatch(m -> "ping".equals(m.getBody())), 10);
        org.jivesoftware.smack.packet.Message in = got.stream().filter(m -> "ping".equals(m.getBody())).findFirst().get();
        org.jivesoftware.smack.packet.Message receipt = new org.jivesoftware.smack.packet.Message(in.getFrom());
        receipt.addExtension(new DeliveryReceipt(in.getStanzaId()));
        bob.sendStanza(receipt);
        org.jivesoftware.smack.packet.Message displayed = new org.jivesoftware.smack.packet.Message(in.getFrom(), org.jivesoftware.smack.packet.Message.Type.chat);
        displayed.addExtension(new ChatMarkersElements.DisplayedExtension(in.getStanzaId()));
        bob.sendStanza(displayed);
        ChatServers.await(() -> delivered.contains(sent.getId()) && read.contains(sent.getId()), 10);
    }

    /** A message the user sent from another device is only in the server's archive: the chat screen shows it as history. */
    @Test
    public void chatScreenShowsArchivedHistory() throws Exception {
        List<org.jivesoftware.smack.packet.Message> got = new CopyOnWriteArrayList<>();
        bob.addAsyncStanzaListener(p -> got.add((org.jivesoftware.smack.packet.Message) p), MessageTypeFilter.CHAT);
        XMPPTCPConnection desk = servers.peer("101", "xmpp-alice-101");
        try {
            ChatManager.getInstanceFor(desk).createChat("102@localhost").sendMessage("from my desk");
            ChatServers.await(() -> got.stream().anyMatch(m -> "from my desk".equals(m.getBody())), 10);
        } finally {
            desk.disconnect();
        }
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_EXTENSION, "102")).setup().get();
        ChatServers.await(() -> {
            ListView list = chat.findViewById(R.id.messages_list);
            if (list.getAdapter() == null) return false;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Message m = (Message) list.getAdapter().getItem(i);
                if ("from my desk".equals(m.getBody()) && m.getDir() == Message.Direction.OUTGOING) return true;
            }
            return false;
        }, 15);
    }
}

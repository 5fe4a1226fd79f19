/*
 * Drives the chat features end to end against real servers. Before each test, ChatServers starts
 * prosody and the PBX replacement and logs user 101 into the app, and user 102 joins as a plain
 * Smack client named bob. Tests act on the app's views, or on Compose semantics, and send stanzas
 * from bob or extra clients. They then poll with ChatServers.await, which idles the main looper
 * until a condition holds or fails after a timeout. Covered are text and file messages, ordering
 * across background and return, receipts and read markers, archived history, visitor transfer and
 * close, roster listing on an older PBX, and SMS started from the dialer.
 */
package com.belribex.cti.chat;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belribex.R;
import com.belribex.cti.ChatActivity;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessageListener;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.chat.IChat;
import com.belribex.cti.service.xmpp.kite.TransferIQ;
import com.belribex.cti.util.SectionListItem;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.nick.packet.Nick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Chats between user 101 (the app) and user 102 (a Smack client) over prosody; web-visitor and SMS chats. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Created anew before each test and closed after it through the static ChatServers.close,
     * which also clears the signalling hook, the chat start, the Linphone service and Koin.
     */
    private ChatServers servers;
    /**
     * User 102, logged in with his XMPP password; the app's user chats with him as extension 102.
     */
    private XMPPTCPConnection bob;

    @Before
    public void setUp() throws Exception {
        // Blocks until the app's chat connection is authenticated; if this fails, login has
        // already stopped both servers before rethrowing.
        servers = new ChatServers().login("101", "alice101");
        bob = servers.peer("102", "xmpp-bob-102");
    }

    @After
    public void tearDown() {
        // bob is still null when setUp failed before connecting him, so the check avoids a second
        // exception in teardown.
        if (bob != null) bob.disconnect();
        // The static close also runs with null servers, so statics left by a half-finished setUp
        // are still cleared.
        ChatServers.close(servers);
    }

    @Test
    public void chatScreenSendsAndReceives() throws Exception {
        // Filled from Smack's listener threads while the test thread polls, hence a copy-on-write
        // list.
        List<org.jivesoftware.smack.packet.Message> got = new CopyOnWriteArrayList<>();
        // Each chat that reaches bob, whichever side opened it, gets a listener that collects its
        // messages.
        ChatManager.getInstanceFor(bob).addChatListener((chat, local) -> chat.addMessageListener((c, m) -> got.add(m)));
        // Built directly with the extension extra, not through openChat, so readiness is awaited
        // by hand below.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_EXTENSION, "102")).setup().get();
        ListView list = chat.findViewById(R.id.messages_list);
        // The adapter must exist before its count is read later, and the enabled send button shows
        // the screen can send.
        ChatServers.await(() -> list.getAdapter() != null && chat.findViewById(R.id.send_button).isEnabled(), 15);
        ((EditText) chat.findViewById(R.id.send_edit_text)).setText("hello bob");
        chat.findViewById(R.id.send_button).performClick();
        ChatServers.await(() -> got.stream().anyMatch(m -> "hello bob".equals(m.getBody())), 10);
        // bob opens his own chat to the app's bare address; his reply must land after the message
        // just sent.
        ChatManager.getInstanceFor(bob).createChat("101@localhost").sendMessage("hi alice");
        // Exactly two items: the sent message at 0 and the reply at 1.
        ChatServers.await(() -> list.getAdapter().getCount() == 2
                && "hi alice".equals(((Message) list.getAdapter().getItem(1)).getBody()), 10);
    }

    /**
     * What the colleague sends while the open chat is in the background shows, once and in order, when the same
     * screen comes back. A burst sent back to back, with the chat in front and behind Home, is stored and shown in
     * the order sent.
     */
    @Test
    public void messagesFromTheBackgroundShowOnReturn() throws Exception {
        ChatActivity chat = servers.openChat("102");
        ListView list = chat.findViewById(R.id.messages_list);
        org.jivesoftware.smack.chat.Chat toAlice = ChatManager.getInstanceFor(bob).createChat("101@localhost");
        List<String> sent = new ArrayList<>();
        // sent records every text in the order bob sends it; both lists shown must match it
        // exactly at the end.
        for (int i = 1; i <= 40; i++) sent.add("In front " + i + " of 40");
        for (String text : sent) toAlice.sendMessage(text);
        ChatServers.await(() -> list.getAdapter().getCount() == 40, 10);
        // From here on, the chat screen is behind the Home screen.
        servers.host.pressHome();
        // Two single messages, each stored before the next is sent, followed below by a
        // back-to-back burst.
        for (String text : new String[]{"Away one: quay 3 at 14:00", "Away two: bring the manifest"}) {
            toAlice.sendMessage(text);
            sent.add(text);
            ChatServers.awaitStored(text, 10);
            servers.host.settle(Duration.ofMillis(500)); // the app's clock moves on: the next message is a moment later
        }
        for (int i = 1; i <= 40; i++) sent.add("Away burst " + i + " of 40");
        // Indices 42 to 81 are the burst just added: 40 in-front messages plus 2 single ones make
        // 42.
        for (String text : sent.subList(42, 82)) toAlice.sendMessage(text);
        // Only the burst's last text is awaited in the store; the order is checked after the
        // screen returns.
        ChatServers.awaitStored("Away burst 40 of 40", 10);
        // fromRecents must bring back the same activity instance, so list still belongs to the
        // screen created before Home.
        assertEquals(chat, servers.host.fromRecents());
        // 82 = 40 + 2 + 40; an exact count also fails if a message is shown twice on return.
        ChatServers.await(() -> list.getAdapter().getCount() == 82, 10);
        // One more second after the count is reached, so a late update would still show in the
        // comparison.
        servers.host.settle(Duration.ofSeconds(1));
        assertEquals(sent, bodies(list));
        // Opening the chat again from the screen in front must show the same 82 messages in the
        // same order.
        ListView reopened = servers.openChat("102").findViewById(R.id.messages_list);
        ChatServers.await(() -> reopened.getAdapter().getCount() == 82, 10);
        assertEquals(sent, bodies(reopened));
    }

    /**
     * Reads each adapter item as a Message and returns the bodies in list order.
     */
    private static List<String> bodies(ListView list) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) result.add(((Message) list.getAdapter().getItem(i)).getBody());
        return result;
    }

    /** A document picked in the file chooser reaches bob as a link to its bytes; a file that bob sends shows and downloads. */
    @Test
    public void chatScreenSendsAndReceivesFiles() throws Exception {
        // Collects only chat-type stanzas reaching bob, filled from Smack's threads.
        List<org.jivesoftware.smack.packet.Message> got = new CopyOnWriteArrayList<>();
        bob.addAsyncStanzaListener(p -> got.add((org.jivesoftware.smack.packet.Message) p), MessageTypeFilter.CHAT);
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The document sits in the app's files directory so that the file_provider authority below
        // can give it a content URI.
        java.io.File doc = new java.io.File(app.getFilesDir(), "report.pdf");
        java.nio.file.Files.writeString(doc.toPath(), "quarterly figures");
        ChatActivity chat = servers.openChat("102");
        // The attach button starts an intent, which Robolectric records instead of opening a
        // chooser.
        chat.findViewById(R.id.add_file_but).performClick();
        Intent chooser = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction()); // the system's file chooser: the user picks the document
        // Delivers the chooser's result to the chat screen as if the user had picked the document.
        org.robolectric.Shadows.shadowOf(chat).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().setData(androidx.core.content.FileProvider.getUriForFile(app, "com.belribex.file_provider", doc)));
        // The app uploads the bytes and then sends bob a message whose body names report.pdf and
        // carries an href link.
        ChatServers.await(() -> got.stream().anyMatch(m -> m.getBody() != null && m.getBody().contains("report.pdf")), 60);
        String link = got.stream().filter(m -> m.getBody() != null && m.getBody().contains("report.pdf")).findFirst().get().getBody();
        // The first href attribute in the body is taken as the link to the uploaded bytes.
        java.util.regex.Matcher href = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(link);
        assertTrue(link, href.find());
        // bob fetches the link with his own file-service session; the bytes must equal what was
        // written to the file.
        assertEquals("quarterly figures", new String(servers.bobsFileRequest(href.group(1), null, null)));

        // Registers a file with the file service; size=6 matches the length of "agenda", the bytes
        // uploaded next. The JSON answer holds the upload address under result.url.
        String created = new String(servers.bobsFileRequest("https://files.service.example/api/v2/File/",
                "name=minutes.txt&size=6&type=text/plain".getBytes(), "application/x-www-form-urlencoded"));
        String url = com.google.gson.JsonParser.parseString(created).getAsJsonObject().getAsJsonObject("result").get("url").getAsString();
        // Uploads the raw bytes to that address.
        servers.bobsFileRequest(url, "agenda".getBytes(), "application/octet-stream");
        // A local Message serves only to build the file link through toFileLink, so bob sends it
        // in the app's own format.
        Message file = new Message("f1", Message.Direction.INCOMING, new java.util.Date(), "", false);
        file.setFile(true);
        file.setFileNname("minutes.txt");
        file.setUrl(url);
        file.setSize("6");
        file.setFileType("text/plain");
        ChatManager.getInstanceFor(bob).createChat("101@localhost").sendMessage(file.toFileLink(false));
        ListView list = chat.findViewById(R.id.messages_list);
        // Item 1 follows the report.pdf message at 0 and must be taken as a file, not plain text.
        ChatServers.await(() -> list.getAdapter().getCount() == 2 && ((Message) list.getAdapter().getItem(1)).isFile(), 15);
        Message shown = (Message) list.getAdapter().getItem(1);
        assertEquals("minutes.txt", shown.getFileNname());
        // Tapping the received file at position 1 starts the download that the next wait checks.
        list.performItemClick(null, 1, 0);
        // Done once a saved file exists and is 6 bytes long, the size of "agenda".
        ChatServers.await(() -> shown.getFileSavePath() != null && new java.io.File(shown.getFileSavePath()).length() == 6, 30);
        assertEquals("agenda", java.nio.file.Files.readString(java.nio.file.Path.of(shown.getFileSavePath())));
    }

    /** The peer's delivery receipt and displayed marker for a sent message reach the app's listeners. */
    @Test
    public void deliveryAndReadMarkers() throws Exception {
        // Written from the app's threads and read inside await, hence copy-on-write lists.
        List<String> delivered = new CopyOnWriteArrayList<>(), read = new CopyOnWriteArrayList<>();
        // Records only the ids reported as delivered and read; the other callbacks do nothing.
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
        // send returns the app's Message; its id must come back through both callbacks.
        Message sent = MessagesDataSource.getInstance().send(colleague, "ping");
        ChatServers.await(() -> got.stream().anyMatch(m -> "ping".equals(m.getBody())), 10);
        org.jivesoftware.smack.packet.Message in = got.stream().filter(m -> "ping".equals(m.getBody())).findFirst().get();
        // The receipt goes back to the full address the ping came from and names the ping's stanza
        // id.
        org.jivesoftware.smack.packet.Message receipt = new org.jivesoftware.smack.packet.Message(in.getFrom());
        receipt.addExtension(new DeliveryReceipt(in.getStanzaId()));
        bob.sendStanza(receipt);
        // The displayed marker is a chat-type message naming the same stanza id.
        org.jivesoftware.smack.packet.Message displayed = new org.jivesoftware.smack.packet.Message(in.getFrom(), org.jivesoftware.smack.packet.Message.Type.chat);
        displayed.addExtension(new ChatMarkersElements.DisplayedExtension(in.getStanzaId()));
        bob.sendStanza(displayed);
        // Passes only when both the delivered and the read callback have reported the sent
        // message's id.
        ChatServers.await(() -> delivered.contains(sent.getId()) && read.contains(sent.getId()), 10);
    }

    /** A message the user sent from another device is only in the server's archive: the chat screen shows it as history. */
    @Test
    public void chatScreenShowsArchivedHistory() throws Exception {
        List<org.jivesoftware.smack.packet.Message> got = new CopyOnWriteArrayList<>();
        bob.addAsyncStanzaListener(p -> got.add((org.jivesoftware.smack.packet.Message) p), MessageTypeFilter.CHAT);
        // A second session of 101 with resource "peer" plays the user's other device.
        XMPPTCPConnection desk = servers.peer("101", "xmpp-alice-101");
        try {
            ChatManager.getInstanceFor(desk).createChat("102@localhost").sendMessage("from my desk");
            // Waiting until bob has the message shows the server handled it before the desk
            // session closes.
            ChatServers.await(() -> got.stream().anyMatch(m -> "from my desk".equals(m.getBody())), 10);
        } finally {
            // Disconnecting in finally keeps the extra session from staying open when the send or
            // the wait fails.
            desk.disconnect();
        }
        // The chat screen is created only after the message was sent, so the message has to come
        // from history.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_EXTENSION, "102")).setup().get();
        ChatServers.await(() -> {
            ListView list = chat.findViewById(R.id.messages_list);
            if (list.getAdapter() == null) return false;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Message m = (Message) list.getAdapter().getItem(i);
                // It must show as OUTGOING because 101 sent it, although this app never sent it.
                if ("from my desk".equals(m.getBody()) && m.getDir() == Message.Direction.OUTGOING) return true;
            }
            return false;
        }, 15);
    }

    /** A web visitor's chat transferred to the user: the app's reply reaches the visitor, closing the kite chat ends its session. */
    @Test
    public void kiteChatReplyAndClose() throws Exception {
        // The visitor logs in to the same prosody under the service name chat.example and sends no
        // initial presence.
        XMPPTCPConnection visitor = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("chat.example")
                .setHost("localhost").setPort(servers.xmppPort).setSocketFactory(javax.net.ssl.SSLSocketFactory.getDefault())
                .setUsernameAndPassword("web777", "kite").setResource("web").setSendPresence(false).build());
        visitor.connect().login();
        List<org.jivesoftware.smack.packet.Message> got = new CopyOnWriteArrayList<>();
        visitor.addAsyncStanzaListener(p -> got.add((org.jivesoftware.smack.packet.Message) p), MessageTypeFilter.CHAT);
        // The nick travels on an available presence sent by hand, since automatic presence is off.
        Presence nick = new Presence(Presence.Type.available);
        nick.addExtension(new Nick("Vic Visitor"));
        visitor.sendStanza(nick);
        // The ping's round trip ends only after the server has handled the presence sent before it
        // on the same stream.
        org.jivesoftware.smackx.ping.PingManager.getInstanceFor(visitor).pingMyServer(); // the server has the nick
        // bob transfers the visitor's chat to extension 101 and blocks until the IQ result arrives
        // or an error is thrown.
        bob.createPacketCollectorAndSend(new TransferIQ("web777@chat.example", "101")).nextResultOrThrow();
        ChatManager.getInstanceFor(visitor).createChat("102@localhost").sendMessage("I need help");
        // Opens the chat tab of the screen in front.
        servers.host.front().findViewById(R.id.chat).performClick();
        servers.host.settle(java.time.Duration.ofSeconds(1));
        ListView list = MessagingFragment.instance.getView().findViewById(R.id.list);
        // Item 0 of the sectioned list must be the visitor, shown under the nick and not under
        // web777.
        ChatServers.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && "Vic Visitor".equals(((Colleague) ((SectionListItem) list.getAdapter().getItem(0)).item).getName()), 15);
        // Tapping the visitor opens the chat screen, which becomes the front activity after
        // settling.
        list.performItemClick(null, 0, 0);
        servers.host.settle(java.time.Duration.ofSeconds(1));
        ChatActivity chat = (ChatActivity) servers.host.front();
        ((EditText) chat.findViewById(R.id.send_edit_text)).setText("how can I help?");
        chat.findViewById(R.id.send_button).performClick();
        ChatServers.await(() -> got.stream().anyMatch(m -> "how can I help?".equals(m.getBody())), 10);
        // Closing the chat from the menu must end the visitor's session, checked by its connection
        // dropping.
        chat.findViewById(R.id.menu_item_close_kite_chat).performClick();
        ChatServers.await(() -> !visitor.isConnected(), 10);
    }

    /** On a PBX below version 5 the chat tab lists the roster's colleagues, also one added elsewhere without a display name. */
    @Test
    public void chatTabListsRosterWithUnnamedColleague() throws Exception {
        XMPPTCPConnection desk = servers.peer("101", "xmpp-alice-101");
        try {
            // Roster entry with a null name and no groups, added from another session of 101.
            org.jivesoftware.smack.roster.Roster.getInstanceFor(desk).createEntry("104@localhost", null, null); // added on her desk client, no display name
        } finally {
            desk.disconnect();
        }
        // The PBX replacement now reports a version whose major number, 4, is below 5.
        servers.pbx.version("4.98.40000.1");
        // The app is stopped and logged in again on the same servers so that it starts against the
        // older version.
        servers.host.stop();
        // login first ends any chat start and Linphone service left running before launching
        // again.
        servers.login("101", "alice101");
        servers.host.front().findViewById(R.id.chat).performClick();
        servers.host.settle(Duration.ofSeconds(1));
        ListView list = MessagingFragment.instance.getView().findViewById(R.id.list);
        // The exact count of 3 includes the 104 entry that has no display name.
        ChatServers.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 15);
    }

    /** An SMS conversation started from a phonebook contact found in the dialer: the SMS reaches the bot, the reply shows. */
    @Test
    public void smsConversationFromDialer() throws Exception {
        android.view.View dialer = org.linphone.DialerFragment.instance().getView();
        ((EditText) dialer.findViewById(R.id.Adress)).setText("Erin");
        // Typing a name into the address field makes the dialer list matching phonebook contacts
        // here.
        ListView found = dialer.findViewById(R.id.fastContactList);
        // Waits for exactly one match that is laid out with a height, so the row can take a click.
        ChatServers.await(() -> found.getChildCount() == 1 && found.getChildAt(0).getHeight() > 0, 15);
        found.getChildAt(0).performClick();
        servers.host.settle(java.time.Duration.ofSeconds(1));
        // The label carries the number that the SMS must then be sent to.
        tapSheetButton("Two-way SMS: +15550144000");
        // Each poll advances the app by 300 ms and checks whether settle's result is a
        // ChatActivity.
        ChatServers.await(() -> servers.host.settle(java.time.Duration.ofMillis(300)) instanceof ChatActivity, 15);
        ChatActivity chat = (ChatActivity) servers.host.front();
        ((EditText) chat.findViewById(R.id.send_edit_text)).setText("hello Erin");
        chat.findViewById(R.id.send_button).performClick();
        // Polls the bot's record: its XML must hold an sms element to +15550144000 with the sent
        // text, with either quote style matched.
        ChatServers.await(() -> smsBot(IQ.Type.get, "").matches(".*<sms [^>]*to=.\\+15550144000.[^>]*>hello Erin</sms>.*"), 15);
        // A set IQ hands the bot an sms element from the far phone; the app must show its text as
        // the reply.
        smsBot(IQ.Type.set, "<sms from='+15550144000' to='+15550200101'>hi there</sms>");
        ListView messages = chat.findViewById(R.id.messages_list);
        // The reply is item 1, after the sent message.
        ChatServers.await(() -> messages.getAdapter().getCount() == 2 && "hi there".equals(((Message) messages.getAdapter().getItem(1)).getBody()), 15);
    }

    /** The SMS bot's hook for the far phone (urn:belribex:sms:test), asked by bob's client: its answer's XML. */
    private String smsBot(IQ.Type type, String content) {
        // An anonymous IQ whose query element holds the given raw XML.
        IQ iq = new IQ("query", "urn:belribex:sms:test") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                // The content is appended right after the opening tag is closed, so callers pass
                // ready-made XML or an empty string.
                xml.rightAngleBracket().append(content);
                return xml;
            }
        };
        iq.setType(type);
        // The bot's address that both get and set queries go to.
        iq.setTo("sms.localhost");
        try {
            IQ answer = bob.createPacketCollectorAndSend(iq).nextResultOrThrow();
            // An answer Smack has no parser for comes back as UnparsedIQ, and its raw content is
            // returned; any other answer gives an empty string.
            return answer instanceof UnparsedIQ ? ((UnparsedIQ) answer).getContent().toString() : "";
        } catch (Exception e) {
            // Wraps checked errors so smsBot can run inside await's BooleanSupplier.
            throw new IllegalStateException(e);
        }
    }

    /** Taps a button of the action sheet in front: it is Compose, so the button is found and clicked through its semantics. */
    private static void tapSheetButton(String text) {
        // The latest dialog is the sheet in front; its content view holds the Compose root two
        // levels down.
        android.view.ViewGroup content = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The first child's first child is the Compose view; as a RootForTest, it exposes the
        // semantics tree.
        RootForTest root = (RootForTest) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
        SemanticsNode button = button(root.getSemanticsOwner().getRootSemanticsNode(), text);
        // Runs the click action the button registered, as a tap would.
        button.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
    }

    /**
     * Depth-first search for the first node whose first text label equals text exactly and that
     * has a click action; returns null if none matches.
     */
    private static SemanticsNode button(SemanticsNode node, String text) {
        List<AnnotatedString> label = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        // A node with the right label but no click action, such as a bare text inside the button,
        // falls through to its children.
        if (label != null && !label.isEmpty() && label.get(0).getText().equals(text) && node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) return node;
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode b = button(child, text);
            if (b != null) return b;
        }
        return null;
    }
}

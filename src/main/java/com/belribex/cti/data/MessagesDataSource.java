/*
 * Stores, sends and receives chat messages across three threads. Stanza callbacks move to the
 * single worker thread, sends run on the XMPP connection thread when the service has one (else on
 * the worker), and listener callbacks are posted to the main thread. Until init finds an XMPP
 * service, sends only queue and nothing is received. attach registers the chat stanza, delivery,
 * history and group chat listeners on each authenticated connection, and detach takes them off the
 * previous one. The static unreadMessages and deliverQueue are shared by every caller, while
 * recentMessages is filled from the table on first use and then kept current by updateRecent, all
 * keyed as chatKey gives.
 */
package com.belribex.cti.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belribex.PbxHelper;
import com.belribex.cti.App;
import com.belribex.cti.data.chat.GroupChat;
import com.belribex.cti.data.chat.IChat;
import com.belribex.cti.data.chat.RecentChat;
import com.belribex.cti.data.source.groupchat.GroupChatsRemoteDataSource;
import com.belribex.cti.displayed.DisplayedController;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.xmpp.Connection;
import com.belribex.cti.service.xmpp.SimpleConnectionListener;
import com.belribex.cti.service.xmpp.XMPPService;
import com.belribex.cti.service.xmpp.groupchat.GroupChatManager;
import com.belribex.cti.service.xmpp.groupchat.listeners.GroupChatMessagePacketListener;
import com.belribex.cti.service.xmpp.messaging.HistoryExchangeExtension;
import com.belribex.cti.service.xmpp.messaging.HistoryExchangeListener;
import com.belribex.cti.service.xmpp.messaging.HistoryExchangeManager;
import com.belribex.cti.service.xmpp.messaging.MessageDeliveryListener;
import com.belribex.cti.service.xmpp.messaging.MessageDeliveryManager;
import com.belribex.data.models.Jid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.util.XmppStringUtils;
import org.koin.java.KoinJavaComponent;
import org.linphone.LinphonePreferences;

/**
 * The chat message store and sender. One instance: Koin's single, which getInstance() returns.
 *
 * Messages are kept in the messages table of DbHelper; the latest message of each chat and the
 * unread incoming messages of each chat are also kept in memory. Outgoing messages go out over the
 * XMPP connection of the XMPPService that init() is given, and wait in deliverQueue until the
 * server has them. Incoming chat and group chat messages, delivery receipts, displayed markers and
 * history come from that connection's listeners, and are handed to the MessageListeners on the
 * main thread, lowest priority number first.
 */
public class MessagesDataSource implements SimpleConnectionListener, MessageDeliveryListener,
        HistoryExchangeListener, GroupChatMessagePacketListener {

    public static final String TAG = "MessagesDataSource";

    /**
     * The columns below belong to the messages table: type holds the Direction ordinal, time holds
     * epoch milliseconds, received holds 0 or 1, and the room jid column is null for single chat
     * rows.
     */
    private static final String TABLE_NAME = "messages";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_COLLEAGUE = "colleague";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_EXTENSION = "extension";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_RECEIVED = "received";
    private static final String COLUMN_BODY = "body";
    private static final String COLUMN_GROUP_CHAT_ROOM_JID = "group_chat_room_jid";

    /**
     * A group chat displayed marker counts as sent when the room reflects it within this time.
     */
    private static final long DISPLAYED_ECHO_TIMEOUT_SECONDS = 15;

    /**
     * The displayed extension is looked up under this namespace in both chat and group chat
     * stanzas.
     */
    private static final String CHAT_MARKERS_NAMESPACE = "urn:xmpp:chat-markers:0";

    /**
     * Ids of the unread incoming messages, by chat (a colleague's extension, a group chat's jid).
     */
    public static final Map<String, Set<String>> unreadMessages = new ConcurrentHashMap<>();

    /**
     * Outgoing messages, by id, that the server has not yet taken. They are sent again once the
     * connection is back.
     */
    public static final Map<String, QueuedMessage> deliverQueue = new ConcurrentHashMap<>();

    /**
     * Returns the Koin-managed instance. An instance built with the constructor would have its own
     * listeners and recent cache, but would share the static unread and queue maps.
     */
    public static MessagesDataSource getInstance() {
        return KoinJavaComponent.get(MessagesDataSource.class);
    }

    private final Context context;
    /**
     * Every listener callback is posted through this handler, so callbacks run on the main thread
     * in posting order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so incoming chat and group chat messages, receipts and history answers are
     * handled one at a time in arrival order. It also carries sends when the service has no
     * connection thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps each listener to its priority. Access is guarded by locking the map itself, and
     * listenersByPriority sorts the entries afresh for every event.
     */
    private final Map<MessageListener, Integer> listeners = new LinkedHashMap<>();
    /**
     * The latest message of each chat, by chatKey. It holds only what updateRecent added until
     * loadRecentMessages has run, which recentMessagesLoaded records.
     */
    private final Map<String, RecentEntry> recentMessages = new ConcurrentHashMap<>();
    private volatile boolean recentMessagesLoaded = false;
    /**
     * A PublishSubject, so a subscriber sees only the counts emitted after it subscribes.
     */
    private final PublishSubject<Integer> historyResponse = PublishSubject.create();

    /**
     * The connection whose listeners feed this data source; null before the first login.
     */
    public volatile Connection xmppConnection;
    private XMPPService xmppService;
    /**
     * Set by prepareForDisplayedSend and cleared by the next group chat displayed send that sees
     * it.
     */
    private volatile boolean displayedSendPrepared = false;

    /**
     * Runs as a sync listener and only hands the packet to the worker, so the database work is
     * kept off the thread that delivers stanzas. The filter below guarantees the cast to Message.
     */
    private final StanzaListener chatMessageListener = new StanzaListener() {
        @Override
        public void processPacket(final Stanza packet) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    onChatMessage((org.jivesoftware.smack.packet.Message) packet);
                }
            });
        }
    };

    /**
     * Passes only message stanzas of type chat. Group chat messages reach this class through the
     * GroupChatManager listener instead, and other message types are not handled here.
     */
    private final StanzaFilter chatMessageFilter = new StanzaFilter() {
        @Override
        public boolean accept(Stanza stanza) {
            if (!(stanza instanceof org.jivesoftware.smack.packet.Message)) return false;
            return ((org.jivesoftware.smack.packet.Message) stanza).getType() == org.jivesoftware.smack.packet.Message.Type.chat;
        }
    };

    /**
     * Keeps the application context, so the store holds no activity.
     */
    public MessagesDataSource(Context context) {
        this.context = context.getApplicationContext();
    }

    /********************************
     * Start and stop
     ******************************/

    /**
     * Listens to the XMPP service of the observer service: to each connection once it logs in.
     */
    public void init(ObserverService observerService) {
        // Returns without effect when the observer service has no XMPP service yet, so init can be
        // called again later.
        XMPPService service = observerService.getXMPPService();
        if (service == null) {
            return;
        }
        // Moving to a different service first takes this listener off the old one, so connection
        // events come from one service only.
        synchronized (this) {
            if (xmppService != null && xmppService != service) {
                xmppService.removeSimpleConnectionListener(this);
            }
            xmppService = service;
        }
        service.addSimpleConnectionListener(this);
        // Fills the unread counts from the table before any connection exists, so counts are right
        // after a restart.
        updateUnreadMessageCacheIfEmpty();
        Connection connection = service.getConnection();
        // A connection that is already logged in is attached here, rather than waiting for a
        // connection event.
        if (connection != null && connection.isAuthenticated()) {
            attach(connection);
        }
    }

    /**
     * Stops listening to the XMPP service and its connection. The stored messages stay.
     */
    public void destroy(Context context) {
        // The detach and the removal from the service happen under the instance lock that attach
        // also takes, so an attach cannot interleave. The recent cache is cleared and marked
        // unloaded, so the next getRecentMessages reads the table again. The static unread and
        // queue maps are kept.
        synchronized (this) {
            detach();
            if (xmppService != null) {
                xmppService.removeSimpleConnectionListener(this);
                xmppService = null;
            }
        }
        recentMessages.clear();
        recentMessagesLoaded = false;
    }

    /**
     * The same connection again is a no-op, so repeated connect callbacks do not register
     * listeners twice. A new connection first has every listener taken off the old one by detach.
     * A manager the connection lacks is skipped, and that kind of event then goes unheard on it.
     */
    private synchronized void attach(Connection connection) {
        if (connection == null || connection == xmppConnection) {
            return;
        }
        detach();
        xmppConnection = connection;
        connection.addSyncStanzaListener(chatMessageListener, chatMessageFilter);
        MessageDeliveryManager deliveryManager = connection.getMessageDeliveryManager();
        if (deliveryManager != null) {
            deliveryManager.addMessageDeliveryListener(this);
        }
        HistoryExchangeManager historyManager = connection.getHistoryExchangeManager();
        if (historyManager != null) {
            historyManager.addHistoryExchangeListener(this);
        }
        GroupChatManager groupChatManager = connection.getGroupChatManager();
        if (groupChatManager != null) {
            groupChatManager.addXmppGroupChatMessageListener(this);
        }
        Log.i(TAG, "attached to connection " + connection.hashCode());
    }

    /**
     * Removes from the connection the same listeners that attach added, then clears xmppConnection
     * so authenticatedConnection looks up the service's current one.
     */
    private synchronized void detach() {
        Connection connection = xmppConnection;
        if (connection == null) {
            return;
        }
        connection.removeSyncStanzaListener(chatMessageListener);
        if (connection.getMessageDeliveryManager() != null) {
            connection.getMessageDeliveryManager().removeMessageDeliveryListener(this);
        }
        if (connection.getHistoryExchangeManager() != null) {
            connection.getHistoryExchangeManager().removeHistoryExchangeListener(this);
        }
        if (connection.getGroupChatManager() != null) {
            connection.getGroupChatManager().removeXmppGroupChatMessageListener(this);
        }
        xmppConnection = null;
    }

    /**
     * Reads the service field once into a local, so a concurrent destroy cannot null it between
     * the checks.
     */
    private void attachToCurrentConnection() {
        XMPPService service = xmppService;
        if (service != null && service.getConnection() != null && service.getConnection().isAuthenticated()) {
            attach(service.getConnection());
        }
    }

    /**
     * An attached connection that is no longer authenticated leads to an attach to the service's
     * current connection first. The result is null when still none is authenticated, and callers
     * then queue the message or report failure.
     */
    private Connection authenticatedConnection() {
        Connection connection = xmppConnection;
        if (connection == null || !connection.isAuthenticated()) {
            attachToCurrentConnection();
            connection = xmppConnection;
        }
        return connection != null && connection.isAuthenticated() ? connection : null;
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnected() {
        attachToCurrentConnection();
    }

    @Override
    public void onDisconnected(String error) {
    }

    /**
     * Attaches first, so that sendDeliverQueue, which needs an authenticated connection, can find
     * one.
     */
    @Override
    public void onXmppConnected() {
        attachToCurrentConnection();
        sendDeliverQueue();
    }

    @Override
    public void onXmppAuthenticated() {
        attachToCurrentConnection();
    }

    /********************************
     * Listeners
     ******************************/

    /**
     * Adding a listener again only changes its priority.
     */
    public void addListener(MessageListener listener, int priority) {
        synchronized (listeners) {
            listeners.put(listener, priority);
        }
    }

    public void removeListener(MessageListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Copies the entries under the lock and sorts them outside it, so a listener may add or remove
     * listeners during a callback. The sort is stable, and the map keeps first-insertion order, so
     * equal priorities run in the order they were first added. For example, A=5, B=1, C=5 gives B,
     * A, C.
     */
    private List<MessageListener> listenersByPriority() {
        final List<Map.Entry<MessageListener, Integer>> entries;
        synchronized (listeners) {
            entries = new ArrayList<>(listeners.entrySet());
        }
        Collections.sort(entries, (a, b) -> Integer.compare(a.getValue(), b.getValue()));
        List<MessageListener> result = new ArrayList<>(entries.size());
        for (Map.Entry<MessageListener, Integer> entry : entries) {
            result.add(entry.getKey());
        }
        return result;
    }

    private interface ListenerCall {
        void call(MessageListener listener);
    }

    /**
     * The whole loop runs in one main-thread post. A listener that throws has its exception
     * printed, and the next listener still runs.
     */
    private void fire(final ListenerCall call) {
        mainHandler.post(() -> {
            for (MessageListener listener : listenersByPriority()) {
                try {
                    call.call(listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike fire, this stops at the first listener that returns true. A listener that throws does
     * not consume the message.
     */
    private void fireMessageReceived(final IChat chat, final Message message) {
        mainHandler.post(() -> {
            for (MessageListener listener : listenersByPriority()) {
                try {
                    if (listener.onMessageReceived(chat, message)) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The number of history messages each history answer brought, 0 for an error or the end.
     */
    public Observable<Integer> getHistoryResponse() {
        return historyResponse;
    }

    /********************************
     * Sending
     ******************************/

    /**
     * Stores a new text message for chat and sends it. It is returned at once; sending happens on
     * the connection's thread, or once the connection is back.
     */
    public Message send(IChat chat, String text) {
        // A new stanza id serves as the message id, the row key, and the id that receipts, markers
        // and acknowledgements refer to.
        Message message = new Message(StanzaIdUtil.newStanzaId(), Message.Direction.OUTGOING, new Date(), text, false);
        if (chat.isGroupChat()) {
            message.setGroupChatJid(chat.getJid());
        }
        insertOutgoingMessage(chat, message, true);
        return message;
    }

    /**
     * Stores an outgoing message and makes it the chat's latest one. With send false (a file still
     * uploading) it is only stored; sendFile sends it later.
     */
    public void insertOutgoingMessage(IChat chat, Message message, boolean send) {
        // A colleague's row carries its id and extension. Any other single chat uses the part of
        // its jid before the @ as the extension, which is also its chatKey.
        if (chat.isGroupChat()) {
            message.setGroupChatJid(chat.getJid());
        } else if (chat instanceof Colleague) {
            message.setColId(((Colleague) chat).getId());
            message.setExctension(((Colleague) chat).getExtension());
        } else {
            message.setExctension(XmppStringUtils.parseLocalpart(chat.getJid()));
        }
        // Stored before sending, so the row exists even if the send fails, and the room's
        // reflection of a group message is found by messageExists and skipped.
        storeMessage(message);
        updateRecent(chat, message);
        if (send) {
            sendToServer(chat, message, messageBodyToSend(message));
        }
    }

    /**
     * Sends an uploaded file message; the file link names the file fileName.
     */
    public void sendFile(IChat chat, Message message, String fileName) {
        // A null fileName keeps the name already set. The stored body gets the link with the save
        // path, while the body sent leaves it out.
        if (fileName != null) {
            message.setFileNname(fileName);
        }
        message.setFile(true);
        // setFile(true) comes first, so that messageBodyToStore writes the file link rather than
        // the plain body.
        updateMessageBody(message);
        sendToServer(chat, message, message.toFileLink(false));
    }

    /**
     * Sends a message that the server rejected or never took again, under the same id.
     */
    public void sendMessageUndeliveredToServer(Message message) {
        // Reuses the chat of the queued entry when there is one; otherwise chatOf rebuilds the
        // chat from the message's stored fields. The body is always rebuilt from the message.
        QueuedMessage queued = deliverQueue.get(message.getId());
        IChat chat = queued != null ? queued.chat : chatOf(message);
        sendToServer(chat, message, messageBodyToSend(message));
    }

    /**
     * Stores the message's current body; for a file message, the file link with its fields.
     */
    public void updateMessageBody(Message message) {
        // Changes only the body column of an existing row; a message with no row is not stored by
        // this.
        ContentValues values = new ContentValues();
        values.put(COLUMN_BODY, messageBodyToStore(message));
        database().update(TABLE_NAME, values, COLUMN_ID + " = ?", new String[]{message.getId()});
    }

    /**
     * A null body is stored as "".
     */
    private static String messageBodyToStore(Message message) {
        return message.isFile() ? message.toFileLink(true) : (message.getBody() != null ? message.getBody() : "");
    }

    /**
     * A file message sends its link without savepath, and a plain message sends its body as it
     * stands, null included.
     */
    private static String messageBodyToSend(Message message) {
        return message.isFile() ? message.toFileLink(false) : message.getBody();
    }

    /**
     * The message enters deliverQueue before any attempt, so it is sent again on the next connect
     * if it never reaches the server. Queuing the same id again replaces the earlier entry.
     */
    private void sendToServer(IChat chat, Message message, String body) {
        final QueuedMessage queued = new QueuedMessage(chat, message, body);
        deliverQueue.put(message.getId(), queued);
        final Connection connection = authenticatedConnection();
        if (connection == null) {
            Log.i(TAG, "not connected, queued " + message.log());
            return;
        }
        runOnConnectionThread(() -> transmit(connection, queued));
    }

    /**
     * Iterates over a copy, since transmit removes entries while this runs, and each message goes
     * out in its own task.
     */
    private void sendDeliverQueue() {
        final Connection connection = authenticatedConnection();
        if (connection == null) {
            return;
        }
        for (final QueuedMessage queued : new ArrayList<>(deliverQueue.values())) {
            runOnConnectionThread(() -> transmit(connection, queued));
        }
    }

    /**
     * Uses the service's connection thread only when both it and its handler exist; otherwise the
     * single worker keeps the sends in order.
     */
    private void runOnConnectionThread(Runnable runnable) {
        XMPPService service = xmppService;
        if (service != null && service.getConnectionThread() != null && service.getConnectionThread().getHandler() != null) {
            service.executeInXmppConnectionThread(runnable);
        } else {
            worker.execute(runnable);
        }
    }

    /**
     * Returns with the entry still queued whenever the send cannot complete. Success removes the
     * entry either at once or on the server's acknowledgement.
     */
    private void transmit(Connection connection, final QueuedMessage queued) {
        final String id = queued.message.getId();
        try {
            String to = queued.chat.getJid();
            org.jivesoftware.smack.packet.Message packet;
            GroupChatManager groupChatManager = null;
            if (queued.chat.isGroupChat()) {
                groupChatManager = connection.getGroupChatManager();
                // Without a group chat manager the message stays in deliverQueue for a later
                // connection.
                if (groupChatManager == null) {
                    Log.w(TAG, "no group chats on this connection, kept " + queued.message.log());
                    return;
                }
                // A room that has not been joined is joined first. If joinRoom throws, the catch
                // below keeps the message queued.
                if (!groupChatManager.isJoined(to)) {
                    groupChatManager.joinRoom(to, null);
                }
                packet = groupChatManager.createMessagePacket(to);
            } else {
                packet = new org.jivesoftware.smack.packet.Message(to, org.jivesoftware.smack.packet.Message.Type.chat);
            }
            // The packet keeps the message's id, so receipts, markers and server acknowledgements
            // match the stored row.
            packet.setStanzaId(id);
            packet.setBody(queued.body);

            // With stream management, the entry leaves the queue only when the server acknowledges
            // this id. The listener is added before sending so that the acknowledgement cannot
            // arrive first.
            if (connection.isSmEnabled()) {
                connection.addStanzaIdAcknowledgedListener(id, new StanzaListener() {
                    @Override
                    public void processPacket(Stanza packet) {
                        deliverQueue.remove(id);
                    }
                });
            }
            if (groupChatManager != null) {
                groupChatManager.sendMessage(to, packet);
            } else {
                connection.sendStanza(packet);
            }
            // Without stream management, a send that throws nothing is taken as having reached the
            // server.
            if (!connection.isSmEnabled()) {
                deliverQueue.remove(id);
            }
            Log.i(TAG, "sent " + queued.message.log());
        } catch (Exception e) {
            Log.w(TAG, "send failed, kept " + queued.message.log(), e);
        }
    }

    /********************************
     * Receiving
     ******************************/

    private void onChatMessage(org.jivesoftware.smack.packet.Message packet) {
        try {
            // A displayed marker is reported even when the stanza has no body, since the body
            // checks only come after it.
            ExtensionElement displayed = packet.getExtension(ChatMarkersElements.DisplayedExtension.ELEMENT, CHAT_MARKERS_NAMESPACE);
            if (displayed instanceof ChatMarkersElements.DisplayedExtension) {
                final String readId = ((ChatMarkersElements.DisplayedExtension) displayed).getId();
                if (readId != null) {
                    fire(listener -> listener.onMessageRead(readId));
                }
            }

            String body = packet.getBody();
            // Stanzas without text, and those carrying the history exchange extension, end here;
            // history items arrive through onHistoryReceived.
            if (body == null || body.isEmpty() || packet.getExtension(HistoryExchangeExtension.NS) != null) {
                return;
            }
            // A stanza without an id gets a new one so it can still be stored, but no delivery
            // receipt is sent for it below.
            String id = packet.getStanzaId() != null ? packet.getStanzaId() : StanzaIdUtil.newStanzaId();
            String fromJid = XmppStringUtils.parseBareJid(packet.getFrom());

            // The recipient's delivery receipt; sent for every chat message that arrives.
            Connection connection = xmppConnection;
            if (connection != null && connection.getMessageDeliveryManager() != null && packet.getStanzaId() != null) {
                connection.getMessageDeliveryManager().sendDeliveredNotification(packet.getFrom(), id);
            }

            // A message already stored has been receipted above, but it is not stored, counted or
            // reported again.
            if (messageExists(id)) {
                return;
            }
            // colleagueOf may ask the PBX, which is why this runs on the worker thread.
            Colleague colleague = colleagueOf(fromJid);
            Message message = new Message(id, Message.Direction.INCOMING, Message.delayOrNow(packet), body, false);
            message.setColId(colleague.getId());
            message.setExctension(colleague.getExtension());

            storeMessage(message);
            // Counted unread under the colleague's extension, the same key that markChatAsRead
            // later clears.
            addUnread(chatKey(colleague), id);
            updateRecent(colleague, message);
            Log.i(TAG, "received " + message.log());
            fireMessageReceived(colleague, message);
        } catch (Exception e) {
            Log.e(TAG, "onChatMessage", e);
        }
    }

    @Override
    public void onGroupChatMessageReceived(final org.jivesoftware.smack.packet.Message packet) {
        // Moved to the worker, so group chat handling is serialized with chat messages, receipts
        // and history.
        worker.execute(() -> onGroupChatMessage(packet));
    }

    private void onGroupChatMessage(org.jivesoftware.smack.packet.Message packet) {
        try {
            String roomJid = XmppStringUtils.parseBareJid(packet.getFrom());
            // The room's DisplayedController, if there is one, handles both the room's displayed
            // markers and its new incoming messages.
            DisplayedController controller = DisplayedController.Companion.findInstance(roomJid);

            ExtensionElement displayed = packet.getExtension(ChatMarkersElements.DisplayedExtension.ELEMENT, CHAT_MARKERS_NAMESPACE);
            // Markers go to the controller together with the delay stamp or the current time.
            // Without a controller the marker is not passed on.
            if (displayed != null && controller != null) {
                controller.displayed(packet, Message.delayOrNow(packet));
            }
            // The room's subject, sent on join and on every change, is its name.
            String subject = packet.getSubject();
            if (subject != null && !subject.isEmpty()) {
                GroupChatsRemoteDataSource.INSTANCE.onGroupChatRoomNameReceived(roomJid, subject);
            }

            String body = packet.getBody();
            // A group message without a stanza id is ignored, since the id is what the reflection
            // check below needs.
            if (body == null || body.isEmpty() || packet.getStanzaId() == null) {
                return;
            }
            // The room reflects what this user sends; those are stored already.
            if (messageExists(packet.getStanzaId())) {
                return;
            }
            Message message = Message.parseGroupChatMessagePacket(packet);
            GroupChat chat = groupChatOf(roomJid);
            // An incoming sender is looked up by jid when an ofrom address named one, and
            // otherwise by the nick used as extension. An unknown nick leaves colId at 0.
            if (message.getDir() == Message.Direction.INCOMING) {
                Colleague sender = message.getFromColleagueJid() != null
                        ? colleagueOf(message.getFromColleagueJid())
                        : ColleaguesDataSource.getInstance(context).getColleagueLocal(message.getExctension());
                if (sender != null) {
                    message.setColId(sender.getId());
                }
            } else {
                // An own message not yet stored is marked received; only incoming messages are
                // counted unread.
                message.setReceived(true);
            }

            storeMessage(message);
            if (message.getDir() == Message.Direction.INCOMING) {
                addUnread(chatKey(chat), message.getId());
                // The controller learns of the new message and updates the sender's displayed
                // marker.
                if (controller != null) {
                    controller.incomingMessage(message);
                    controller.updateMessageSenderDisplayedMarker(message, roomJid);
                }
            }
            updateRecent(chat, message);
            Log.i(TAG, "received group chat " + message.log());
            fireMessageReceived(chat, message);
        } catch (Exception e) {
            Log.e(TAG, "onGroupChatMessage", e);
        }
    }

    /**
     * The recipient's delivery receipt for an outgoing message.
     */
    @Override
    public void onMessageDelivered(final String packetId) {
        // Only an OUTGOING row with this id is updated, so an incoming row with the same id is
        // untouched. Every cached latest message with the id is marked as well, and listeners are
        // told even when no row matched.
        worker.execute(() -> {
            ContentValues values = new ContentValues();
            values.put(COLUMN_RECEIVED, 1);
            database().update(TABLE_NAME, values, COLUMN_ID + " = ? AND " + COLUMN_TYPE + " = ?",
                    new String[]{packetId, String.valueOf(Message.Direction.OUTGOING.ordinal())});
            for (RecentEntry entry : recentMessages.values()) {
                if (packetId.equals(entry.message.getId())) {
                    entry.message.setReceived(true);
                }
            }
            fire(listener -> listener.onMessageDelivered(packetId));
        });
    }

    /********************************
     * History
     ******************************/

    /**
     * Asks the server (or, without an archive, the colleague) for the chat's history from since
     * (epoch milliseconds); deppSeconds as HistoryExchangeManager.sendHistoryExchangeRequest takes
     * it. The answer comes to the listeners' onHistoryReceived.
     */
    public void requestHistory(final IChat chat, final long since, final int deppSeconds) {
        // Without a connection or history manager, a 0 on historyResponse tells waiting
        // subscribers that no answer will come.
        final Connection connection = authenticatedConnection();
        if (connection == null || connection.getHistoryExchangeManager() == null) {
            historyResponse.onNext(0);
            return;
        }
        // since goes out as its decimal string, and the request runs on the connection thread.
        runOnConnectionThread(() -> connection.getHistoryExchangeManager()
                .sendHistoryExchangeRequest(chat.getJid(), String.valueOf(since), deppSeconds));
    }

    @Override
    public void onHistoryRequested(final String from, final String time) {
        // Answers a colleague's request with the stored messages of that chat timed at or after
        // since. An unparsable time leaves since at 0, which sends the whole chat.
        worker.execute(() -> {
            Connection connection = xmppConnection;
            if (connection == null || connection.getHistoryExchangeManager() == null) {
                return;
            }
            long since = 0;
            try {
                since = Long.parseLong(time);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String fromJid = XmppStringUtils.parseBareJid(from);
            Colleague colleague = colleagueOf(fromJid);
            String ownJid = XmppStringUtils.parseBareJid(connection.getUser());
            List<org.jivesoftware.smack.packet.Message> answer = new ArrayList<>();
            for (Message message : getMessages(colleague)) {
                if (message.getWhen() == null || message.getWhen().getTime() < since) {
                    continue;
                }
                org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message();
                packet.setStanzaId(message.getId());
                // Incoming items go out as from the requester and own items as from this user. The
                // requester's onHistoryReceived marks items from the answering chat as incoming,
                // so each item arrives there with the opposite direction.
                packet.setFrom(message.getDir() == Message.Direction.INCOMING ? fromJid : ownJid);
                packet.setBody(messageBodyToSend(message));
                // Each item carries its stored time as a delay stamp, which delayOrNow reads on
                // the other side.
                packet.addExtension(new DelayInformation(message.getWhen()));
                answer.add(packet);
            }
            connection.getHistoryExchangeManager().sendHistoryResponse(from, connection.getUser(), answer);
        });
    }

    @Override
    public void onHistoryReceived(final String from, final List<org.jivesoftware.smack.packet.Message> messages) {
        worker.execute(() -> {
            try {
                String chatJid = XmppStringUtils.parseBareJid(from);
                // A jid in the conference config's group chat address space gives a group chat;
                // any other jid gives a colleague.
                boolean isGroupChat = isGroupChatJid(chatJid);
                final IChat chat = isGroupChat ? groupChatOf(chatJid) : colleagueOf(chatJid);
                final List<Message> received = new ArrayList<>();
                for (org.jivesoftware.smack.packet.Message packet : messages) {
                    String id = packet.getStanzaId();
                    if (id == null || packet.getBody() == null) {
                        continue;
                    }
                    // An item whose bare from is the chat itself is incoming; anything else,
                    // including this user's own jid, is outgoing.
                    Message.Direction direction = chatJid.equals(XmppStringUtils.parseBareJid(packet.getFrom()))
                            ? Message.Direction.INCOMING : Message.Direction.OUTGOING;
                    // History items are created as received, so they never count as unread, and
                    // placeholders in their body are turned back into <, > and &.
                    Message message = new Message(id, direction, Message.delayOrNow(packet),
                            restoreProblemChars(packet.getBody()), true);
                    message.setHistory(true);
                    if (isGroupChat) {
                        message.setGroupChatJid(chatJid);
                    } else {
                        message.setColId(((Colleague) chat).getId());
                        message.setExctension(((Colleague) chat).getExtension());
                    }
                    // Items already stored keep their row, but they still update the latest
                    // message and are reported.
                    if (!messageExists(id)) {
                        storeMessage(message);
                    }
                    updateRecent(chat, message);
                    received.add(message);
                }
                // Listeners get the list even when it is empty, and historyResponse then gets 0.
                fire(listener -> listener.onHistoryReceived(chat, received));
                historyResponse.onNext(received.size());
            } catch (Exception e) {
                Log.e(TAG, "onHistoryReceived", e);
            }
        });
    }

    @Override
    public void onHistoryReceivedError() {
        // Runs on the caller's thread rather than the worker. Both the listeners and
        // historyResponse, which receives 0, learn of the failure.
        fire(MessageListener::onHistoryReceivedError);
        historyResponse.onNext(0);
    }

    @Override
    public void onNoMoreHistoryReceived(String from) {
        // A null from gives listeners a null jid.
        final String jid = from != null ? XmppStringUtils.parseBareJid(from) : null;
        fire(listener -> listener.onNoMoreHistory(jid));
        historyResponse.onNext(0);
    }

    @Override
    public void onHistoryComplete(String from, final boolean noMoreHistory) {
        final String jid = from != null ? XmppStringUtils.parseBareJid(from) : null;
        // Unlike the other history ends, this does not emit on historyResponse.
        fire(listener -> listener.onHistoryComplete(jid, noMoreHistory));
    }

    /********************************
     * Read state and markers
     ******************************/

    /**
     * The next sendDeliveredMarkersSupportRx first joins its group chat room when not joined.
     */
    public void prepareForDisplayedSend(boolean prepare) {
        displayedSendPrepared = prepare;
    }

    /**
     * Marks the chat read up to message and sends the displayed marker for it. For a group chat
     * it completes once the room reflects the marker (15 s at most), for a colleague once it is
     * sent; without a connection it fails.
     */
    public Completable sendDeliveredMarkersSupportRx(final IChat chat, final Message message) {
        // Nothing happens until subscription, and the work then runs on the subscribing thread.
        return Completable.create(emitter -> {
            final Connection connection = authenticatedConnection();
            if (connection == null) {
                emitter.onError(new SmackException.NotConnectedException());
                return;
            }
            // Local read state changes before anything is sent, so it holds even if the marker
            // then fails or times out.
            markChatAsRead(chat, message.getWhen());
            final String to = chat.getJid();
            // For a colleague the marker is sent without waiting for any answer.
            if (!chat.isGroupChat()) {
                connection.getChatMarkersManager().sendDisplayedNotification(to, message.getId(), false);
                emitter.onComplete();
                return;
            }
            // The flag is one-shot: it is cleared here whether or not a join turns out to be
            // needed.
            if (displayedSendPrepared) {
                displayedSendPrepared = false;
                GroupChatManager groupChatManager = connection.getGroupChatManager();
                if (groupChatManager != null && !groupChatManager.isJoined(to)) {
                    groupChatManager.joinRoom(to, null);
                }
            }
            // The echo listener removes itself on the first matching stanza, so the Completable
            // ends only once. An error stanza fails it with the stanza's error.
            final StanzaListener echoListener = new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) {
                    connection.removeAsyncStanzaListener(this);
                    if (packet.getError() == null) {
                        emitter.onComplete();
                    } else {
                        emitter.tryOnError(new XMPPException.XMPPErrorException(packet.getError()));
                    }
                }
            };
            // The filter matches the stanza id made by appending _displayed to the message id; for
            // message abc, it waits for stanza abc_displayed.
            connection.addAsyncStanzaListener(echoListener, new StanzaIdFilter(message.getId() + "_displayed"));
            // Disposal, including by the timeout, removes the listener so that it does not outlive
            // the Completable.
            emitter.setCancellable(() -> connection.removeAsyncStanzaListener(echoListener));
            // Sent only once the listener is in place, so a fast echo is not missed.
            connection.getChatMarkersManager().sendDisplayedNotification(to, message.getId(), true);
        }).timeout(DISPLAYED_ECHO_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * sendDeliveredMarkersSupportRx without waiting; a failure is only logged.
     */
    public void sendDeliveredMarkersSupport(IChat chat, Message message) {
        // Subscribed on the io scheduler, so the network and database work stays off the caller's
        // thread.
        sendDeliveredMarkersSupportRx(chat, message)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, error -> Log.w(TAG, "displayed marker not sent: " + message.log(), error));
    }

    /**
     * Marks the chat's incoming messages read, up to upTo (all of them for null).
     */
    public void markChatAsRead(IChat chat, Date upTo) {
        // For a group chat this selects rows by room jid, type 0 (INCOMING) and received 0, plus
        // time <= upTo in milliseconds when upTo is given; a single chat also needs a null room
        // jid and a matching extension.
        String key = chatKey(chat);
        StringBuilder where = new StringBuilder(chatWhere(chat));
        List<String> args = new ArrayList<>(chatWhereArgs(chat));
        where.append(" AND ").append(COLUMN_TYPE).append(" = ? AND ").append(COLUMN_RECEIVED).append(" = 0");
        args.add(String.valueOf(Message.Direction.INCOMING.ordinal()));
        if (upTo != null) {
            where.append(" AND ").append(COLUMN_TIME).append(" <= ?");
            args.add(String.valueOf(upTo.getTime()));
        }
        // The ids are read with the same where clause before the update, so exactly the rows about
        // to change are known and can be reported.
        final List<String> readIds = new ArrayList<>();
        SQLiteDatabase db = database();
        try (Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID}, where.toString(), args.toArray(new String[0]), null, null, null)) {
            while (cursor.moveToNext()) {
                readIds.add(cursor.getString(0));
            }
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECEIVED, 1);
        db.update(TABLE_NAME, values, where.toString(), args.toArray(new String[0]));

        // With no upTo the whole in-memory set is cleared. A set that becomes empty is removed, so
        // the chat's count reads 0.
        Set<String> unread = unreadMessages.get(key);
        if (unread != null) {
            if (upTo == null) {
                unread.clear();
            } else {
                unread.removeAll(readIds);
            }
            if (unread.isEmpty()) {
                unreadMessages.remove(key);
            }
        }
        RecentEntry recent = recentMessages.get(key);
        // The cached latest message is marked only when it is an incoming one that was just read.
        if (recent != null && recent.message.getDir() == Message.Direction.INCOMING && readIds.contains(recent.message.getId())) {
            recent.message.setReceived(true);
        }
        // Each read id is reported to the listeners in its own main-thread post.
        for (final String id : readIds) {
            fire(listener -> listener.onMessageRead(id));
        }
    }

    public void markGroupChatAsRead(String roomJid) {
        // Accepts a full jid; the resource is cut off before the chat is looked up.
        markChatAsRead(groupChatOf(XmppStringUtils.parseBareJid(roomJid)), null);
    }

    /********************************
     * Unread counts
     ******************************/

    public int getChatUnreadMessagesCount(IChat chat) {
        // Counts come only from the in-memory sets, which only updateUnreadMessageCacheIfEmpty
        // fills from the table.
        Set<String> unread = unreadMessages.get(chatKey(chat));
        return unread != null ? unread.size() : 0;
    }

    public int getUnreadMessagesCount() {
        int count = 0;
        for (Set<String> unread : unreadMessages.values()) {
            count += unread.size();
        }
        return count;
    }

    public boolean hasUnreadMessages() {
        return getUnreadMessagesCount() > 0;
    }

    /**
     * Fills the unread counts from the stored messages when none are held, e.g. after a restart.
     */
    public void updateUnreadMessageCacheIfEmpty() {
        // Any held unread id, even a single one, skips the table read, so the table only ever
        // fills an empty cache.
        if (!unreadMessages.isEmpty()) {
            return;
        }
        try (Cursor cursor = database().query(TABLE_NAME,
                new String[]{COLUMN_ID, COLUMN_EXTENSION, COLUMN_GROUP_CHAT_ROOM_JID},
                COLUMN_TYPE + " = ? AND " + COLUMN_RECEIVED + " = 0",
                new String[]{String.valueOf(Message.Direction.INCOMING.ordinal())}, null, null, null)) {
            while (cursor.moveToNext()) {
                String roomJid = cursor.getString(2);
                // A row is keyed by its room jid when it has one, and otherwise by its extension.
                addUnread(roomJid != null && !roomJid.isEmpty() ? roomJid : cursor.getString(1), cursor.getString(0));
            }
        } catch (Exception e) {
            Log.e(TAG, "updateUnreadMessageCacheIfEmpty", e);
        }
    }

    /**
     * putIfAbsent settles a race between two threads creating the same chat's set: the losing
     * thread adopts the winner's set, so no id is lost. A duplicate id is held once.
     */
    private static void addUnread(String key, String id) {
        Set<String> unread = unreadMessages.get(key);
        if (unread == null) {
            unread = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            Set<String> existing = unreadMessages.putIfAbsent(key, unread);
            if (existing != null) {
                unread = existing;
            }
        }
        unread.add(id);
    }

    /********************************
     * Stored messages
     ******************************/

    /**
     * The latest message of each chat, read from the store on first use.
     */
    public HashMap<IChat, Message> getRecentMessages() {
        if (!recentMessagesLoaded) {
            loadRecentMessages();
        }
        HashMap<IChat, Message> result = new HashMap<>();
        for (RecentEntry entry : recentMessages.values()) {
            // A group chat under the name that the room list (or an invitation) gave it.
            result.put(entry.chat.isGroupChat() ? GroupChatsRemoteDataSource.INSTANCE.getGroupChat(entry.chat.getJid(), entry.chat.getName()) : entry.chat, entry.message);
        }
        // The group chats of the room list (and invitations) with no stored message yet, with the list's last message.
        for (RecentChat recentChat : LinphonePreferences.instance().getRecentGroupChats()) {
            // A room that already has a cached latest message was added above, so the list entry
            // is skipped.
            if (recentMessages.containsKey(recentChat.getJid())) continue;
            GroupChat chat = GroupChatsRemoteDataSource.INSTANCE.getGroupChat(recentChat);
            result.put(chat, chat.getLastMessage());
        }
        return result;
    }

    /**
     * Synchronized, with a second check of the flag, so two first callers read the table only
     * once. Rows come oldest first, and a later row of equal or newer time replaces the held one,
     * so the last row of each chat wins. On an exception the flag stays false and the next call
     * reads again.
     */
    private synchronized void loadRecentMessages() {
        if (recentMessagesLoaded) {
            return;
        }
        try (Cursor cursor = database().query(TABLE_NAME, null, null, null, null, null, COLUMN_TIME + " ASC")) {
            while (cursor.moveToNext()) {
                Message message = messageFromCursor(cursor);
                // Group rows are keyed by their room jid and single chat rows by their extension.
                String key = message.isGroupChatMessage() ? message.getGroupChatJid() : message.getExctension();
                RecentEntry entry = recentMessages.get(key);
                if (entry == null) {
                    recentMessages.put(key, new RecentEntry(chatOf(message), message));
                } else if (!entry.message.getWhen().after(message.getWhen())) {
                    entry.message = message;
                }
            }
            recentMessagesLoaded = true;
        } catch (Exception e) {
            Log.e(TAG, "loadRecentMessages", e);
        }
    }

    /**
     * A message replaces the held one unless the held one is strictly newer, and a missing time on
     * either side always replaces it. With 10:05 held, a 10:00 history item is ignored, while a
     * 10:05 item replaces it along with its chat object.
     */
    private void updateRecent(IChat chat, Message message) {
        String key = chatKey(chat);
        RecentEntry entry = recentMessages.get(key);
        if (entry == null) {
            recentMessages.put(key, new RecentEntry(chat, message));
        } else if (entry.message.getWhen() == null || message.getWhen() == null || !entry.message.getWhen().after(message.getWhen())) {
            entry.chat = chat;
            entry.message = message;
        }
    }

    /**
     * The chat's stored messages, oldest first.
     */
    public List<Message> getMessages(IChat chat) {
        // A single chat matches only rows with no room jid, so a group message from the same
        // extension is not included.
        List<Message> result = new ArrayList<>();
        try (Cursor cursor = database().query(TABLE_NAME, null, chatWhere(chat),
                chatWhereArgs(chat).toArray(new String[0]), null, null, COLUMN_TIME + " ASC")) {
            while (cursor.moveToNext()) {
                result.add(messageFromCursor(cursor));
            }
        }
        return result;
    }

    /**
     * Points the stored messages of a colleague whose extension now has another id at the new id.
     */
    public void updateMessagesColleague(Colleague colleagueOld, Colleague colleagueNew) {
        // Rows are matched by the old colleague id only. The cached latest message is re-pointed
        // only if it belonged to the old id.
        ContentValues values = new ContentValues();
        values.put(COLUMN_COLLEAGUE, colleagueNew.getId());
        database().update(TABLE_NAME, values, COLUMN_COLLEAGUE + " = ?", new String[]{String.valueOf(colleagueOld.getId())});
        RecentEntry entry = recentMessages.get(chatKey(colleagueOld));
        if (entry != null && entry.chat instanceof Colleague) {
            entry.chat = colleagueNew;
            if (entry.message.getColId() == colleagueOld.getId()) {
                entry.message.setColId(colleagueNew.getId());
            }
        }
    }

    /**
     * Deletes the group chats' messages, latest messages and unread counts.
     */
    public void removeGroupChatsMessages(Set<Jid> chatJids) {
        // Each jid is used in its bare form for the rows and for both caches.
        SQLiteDatabase db = database();
        for (Jid jid : chatJids) {
            db.delete(TABLE_NAME, COLUMN_GROUP_CHAT_ROOM_JID + " = ?", new String[]{jid.getBare()});
            recentMessages.remove(jid.getBare());
            unreadMessages.remove(jid.getBare());
        }
    }

    /**
     * The function keys of the PBX as colleagues (their group the key type), each with the latest
     * message of its chat or null. Extension keys take the colleague's id and jid, fetched from the
     * PBX when unknown and loadFromServerIfEmpty.
     */
    public HashMap<Colleague, Message> getFunctionKeys(boolean loadFromServerIfEmpty) {
        if (!recentMessagesLoaded) {
            loadRecentMessages();
        }
        HashMap<Colleague, Message> result = new HashMap<>();
        // Iterates over a copy of the PBX function key list, and keys without a value are skipped.
        for (PbxHelper.FunctionKey key : new ArrayList<>(PbxHelper.getFunctionKey())) {
            if (key.value == null || key.value.isEmpty()) {
                continue;
            }
            // Only colleague-type keys are looked up; every other key gets a colleague with id 0
            // and no contact details.
            Colleague known = Colleague.F_KEY_COLLEAGUE.equals(key.keyType)
                    ? ColleaguesDataSource.getInstance(context).getColleague(key.value, loadFromServerIfEmpty)
                    : null;
            Colleague colleague = known != null
                    ? new Colleague(known.getId(), key.value, key.title, key.keyType, known.getMobileNumber(), known.getEmail(), known.getSubscription(), known.getJid())
                    : new Colleague(0, key.value, key.title, key.keyType, "", "", 0,
                            Colleague.F_KEY_DTMF.equals(key.keyType) ? key.value : null);
            colleague.setFKMod(true);
            // The latest message is looked up with the key's value as the chat key.
            RecentEntry recent = recentMessages.get(key.value);
            result.put(colleague, recent != null ? recent.message : null);
        }
        return result;
    }

    /**
     * True as soon as one row has this id. It runs on whatever thread calls it.
     */
    private boolean messageExists(String id) {
        try (Cursor cursor = database().query(TABLE_NAME, new String[]{COLUMN_ID}, COLUMN_ID + " = ?",
                new String[]{id}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Built from the message's fields; a missing time is stored as now and a null extension as "".
     */
    private void storeMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, message.getId());
        values.put(COLUMN_COLLEAGUE, message.getColId());
        values.put(COLUMN_TYPE, message.getDir().ordinal());
        values.put(COLUMN_EXTENSION, message.getExctension() != null ? message.getExctension() : "");
        values.put(COLUMN_TIME, message.getWhen() != null ? message.getWhen().getTime() : System.currentTimeMillis());
        values.put(COLUMN_RECEIVED, message.isReceived() ? 1 : 0);
        values.put(COLUMN_BODY, messageBodyToStore(message));
        values.put(COLUMN_GROUP_CHAT_ROOM_JID, message.getGroupChatJid());
        // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped rather than
        // raising an error.
        database().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Passing the body through the constructor fills the file fields from its link, save path
     * included. The type column indexes Direction.values(), so 0 is INCOMING and 1 is OUTGOING.
     */
    private static Message messageFromCursor(Cursor cursor) {
        Message message = new Message(
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                Message.Direction.values()[cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TYPE))],
                new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME))),
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BODY)),
                cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_RECEIVED)) != 0);
        message.setColId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_COLLEAGUE)));
        message.setExctension(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EXTENSION)));
        message.setGroupChatJid(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GROUP_CHAT_ROOM_JID)));
        return message;
    }

    private SQLiteDatabase database() {
        // Asks DbHelper for the database on each call rather than keeping it.
        return DbHelper.getInstance(context).getWritableDatabase();
    }

    /********************************
     * Chats
     ******************************/

    /**
     * The key a chat's latest message and unread messages are kept under: a group chat's jid, a
     * colleague's extension.
     */
    private static String chatKey(IChat chat) {
        if (chat.isGroupChat()) {
            return XmppStringUtils.parseBareJid(chat.getJid());
        }
        if (chat instanceof Colleague) {
            return ((Colleague) chat).getExtension();
        }
        return XmppStringUtils.parseLocalpart(chat.getJid());
    }

    private static String chatWhere(IChat chat) {
        if (chat.isGroupChat()) {
            return COLUMN_GROUP_CHAT_ROOM_JID + " = ?";
        }
        // A single chat needs the room jid to be null, so group rows with the same extension stay
        // out.
        return COLUMN_GROUP_CHAT_ROOM_JID + " IS NULL AND " + COLUMN_EXTENSION + " = ?";
    }

    private static List<String> chatWhereArgs(IChat chat) {
        List<String> args = new ArrayList<>();
        args.add(chatKey(chat));
        return args;
    }

    /**
     * Any failure in getting the conference config counts as not a group chat.
     */
    private boolean isGroupChatJid(String jid) {
        try {
            return KoinJavaComponent.<com.belribex.data.ConferenceConfigRepository>get(com.belribex.data.ConferenceConfigRepository.class)
                    .getConferenceConfig().isGroupChatXmppAddress(jid);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The colleague of a bare jid: a stored one, or one fetched from the PBX, or else one made up
     * from the jid.
     */
    private Colleague colleagueOf(String bareJid) {
        // The made-up colleague has id 0, and the jid's user part serves as both its extension and
        // its name; a jid whose user part is 201 gives extension and name 201.
        Colleague colleague = null;
        try {
            colleague = ColleaguesDataSource.getInstance(context).getColleagueByJID(bareJid, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (colleague == null) {
            String extension = XmppStringUtils.parseLocalpart(bareJid);
            colleague = new Colleague(0, extension, extension, "", "", "", 0, bareJid);
        }
        return colleague;
    }

    /**
     * Prefers the chat object cached with the room's latest message. Otherwise a new one is built,
     * named from the stored recent group chat list, or with an empty name when the room is not
     * listed.
     */
    private GroupChat groupChatOf(String roomJid) {
        RecentEntry entry = recentMessages.get(roomJid);
        if (entry != null && entry.chat instanceof GroupChat) {
            return (GroupChat) entry.chat;
        }
        String name = "";
        try {
            for (RecentChat recentChat : LinphonePreferences.instance().getRecentGroupChats()) {
                if (roomJid.equals(recentChat.getJid())) {
                    name = recentChat.getName();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new GroupChat(roomJid, name);
    }

    /**
     * The chat of a stored message.
     */
    private IChat chatOf(Message message) {
        // Looks the colleague up by id, then by extension. Failing both, it builds a colleague
        // from the stored id and extension, with no jid.
        if (message.isGroupChatMessage()) {
            return groupChatOf(message.getGroupChatJid());
        }
        ColleaguesDataSource colleagues = ColleaguesDataSource.getInstance(context);
        Colleague colleague = message.getColId() != 0 ? colleagues.getColleagueLocal(message.getColId()) : null;
        if (colleague == null && message.getExctension() != null) {
            colleague = colleagues.getColleagueLocal(message.getExctension());
        }
        if (colleague == null) {
            String extension = message.getExctension();
            colleague = new Colleague(message.getColId(), extension, extension, "", "", "", 0, null);
        }
        return colleague;
    }

    /********************************
     * Text safety
     ******************************/

    /**
     * Replaces the characters that would break a history item's XML by placeholders; null gives "".
     */
    public static String removeProblemChars(String text) {
        if (text == null) {
            return "";
        }
        // For example, a<b&c becomes a###lt###b###amp###c.
        return text.replace("&", "###amp###").replace("<", "###lt###").replace(">", "###gt###");
    }

    /**
     * Undoes removeProblemChars.
     */
    public static String restoreProblemChars(String text) {
        if (text == null) {
            return "";
        }
        // For example, a###lt###b###amp###c gives back a<b&c.
        return text.replace("###lt###", "<").replace("###gt###", ">").replace("###amp###", "&");
    }

    /********************************
     * Holders
     ******************************/

    private static final class RecentEntry {
        /**
         * Both fields are replaced in place by updateRecent and updateMessagesColleague.
         */
        IChat chat;
        Message message;

        RecentEntry(IChat chat, Message message) {
            this.chat = chat;
            this.message = message;
        }
    }

    /**
     * An outgoing message with its chat and the body that goes out for it.
     */
    public static final class QueuedMessage {
        public final IChat chat;
        public final Message message;
        /**
         * Fixed when the entry is queued, and it is what transmit sends.
         * sendMessageUndeliveredToServer rebuilds it from the message instead.
         */
        public final String body;

        QueuedMessage(IChat chat, Message message, String body) {
            this.chat = chat;
            this.message = message;
            this.body = body;
        }
    }
}

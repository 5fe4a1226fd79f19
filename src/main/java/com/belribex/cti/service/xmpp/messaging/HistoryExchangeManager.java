/*
 * Coordinates chat history retrieval over an XMPP connection by two routes: peer-to-peer chat
 * messages carrying the history extension, and archive query IQs used when the account saves chat
 * history. The static block registers the parsers, and the constructor registers one listener and
 * filter pair per route. Each outgoing archive query is recorded in historyRequestMap under its
 * stanza id, so an incoming fin answer can be matched back to its chat. An incomplete,
 * non-single-shot answer triggers a follow-up query that uses the answer's with value as the after
 * cursor. The static historyCurRequestMap holds each chat's request start time until a result, an
 * error or completion clears it, and outcomes reach the app through HistoryExchangeListener
 * callbacks.
 */
package com.belribex.cti.service.xmpp.messaging;

import com.belribex.UserDetails;
import com.belribex.cti.ChatActivity;
import com.belribex.data.ConferenceConfigRepository;
import com.belribex.data.models.ConferenceConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.koin.java.KoinJavaComponent;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.oldmediastream.Log;

public class HistoryExchangeManager extends Manager {

    static {
        // Registered once per class load, before any manager is built. The same archive provider
        // class is registered under query, retrieve, chat and fin, and each instance is given its
        // own element name.
        ProviderManager.addExtensionProvider(HistoryExchangeExtension.ELEMENT, HistoryExchangeExtension.NS, new HistoryExchangeExtensionProvider());
        ProviderManager.addIQProvider(HistoryExchangeFromArchiveExtension.HISTORY_QUERY, HistoryExchangeFromArchiveExtension.NS,
                new HistoryExchangeResponseFromArchiveExtensionProvider(HistoryExchangeFromArchiveExtension.HISTORY_QUERY));
        ProviderManager.addIQProvider(HistoryExchangeFromArchiveExtension.ELEMENT_RETRUEVE, HistoryExchangeFromArchiveExtension.NS,
                new HistoryExchangeResponseFromArchiveExtensionProvider(HistoryExchangeFromArchiveExtension.ELEMENT_RETRUEVE));
        ProviderManager.addIQProvider(HistoryExchangeFromArchiveExtension.ELEMENT_CHAT, HistoryExchangeFromArchiveExtension.NS,
                new HistoryExchangeResponseFromArchiveExtensionProvider(HistoryExchangeFromArchiveExtension.ELEMENT_CHAT));
        ProviderManager.addIQProvider(HistoryExchangeFromArchiveExtension.ELEMENT_FIN, HistoryExchangeFromArchiveExtension.NS,
                new HistoryExchangeResponseFromArchiveExtensionProvider(HistoryExchangeFromArchiveExtension.ELEMENT_FIN));
    }

    public static final String TAG = "HistoryExchangeManager";

    /**
     * The copy-on-write list lets listeners be added or removed while a fire loop is iterating,
     * without ConcurrentModificationException.
     */
    protected List<HistoryExchangeListener> historyListeners = new CopyOnWriteArrayList<HistoryExchangeListener>();
    protected HistoryExchangePacketFilter historyPacketFilter = new HistoryExchangePacketFilter();
    protected PacketListener historyPacketListener = new HistoryExchangePacketListener();

    protected HistoryExchangePacketFromHistoryFilter historyPacketFilterArchive = new HistoryExchangePacketFromHistoryFilter();
    protected PacketListener historyPacketListenerArchive = new HistoryExchangePacketFromHistoryListener();

    public HistoryExchangeManager(XMPPConnection con){
        super(con);
        // Peer history messages and archive IQs get separate filter and listener pairs, so each
        // route is handled by its own code.
        con.addPacketListener(historyPacketListener, historyPacketFilter);

        con.addPacketListener(historyPacketListenerArchive, historyPacketFilterArchive);
    }

    /**
     * Maps an archive query's stanza id to its chat address. A SINGLE_SHOT_ prefix marks a request
     * with no time window, and ALL_HISTORY marks a one-to-one query sent without a with filter.
     * Entries are removed by value when a chat's answer completes or when a next page is
     * requested.
     */
    private Map<String, String> historyRequestMap = new HashMap<>();
    /**
     * Chats whose archive history has been requested through to the end.
     */
    private static final Set<String> extRequestedHistory = new CopyOnWriteArraySet<String>();
    /**
     * Start time in milliseconds of the pending request for each chat address.
     * sendHistoryExchangeRequest sets it; received history, errors and completion clear it, and
     * single-shot answers clear it after a two-second delay.
     */
    private static Map<String, Long> historyCurRequestMap = new HashMap<String, Long>();
    /**
     * Returns 0 when no request is recorded for the address.
     */
    public static long histortRequestTime(String jid){
        try {
            if (historyCurRequestMap.containsKey(jid)) {
                return historyCurRequestMap.get(jid);
            }
        } catch (Exception error){ error.printStackTrace();}
        return 0;
    }
    /**
     * Returns true whether or not an entry was removed.
     */
    public static boolean histortRequestRemove(String jid){
        try {
            if (historyCurRequestMap.containsKey(jid)) {
                historyCurRequestMap.remove(jid);
                return true;
            }
        } catch (Exception error){ error.printStackTrace(); }
        return true;
    }

    public void addHistoryExchangeListener(HistoryExchangeListener listener){
        historyListeners.add(listener);
    }

    public void removeHistoryExchangeListener(HistoryExchangeListener listener){
        historyListeners.remove(listener);
    }

    /**
     * Clears the pending time before notifying, so a listener that calls histortRequestTime for
     * this chat gets 0.
     */
    protected void fireHistoryReceived(String from, List<Message> messages){
        historyCurRequestMap.remove(from);
        for (HistoryExchangeListener l: historyListeners){
            l.onHistoryReceived(from, messages);
        }
    }

    /**
     * The error callback carries no address; from is used only to clear the pending-time entry.
     */
    protected void fireHistoryReceivedError(String from){
        historyCurRequestMap.remove(from);
        for (HistoryExchangeListener l: historyListeners){
            l.onHistoryReceivedError();
        }
    }

    protected void fireNoMoreHistoryReceived(String from){
        for (HistoryExchangeListener l: historyListeners){
            l.onNoMoreHistoryReceived(from);
        }
    }

    protected void fireOnHistoryComplete(String from, boolean noMoreHistory){
        for (HistoryExchangeListener l: historyListeners){
            l.onHistoryComplete(from, noMoreHistory);
        }
    }

    protected void fireHistoryRequested(String from, String time){
        for (HistoryExchangeListener l: historyListeners){
            l.onHistoryRequested(from, time);
        }
    }

    protected void fireHistoryFromArchiveReceived(HistoryExchangeReceiverFromArchiveExtension packet){
        Log.i("fireHistoryFromArchiveReceived: " + packet);
        // The packet's getChatExtension value is passed on as the chat address.
        fireHistoryReceived(packet.getChatExtension(), packet.getMessages());
    }

    protected void fireHistoryFromArchiveRequested(final HistoryExchangeAnswerFromArchiveExtension packet){
        // Only the fin element, which closes an archive query, is handled here; other answer
        // elements are ignored.
        String el = packet.getChildElementName();
        if(!"fin".equals(el)){
            return;
        }
        Log.i("fireHistoryFromArchiveRequested packet: " + packet);

        String stanzaId = packet.getStanzaId();

        // Finds the chat this answer belongs to through the stanza id its query was sent with.
        String jid = historyRequestMap.get(stanzaId);
        if(packet.isComplete()){
            // An earlier complete answer for the same chat already removed this request's entry
            if (jid == null) return;
            // The loop removes every outstanding request whose value is the bare chat address.
            // Entries still tagged SINGLE_SHOT_ do not match and stay in the map.
            jid = jid.replace("SINGLE_SHOT_", "");
            Iterator<Map.Entry<String, String>> iterator = historyRequestMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, String> param = iterator.next();
                if(param.getValue().equals(jid))
                    iterator.remove();
            }



            histortRequestRemove(jid);
            // All further bookkeeping, including the completion callbacks, runs only when chat
            // markers are supported. Otherwise a complete answer stops here with no callback.
            if (LinphonePreferences.isChatMarkersSupport(LinphoneManager.getContext())) {
                long historyLastSync = ChatActivity.updateHistoryTime.get(jid);

                try {
                    // Records that this chat's archive history has been fetched to the end.
                    extRequestedHistory.add(jid);
                } catch (Exception error){ }
                ConferenceConfig conf = getConferenceConfig();
                if(conf.isGroupChatXmppAddress(jid)){
                    LinphonePreferences.instance().setGroupChatLastTimeHistoryRequest(jid, System.currentTimeMillis());
                }

                String username = LinphoneUtils.getUsernameFromAddress(jid);
                // A count other than "0" saves the last sync time and fires completion with true.
                // A count of "0" fires no-more-history, then completion with false.
                if(!"0".equals(packet.getCount())){
                    LinphonePreferences.instance().setHistoryLastSync(username, historyLastSync);

                    fireOnHistoryComplete(packet.getFrom(), true);
                } else {
                    fireNoMoreHistoryReceived(packet.getFrom());
                    fireOnHistoryComplete(packet.getFrom(), false);
                }
            }
            return;
        } else {
            // An incomplete answer with count "0" is reported as an error, but processing
            // continues below.
            if(!packet.isComplete() && "0".equals(packet.getCount())){
                Log.i("fireHistoryReceivedError: " + packet);
                fireHistoryReceivedError(packet.getFrom());
            }
        }

        // Without a with value there is no cursor for a next page, so nothing more is requested.
        if(packet.getWith() == null){
            return;
        }

        // Single-shot requests are never paged. A group chat gets its request time stamped, and
        // the pending-time entry is cleared two seconds later on a new thread.
        if(jid != null && jid.contains("SINGLE_SHOT_")) {
            ConferenceConfig conf = getConferenceConfig();
            final String singleJid = jid.replace("SINGLE_SHOT_", "");
            if(conf.isGroupChatXmppAddress(singleJid)){
                LinphonePreferences.instance().setGroupChatLastTimeHistoryRequest(singleJid, System.currentTimeMillis());
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        histortRequestRemove(singleJid);
                    }catch (Exception error){ error.printStackTrace();}
                }
            }).start();

            return;
        }

            Log.i("fireHistoryFromArchiveReceived: " + packet);

            // Incomplete answer: request the next page after the last received item
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on a new thread. It finds the chat by the answer's packet id, then
                        // drops every request for that chat before the follow-up query adds its
                        // own entry.
                        String stanzaId = packet.getPacketID();
                        String with = historyRequestMap.get(stanzaId);

                        Iterator<Map.Entry<String, String>> iterator = historyRequestMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> param = iterator.next();
                            if(param.getValue().equals(with))
                                iterator.remove();
                        }

                        String packetId = packet.getWith();

                        // with is cut to at most 13 characters and passed as the time string,
                        // which sendHistoryArchiveRequest parses as milliseconds. For example,
                        // "1234567890123456" becomes "1234567890123". The full value is the after
                        // cursor, and deppSeconds -1 keeps forward paging and a pageable map
                        // entry.
                        String wWith = packetId;
                        if(wWith.length() > 13){
                            wWith = packetId.substring(0, 13);
                        }

                          sendHistoryArchiveRequest(with, wWith, -1, packetId);
                    } catch (Exception error){ error.printStackTrace();}
                }
            }).start();
    }

    /**
     * Answers a peer's request by wrapping the messages in a response extension inside a chat
     * message. Send failures are only printed.
     */
    public void sendHistoryResponse(String to, String from, List<Message> messages){
        Message m = new Message(to);
        m.setFrom(from);
        m.setType(Message.Type.chat);
        m.addExtension(HistoryExchangeExtension.createResponseExtension(messages));
        try {
            connection().sendPacket(m);
        } catch (Exception error){ error.printStackTrace(); }
    }

    /**
     * Builds and sends one archive query, and does nothing unless the account saves chat history.
     * deppSeconds sets the window: 0 sends time as an end bound for the last page, a negative
     * value uses time as the start, and a positive value starts that many seconds earlier. For
     * example, time "10000" with deppSeconds 5 gives a start 5000 ms after the epoch.
     */
    private void sendHistoryArchiveRequest(String from, String time, int deppSeconds, String afterReqId){
        try {
        int one = 0;

        ConferenceConfig conf = getConferenceConfig();

        String jid = UserDetails.getJid();
        // A group chat query is sent to the room address with max 100, and the room address goes
        // into the stanza id.
        boolean isGroupChat = from != null && conf.isGroupChatXmppAddress(from);
        if(isGroupChat) {
            one = 1;
        }


        String with = from;
        if(LinphoneManager.getInstance().mDetails.isSaveChatHistory()) {

            long req = System.currentTimeMillis();

            String extension = LinphoneManager.getInstance().mDetails.getExtension();
            // The user's own address: without a stored JID, the fixed domain suffix is appended if
            // it is missing; otherwise UserDetails maps the extension. It is used only in the
            // stanza id.
            if (jid == null) {
                if (extension.contains("@belribex")) {
                } else
                    extension += "@belribex";
            } else
                extension = UserDetails.getJidFromExtension(extension);

            String xmppUserId = one != 0 ? with: extension ;
            HistoryExchangeFromArchiveExtension rext = HistoryExchangeFromArchiveExtension.createRequestExtension(HistoryExchangeFromArchiveExtension.HISTORY_QUERY );
            // The id has the form archive_<address>_<millis>, and it is the key used in
            // historyRequestMap.
            rext.setStanzaId("archive_" + xmppUserId+"_"+req);

            rext.setType(IQ.Type.set);

            if(isGroupChat) {
                rext.setTo(from);
                rext.setMax(100);
            }

            // Times are formatted in UTC with milliseconds, as the archive form expects.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            if(afterReqId != null){
                rext.setAfterReqId(afterReqId);
            }

            if(deppSeconds == 0) {
                rext.setStart(sdf.format(new Date(Long.parseLong(time))));
                rext.setTimeMod(false);
            }else if(deppSeconds < 0) {
                rext.setStart(sdf.format(new Date(Long.parseLong(time))));
            }else{
                rext.setStart(sdf.format(new Date(Long.parseLong(time) - (deppSeconds * 1000L))));
            }

                // A one-to-one query for a specific peer gets a with filter built like the user's
                // own address. With no peer, or ALL_HISTORY, it is keyed as ALL_HISTORY with no
                // filter. A group chat keeps the room address and sends no with field.
                if (with != null && !with.equals("ALL_HISTORY") && !isGroupChat) {
                    if (jid == null) {
                        if (with.contains("@belribex")) {
                        } else
                            with += "@belribex";
                    } else
                        with = UserDetails.getJidFromExtension(with);
                    rext.setWith(with);
                } else if (!isGroupChat) {
                    with = "ALL_HISTORY";
                }

            Log.d("sendHistoryExchangeRequest - data: " + rext.getStart() + "   with: " + with + "  deppSeconds: " + deppSeconds);


            // Requests without a time window are tagged so their answer is not paged further
            if(deppSeconds != 0) {
                historyRequestMap.put(rext.getStanzaId(), with);
            } else{
                historyRequestMap.put(rext.getStanzaId(), "SINGLE_SHOT_"+with);
            }
            connection().sendStanza(rext);
        }
        } catch (Exception error){ error.printStackTrace(); }
    }

    /**
     * Records the request start time for to. It then queries the archive when history is saved, or
     * otherwise sends the peer a chat message whose request extension carries time. In the archive
     * path time must parse as a long, and parsing normalises it, so "007" becomes "7"; a parse
     * failure is caught and logged below.
     */
    public void sendHistoryExchangeRequest(String to, String time, int deppSeconds){
        try {
            String jid = UserDetails.getJid();
            historyCurRequestMap.put(to, System.currentTimeMillis());

            if(LinphoneManager.getInstance().mDetails.isSaveChatHistory()) {
                sendHistoryArchiveRequest(to, Long.toString(Long.parseLong(time)), deppSeconds, null);
            }else if(to != null) {
                Message r = new Message(to);
                r.setType(Message.Type.chat);
                String extension = LinphoneManager.getInstance().mDetails.getExtension();
                if (jid == null) {
                    if (extension.contains("@belribex")) {
                    } else
                        extension += "@belribex";
                } else
                    extension = UserDetails.getJidFromExtension(extension);
                r.setFrom(extension);
                r.addExtension(HistoryExchangeExtension.createRequestExtension(time));
                connection().sendPacket(r);
            }
            if(to != null) {
                // Marks the peer's username as having exchanged history, only if it is not already
                // listed.
                String username = LinphoneUtils.getUsernameFromAddress(to);
                if (!LinphonePreferences.instance().getHistoryExchangedUsers().contains(username)) {
                    LinphonePreferences.instance().setHistoryExchangedUsers(username, true);
                }
            }
            String username = LinphoneUtils.getUsernameFromAddress(to);
            if (!LinphonePreferences.instance().getHistoryExchangedUsers().contains(username)) {
                LinphonePreferences.instance().setHistoryExchangedUsers(username, true);
            }
         } catch (Exception e) {
            Log.d("Warning Exception");

            e.printStackTrace();
        }


    }

    /**
     * Looks the repository up through Koin on every call; the config is not cached here.
     */
    private ConferenceConfig getConferenceConfig() {
        return KoinJavaComponent.<ConferenceConfigRepository>get(ConferenceConfigRepository.class)
                .getConferenceConfig();
    }

    protected class HistoryExchangePacketFilter implements PacketFilter {
        @Override
        public boolean accept(Stanza packet) {
            // Accepts a stanza only when its extension in the history namespace was parsed into a
            // HistoryExchangeExtension.
            return (packet.getExtension(HistoryExchangeExtension.NS) instanceof HistoryExchangeExtension);
        }
    }

    protected class HistoryExchangePacketListener implements PacketListener {
        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            ExtensionElement extension = packet.getExtension(HistoryExchangeExtension.NS);

            // The request and response subclasses are dispatched to separate callbacks; any other
            // extension is ignored.
            if(extension instanceof HistoryExchangeRequestExtension){
                HistoryExchangeRequestExtension request = (HistoryExchangeRequestExtension)extension;
                fireHistoryRequested(packet.getFrom(), request.getTime());
            } else if (extension instanceof HistoryExchangeResponseExtension){
                HistoryExchangeResponseExtension response = (HistoryExchangeResponseExtension)extension;
                fireHistoryReceived(packet.getFrom(), response.getMessages());
            }
        }
    }

    protected class HistoryExchangePacketFromHistoryFilter implements PacketFilter {
        @Override
        public boolean accept(Stanza packet) {
            // Accepts any archive IQ, and the listener then tells the answer and receiver
            // subclasses apart.
            return packet instanceof HistoryExchangeFromArchiveExtension;
        }
    }

    protected class HistoryExchangePacketFromHistoryListener implements PacketListener {
        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            if(packet instanceof HistoryExchangeAnswerFromArchiveExtension){
                fireHistoryFromArchiveRequested((HistoryExchangeAnswerFromArchiveExtension)packet);
            } else if (packet instanceof HistoryExchangeReceiverFromArchiveExtension){
                fireHistoryFromArchiveReceived((HistoryExchangeReceiverFromArchiveExtension)packet);
            }
        }
    }
}

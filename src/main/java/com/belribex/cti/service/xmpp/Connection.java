/*
 * Extends Smack's TCP XMPP connection so that one object owns the client's feature managers and
 * hands them out through getters. The constructor builds presence, delivery, history, chat marker,
 * PubSub, chat state, carbon, event and error managers. It builds a group chat manager only when
 * the Koin-supplied conference config says group chats are supported. The login override first
 * creates any manager that is still null, then runs the normal Smack login, and initialises the
 * presence manager only after that succeeds.
 */
package com.belribex.cti.service.xmpp;

import android.util.Log;

import com.belribex.cti.service.xmpp.error.ErrorManager;
import com.belribex.cti.service.xmpp.event.EventManager;
import com.belribex.cti.service.xmpp.groupchat.GroupChatManager;
import com.belribex.cti.service.xmpp.messaging.HistoryExchangeManager;
import com.belribex.cti.service.xmpp.messaging.MessageDeliveryManager;
import com.belribex.cti.service.xmpp.presence.PresenceManager;
import com.belribex.data.ConferenceConfigRepository;
import com.belribex.data.models.ConferenceConfig;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.chat_markers.ChatMarkersManager;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.koin.java.KoinJavaComponent;

public class Connection extends XMPPTCPConnection {

    private PresenceManager personalPresenceManager;
    private MessageDeliveryManager messageDeliveryManager;
    private HistoryExchangeManager historyExchangeManager;
    private CarbonManager carbonManager;
    private ChatMarkersManager chatMarkersManager;
    private PubSubManager pubSubManager;
    private ChatStateManager chatStateManager;
    private EventManager eventManager;
    private GroupChatManager groupChatManager;
    private ErrorManager errorManager;

    /**
     * The PubSub manager is seeded from the configuration's username, so a configuration without a
     * username makes getUsername().toString() throw here.
     */
    public Connection(XMPPTCPConnectionConfiguration config) {
        super(config);

        Log.i("Connection", "Creating Managers...");

        if(personalPresenceManager == null) {
            personalPresenceManager = new PresenceManager(this);
        }

        if(messageDeliveryManager == null) {
            messageDeliveryManager = new MessageDeliveryManager(this);
        }

        if(historyExchangeManager == null){
            historyExchangeManager = new HistoryExchangeManager(this);
            // ProviderManager is static in Smack, so this registers the nick extension parser for
            // the whole process, not just this connection.
            ProviderManager.addExtensionProvider("nick", "http://jabber.org/protocol/nick", new Nick.Provider());
        }

        if(chatMarkersManager == null){
            // Chat markers, chat states and carbons come from Smack's per-connection getInstance
            // methods, which return the one instance tied to this connection.
            chatMarkersManager = ChatMarkersManager.getInstanceFor(this);
        }

        if(pubSubManager == null){
            pubSubManager = new PubSubManager(this, config.getUsername().toString());
        }

        if(chatStateManager == null){
            chatStateManager = ChatStateManager.getInstance(this);
        }

        if(carbonManager == null){
            carbonManager = CarbonManager.getInstanceFor(this);
        }

        eventManager = new EventManager(this);

        // The config is read once at construction; if group chats are unsupported,
        // groupChatManager stays null.
        ConferenceConfigRepository conferenceConfigRepository = KoinJavaComponent.get(ConferenceConfigRepository.class);
        if (conferenceConfigRepository.getConferenceConfig().isGroupChatsSupported()) {
            groupChatManager = new GroupChatManager(this);
        }

        errorManager = new ErrorManager(this);
    }

    /**
     * Before Smack authenticates, any manager that is still null is built. The group chat manager
     * is checked against the config as it is at this login, so it can appear on a later login if
     * group chats became supported since construction.
     */
    @Override
    protected void loginNonAnonymously(String username, String password, String resource) throws XMPPException, SmackException, IOException {

        if(personalPresenceManager == null) {
            personalPresenceManager = new PresenceManager(this);
        }

        if(messageDeliveryManager == null) {
            messageDeliveryManager = new MessageDeliveryManager(this);
        }

        if(historyExchangeManager == null){
            historyExchangeManager = new HistoryExchangeManager(this);
        }

        if(chatMarkersManager == null){
            chatMarkersManager = ChatMarkersManager.getInstanceFor(this);
        }

        if(pubSubManager == null){
            pubSubManager = new PubSubManager(this, getUser());
        }

        if(chatStateManager == null){
            chatStateManager = ChatStateManager.getInstance(this);
        }

        if(carbonManager == null){
            carbonManager = CarbonManager.getInstanceFor(this);
        }

        if(eventManager == null) {
            eventManager = new EventManager(this);
        }

        ConferenceConfig conferenceConfig = KoinJavaComponent.<ConferenceConfigRepository>get(ConferenceConfigRepository.class)
                .getConferenceConfig();
        if (groupChatManager == null && conferenceConfig.isGroupChatsSupported()) {
            groupChatManager = new GroupChatManager(this);
        }

        if(errorManager == null){
            errorManager = new ErrorManager(this);
        }


        // If this throws, the exception propagates and presence initialisation is skipped.
        super.loginNonAnonymously(username, password, resource);//original execution
        // Runs only after a successful login, so the presence manager starts with an authenticated
        // session.
        personalPresenceManager.init();
    }

    /**
     * Sends the given unavailable presence while closing; any exception is printed and swallowed,
     * so callers never see a failure from here.
     */
    public void disconnect(Presence unavailablePresence){
        try {
            super.disconnect(unavailablePresence);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    public PresenceManager getPresenceManager() {
        return  personalPresenceManager;
    }

    public MessageDeliveryManager getMessageDeliveryManager(){
        return messageDeliveryManager;
    }

    public HistoryExchangeManager getHistoryExchangeManager(){
        return historyExchangeManager;
    }

    public ChatMarkersManager getChatMarkersManager(){
        return chatMarkersManager;
    }

    public PubSubManager getPubSubManager(){
        return pubSubManager;
    }


    /**
     * Not kept in a field: Smack holds one Roster per connection, so each call returns that same
     * instance.
     */
    public Roster getRoster() {
        return Roster.getInstanceFor(this);
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    /**
     * Null unless group chats were supported at construction or at some login.
     */
    public GroupChatManager getGroupChatManager() {
        return groupChatManager;
    }

    public ErrorManager getErrorManager() {
        return errorManager;
    }
}

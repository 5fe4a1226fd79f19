package org.jivesoftware.smackx.chat_markers;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.xmlpull.v1.XmlPullParser;

/**
 * Chat Markers (XEP-0333) for Smack 4.1, which has none: one manager per connection that sends
 * displayed markers; received displayed markers parse into ChatMarkersElements.DisplayedExtension.
 */
public final class ChatMarkersManager extends Manager {

    static {
        ProviderManager.addExtensionProvider(ChatMarkersElements.DisplayedExtension.ELEMENT,
                ChatMarkersElements.NAMESPACE, new DisplayedProvider());
    }

    private static final Map<XMPPConnection, ChatMarkersManager> INSTANCES = new WeakHashMap<>();

    public static synchronized ChatMarkersManager getInstanceFor(XMPPConnection connection) {
        ChatMarkersManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new ChatMarkersManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private ChatMarkersManager(XMPPConnection connection) {
        super(connection);
    }

    /**
     * Sends a displayed marker for message id to "to" (a room when groupChat). The marker's own
     * stanza id is id + "_displayed", so its reflection or error can be matched.
     */
    public void sendDisplayedNotification(String to, String id, boolean groupChat) throws SmackException.NotConnectedException {
        Message message = new Message(to, groupChat ? Message.Type.groupchat : Message.Type.chat);
        message.setStanzaId(id + "_displayed");
        message.addExtension(new ChatMarkersElements.DisplayedExtension(id));
        connection().sendStanza(message);
    }

    private static final class DisplayedProvider extends ExtensionElementProvider<ChatMarkersElements.DisplayedExtension> {
        @Override
        public ChatMarkersElements.DisplayedExtension parse(XmlPullParser parser, int initialDepth) {
            return new ChatMarkersElements.DisplayedExtension(parser.getAttributeValue("", "id"));
        }
    }
}

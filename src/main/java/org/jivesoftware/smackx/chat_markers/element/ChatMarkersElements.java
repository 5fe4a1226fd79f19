package org.jivesoftware.smackx.chat_markers.element;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Chat Markers (XEP-0333) elements, which Smack 4.1 lacks: the "displayed" marker the app sends
 * and reads.
 */
public final class ChatMarkersElements {

    public static final String NAMESPACE = "urn:xmpp:chat-markers:0";

    private ChatMarkersElements() {
    }

    /**
     * &lt;displayed xmlns='urn:xmpp:chat-markers:0' id='…'/&gt;: the message with this id was seen.
     */
    public static final class DisplayedExtension implements ExtensionElement {

        public static final String ELEMENT = "displayed";

        private final String id;

        public DisplayedExtension(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getElementName() {
            return ELEMENT;
        }

        @Override
        public String getNamespace() {
            return NAMESPACE;
        }

        @Override
        public XmlStringBuilder toXML() {
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.attribute("id", id);
            xml.closeEmptyElement();
            return xml;
        }
    }
}

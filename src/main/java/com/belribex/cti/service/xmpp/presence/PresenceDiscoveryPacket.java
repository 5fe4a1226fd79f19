package com.belribex.cti.service.xmpp.presence;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Get IQ with an empty urn:belribex:presence query. A query reply in that namespace is parsed by
 * PresenceProvider into a PresencePacket.
 */
public class PresenceDiscoveryPacket extends IQ {

	public PresenceDiscoveryPacket() {
        super("");
        this.setType(Type.get);
    }

    public XmlStringBuilder getChildElementXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.append("<query xmlns=\"urn:belribex:presence\"/>");
        return xml;
    }


    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }
}

package com.belribex.cti.service.xmpp.presence;

import org.jivesoftware.smack.packet.IQ;

/**
 * Get IQ with an empty urn:belribex:presence query. A query reply in that namespace is parsed by
 * PresenceProvider into a PresencePacket.
 */
public class PresenceDiscoveryPacket extends IQ {

	public PresenceDiscoveryPacket() {
        super("query", PresencePacket.NS);
        this.setType(Type.get);
    }

    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }
}

package com.belribex.cti.service.xmpp.messaging;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Delivery receipt (XEP-0184) as &lt;received xmlns='urn:xmpp:receipts' id='…'/&gt;. The id is the
 * stanza id of the delivered message; it is left out when null.
 */
public class MessageDeliveryExtension implements ExtensionElement {

	public static final String ELEMENT = "received";
	public static final String NAMESPACE = "urn:xmpp:receipts";

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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
		xml.optAttribute("id", id);
		xml.closeEmptyElement();
		return xml;
	}
}

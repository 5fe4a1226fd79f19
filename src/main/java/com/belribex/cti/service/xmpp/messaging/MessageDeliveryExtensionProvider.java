/*
 * Parses a delivery receipt element into a MessageDeliveryExtension holding only its id attribute;
 * MessageDeliveryManager registers it for received elements in the receipts namespace.
 */
package com.belribex.cti.service.xmpp.messaging;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageDeliveryExtensionProvider extends ExtensionElementProvider {

	public Element parseExtension(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
		MessageDeliveryExtension extension =  new MessageDeliveryExtension();

		// A missing id attribute leaves the id null, and the delivery listener then notifies no
		// one.
		extension.setId(parser.getAttributeValue(null, "id"));

		return extension;
	}

	@Override
	public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException {
		return parseExtension(parser);
	}

}

/*
 * Parses the history element of incoming messages into a request or response extension, chosen by
 * its type attribute. A get element yields a request that carries its time attribute. A result
 * element is read item by item, and each complete item becomes a chat Message with id, sender, a
 * delay timestamp and a body, plus a delivery marker when it is flagged as read. The manager
 * registers this provider in its static block, and its packet listener reads the extension this
 * returns.
 */
package com.belribex.cti.service.xmpp.messaging;

import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryExchangeExtensionProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseExtension(parser);
    }

    public ExtensionElement parseExtension(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {

        Log.d("HistoryExchangeExtensionProvider", "start extension");

        HistoryExchangeExtension extension = null;
        // Only get and result are recognised; any other type leaves the result null.
        String type = parser.getAttributeValue(null, "type");
        if (type.equals("get")) {
            extension = parseHistoryRequest(parser);
        } else if (type.equals("result")) {
            extension = parseHistoryResponse(parser);
        }

        Log.d("HistoryExchangeExtensionProvider", "extension: " + extension);

        return extension;
    }

    protected HistoryExchangeExtension parseHistoryRequest(XmlPullParser parser) {
        String time = parser.getAttributeValue(null, "time");
        return HistoryExchangeExtension.createRequestExtension(time);
    }

    protected HistoryExchangeExtension parseHistoryResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<Message> messages = new LinkedList<Message>();
        boolean done = false;
        while (!done) {
            // Text events and closing item tags are skipped. The first tag that is not an item,
            // such as the closing history tag, ends the loop.
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT
                    || (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName()))) {
                continue;
            }
            if (parser.getName().equals("item")) {
                String pid = parser.getAttributeValue(null, "id");
                String read = parser.getAttributeValue(null, "readed");
                String from = parser.getAttributeValue(null, "from");
                String time = parser.getAttributeValue(null, "time");
                // An item missing id, from or time is dropped without reading its text; the text
                // and end tag that follow are skipped by the checks above.
                if (pid != null && from != null && time != null) {
                    Message m = new Message();
                    m.setPacketID(pid);
                    // time is read as epoch milliseconds, so "1000" means one second after the
                    // epoch. A non-numeric value throws NumberFormatException.
                    m.addExtension(new DelayInformation(new Date(Long.valueOf(time))));
                    m.setFrom(from);
                    m.setType(Message.Type.chat);
                    // nextText consumes the item's text and stops on its end tag, which the next
                    // call to next() moves past.
                    m.setBody(parser.nextText());
                    // Only the exact value "1" in the readed attribute adds the delivery
                    // extension.
                    if (read != null && read.equals("1")) {
                        m.addExtension(new MessageDeliveryExtension());
                    }
                    messages.add(m);
                }
            } else {
                done = true;
            }
        }

        return HistoryExchangeExtension.createResponseExtension(messages);
    }
}

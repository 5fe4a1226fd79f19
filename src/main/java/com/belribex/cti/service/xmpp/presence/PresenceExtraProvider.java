/*
 * Parses an extra element from the stream into a PresenceExtraExtension, reading known children
 * until the element's end tag. Location, connected-info and profile_data children are handed to
 * static helpers on PresenceProvider, so both parsers share one reading of those subtrees.
 */
package com.belribex.cti.service.xmpp.presence;

import java.io.IOException;
import java.text.ParseException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PresenceExtraProvider extends ExtensionElementProvider {
	
	public Element parseExtension(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
		PresenceExtraExtension extra = new PresenceExtraExtension();
        boolean done = false;
        
        int eventType ;
        String elementName;
        
        // Advances one event at a time. Children with other names are skipped, and text and other
        // events fall through because only START_TAG and END_TAG are checked.
        while (!done) {
            eventType = parser.next();
            elementName = parser.getName();

            if (eventType == XmlPullParser.START_TAG) {
            	if (elementName.equals("device-show")) {
                	extra.setDeviceShow(parser.nextText());
                } else if (elementName.equals("location")) {
                	PresenceLocation loc = PresenceProvider.parseExtraLocation(parser);
                	if (loc != null) {
                		extra.setLocation(loc);
                	}
                } else if (elementName.equals("until")) {
                	try {
                		// An until value that cannot be parsed is printed and dropped, leaving the
                		// date unset, so one bad value does not fail the whole element.
                		extra.setUntil(parser.nextText());
                	} catch (ParseException e) {
                		e.printStackTrace();
                	}
                } else if (elementName.equals("connected-info")) {
                	ConnectedInfo connectedInfo = PresenceProvider.parseExtraConnectedInfo(parser);
                	if (connectedInfo != null) {
                		extra.setConnectedInfo(connectedInfo);
                	}
                } else if (elementName.equals("profile_data")) {
                	ProfileData profileData = PresenceProvider.parseExtraProfileData(parser);
                	if (profileData != null) {
                		extra.setProfileData(profileData);
                	}
                } 
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stops at the first end tag named extra at any depth and leaves the parser on it.
                if (elementName.equals(PresenceExtraExtension.ELEMENT)) {
                    done = true;
                }
            }
        }

        return extra;
	}

	/**
	 * Ignores initialDepth and relies on the end-tag name check in parseExtension.
	 */
	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		return parseExtension(parser);
	}

}

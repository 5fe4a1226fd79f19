/*
 * Walks the query subtree event by event, copying show and status into a PresencePacket and
 * handing the extra subtree to parseExtra. parseExtra in turn hands location, connected-info and
 * profile_data to static helpers. Each loop reads until an end tag with a specific name and skips
 * elements it does not know. The static helpers are also called by PresenceExtraProvider, so
 * changing the element names they match affects both parsers.
 */
package com.belribex.cti.service.xmpp.presence;

import android.util.Log;

import java.io.IOException;
import java.text.ParseException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a urn:belribex:presence query IQ into a PresencePacket. PresenceManager registers it for
 * that element.
 */
public class PresenceProvider extends IQProvider {
    public static final String TAG = "PresenceProvider";

    public PresenceProvider() {
        super();
    }

    public IQ parseIQ(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        Log.d(TAG, "parseIQ");
        // Uses the no-argument constructor, so the packet has a fresh Presence for the setters
        // below to fill.
        PresencePacket presencePacket = new PresencePacket();
        // Built while the parser is still on the query start tag, so getName and getNamespace give
        // that element's name and namespace. It is attached to the packet as an extension.
        DefaultExtensionElement queryExtension = new DefaultExtensionElement(parser.getName(), parser.getNamespace());
        presencePacket.addExtension(queryExtension);

        boolean done = false;

        while (!done) {
            Log.d(TAG, "parser.getName(): " + parser.getName());
            // The first next moves off the query start tag. nextText on show or status stops on
            // their end tag, so the loop resumes after each of them.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("show")) {
                    presencePacket.setShow(parser.nextText());
                } else if (parser.getName().equals("status")) {
                    presencePacket.setStatus(parser.nextText());
                } else if (parser.getName().equals("extra")) {
                    parseExtra(presencePacket, parser);
                }
            } else if (eventType == XmlPullParser.END_TAG &&
                    parser.getName().equals("query")) {
                // Ends on the first end tag named query at any depth.
                done = true;
            }
        }

        Log.d(TAG, "parse presence packet end");
        return presencePacket;
    }

    /**
     * Entered with the parser on the extra start tag and left on its end tag, so parseIQ carries
     * on after the extra element. It matches the same children as PresenceExtraProvider but writes
     * them into the packet's Presence.
     */
    protected void parseExtra(PresencePacket ppacket, XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("device-show")) {
                    ppacket.setDeviceShow(parser.nextText());
                } else if (parser.getName().equals("location")) {
                    PresenceLocation loc = parseExtraLocation(parser);
                    if (loc != null) {
                        ppacket.setLocation(loc);
                    }
                } else if (parser.getName().equals("until")) {
                    // An until value that cannot be parsed is printed and skipped, leaving the
                    // date unset while the rest of the packet is kept.
                    try {
                        ppacket.setUntil(parser.nextText());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (parser.getName().equals("connected-info")) {
                    ConnectedInfo connectedInfo = parseExtraConnectedInfo(parser);
                    if (connectedInfo != null) {
                        ppacket.setConnectedInfo(connectedInfo);
                    }
                } else if (parser.getName().equals("profile_data")) {
                    ProfileData profileData = parseExtraProfileData(parser);
                    if (profileData != null) {
                        ppacket.setProfileData(profileData);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG &&
                    parser.getName().equals("extra")) {
                done = true;
            }
        }
    }

    /**
     * Reads lat, lng and address children until the location end tag. Children that are missing
     * stay null, and unknown children are skipped.
     */
    public static PresenceLocation parseExtraLocation(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        boolean done = false;

        String lat = null;
        String lng = null;
        String address = null;

        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("lat")) {
                    lat = parser.nextText();
                } else if (parser.getName().equals("lng")) {
                    lng = parser.nextText();
                } else if (parser.getName().equals("address")) {
                    address = parser.nextText();
                }
            } else if (eventType == XmlPullParser.END_TAG &&
                    parser.getName().equals("location")) {
                done = true;
            }
        }

        // Both coordinates must be non-empty. For <location><lat>1.5</lat><lng></lng></location>,
        // lng is the empty string, so null is returned and the caller leaves the location unset.
        // Coordinates stay strings and are not checked as numbers.
        if (lat != null && lng != null && lat.length() > 0 && lng.length() > 0) {
            return new PresenceLocation(lat, lng, address);
        }

        return null;
    }

    public static ConnectedInfo parseExtraConnectedInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean done = false;

        String connectedId = null;
        String connectedName = null;

        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("connected-id")) {
                    connectedId = parser.nextText();
                } else if (parser.getName().equals("connected-name")) {
                    connectedName = parser.nextText();
                }
            } else if (eventType == XmlPullParser.END_TAG &&
                    parser.getName().equals("connected-info")) {
                done = true;
            }
        }

        // Null only when both children are missing. An empty string counts as present, and with
        // only connected-name given the result is ConnectedInfo(null, name).
        if (connectedId == null && connectedName == null) {
            return null;
        }

        return new ConnectedInfo(connectedId, connectedName);
    }

    /**
     * Unlike the other helpers, this one always returns an object. Each missing child leaves its
     * field null, so an empty profile_data gives a ProfileData with all seven fields null.
     */
    public static ProfileData parseExtraProfileData(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean done = false;

        String mail = null;
        String authProvider = null;
        String profileUrl = null;
        String photoUrl = null;
        String gender = null;
        String language = null;
        String parentHostUrl = null;

        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                // Names must match exactly: parentHostUrl is camel case while the other multi-word
                // names use underscores. Unmatched tags fall through with no action.
                switch (tagName) {
                    case "mail":
                        mail = parser.nextText();
                        break;
                    case "auth_provider":
                        authProvider = parser.nextText();
                        break;
                    case "profile_url":
                        profileUrl = parser.nextText();
                        break;
                    case "photo_url":
                        photoUrl = parser.nextText();
                        break;
                    case "gender":
                        gender = parser.nextText();
                        break;
                    case "language":
                        language = parser.nextText();
                        break;
                    case "parentHostUrl":
                        parentHostUrl = parser.nextText();
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG &&
                    parser.getName().equals("profile_data")) {
                done = true;
            }
        }

        return new ProfileData(mail, authProvider, profileUrl, photoUrl, gender, language, parentHostUrl);
    }

    /**
     * Ignores initialDepth; parseIQ's own end-tag check decides where parsing stops.
     */
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseIQ(parser);
    }
}

/*
 * Turns archive replies into history extension objects, choosing the parsing path by the mode
 * string given at construction. The fin mode reads the closing element's completion flag and the
 * text of its child elements. The query mode collects a list of chats with peer, start and
 * version. The chat mode converts one archived chat's from, to and body elements into Smack chat
 * messages carrying delay stamps. parse hands off to parseExtension, which logs and returns the
 * result of parseHistoryResponse; a mode or starting element that no branch matches gives null.
 */
package com.belribex.cti.service.xmpp.messaging;

import android.util.Log;

import com.belribex.UserDetails;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.linphone.LinphoneManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryExchangeResponseFromArchiveExtensionProvider extends IQProvider {
	/**
	 * Picks the branch taken in parseHistoryResponse; set only in the constructor.
	 */
	private String mode;
	public HistoryExchangeResponseFromArchiveExtensionProvider(String str) {
		mode = str;
	}
	
	public IQ parseExtension(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
		Log.d("HistoryExchangeResponseFromArchiveExtensionProvider", "start extension");
		
		HistoryExchangeFromArchiveExtension extension = parseHistoryResponse(parser);
		
		Log.d("HistoryExchangeResponseFromArchiveExtensionProvider", "extension: " + extension);

		return extension;
	}
    /**
     * Wraps the current element's time attribute in a request extension; a missing attribute
     * passes null.
     */
    protected HistoryExchangeFromArchiveExtension parseHistoryRequest (XmlPullParser parser) {
        String time = parser.getAttributeValue(null, "time");

        return HistoryExchangeFromArchiveExtension.createRequestExtension(time);
        
    }

    protected HistoryExchangeFromArchiveExtension parseHistoryResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
    	// Walks parser events from the current position until the end tag named fin, keeping the
    	// current and previous element names so a text event can be matched to the element that
    	// encloses it.
    	if(mode == "fin"){
    		String attrFinName = null, attrLastName = null, attrCountName = null;
    		HistoryExchangeFromArchiveExtension extension = 
        			HistoryExchangeFromArchiveExtension.createRequestExtension("fin");
    		
    		attrFinName = parser.getName();
    		int eventType = parser.getEventType();
    		while(true){
				// Any complete value other than exactly false, including a missing attribute,
				// marks the result complete.
				if(eventType == XmlPullParser.START_TAG && "fin".equals(attrFinName)) {
		    		  String isComplete = parser.getAttributeValue(null, "complete");
		    		  if(!"false".equals(isComplete)) {
		    			  extension.setComplete(true);
		    			  
		    		  }
		    	}

				// Text content belongs to the element seen on the previous event
				if (eventType == XmlPullParser.TEXT) {
					// For <last>x</last>, the start tag's name is shifted into both saved names on
					// the next step, so the text x goes to setWith; <count>5</count> takes the
					// same path to setCount with 5.
					if ("last".equals(attrLastName)){
						extension.setWith(parser.getText());
					}
					else if("count".equals(attrCountName)){
						extension.setCount(parser.getText());
					}
				}
				// The name is read right after advancing, so the end of fin is caught before the
				// saved names shift.
				eventType = parser.next();
				String attrFinNextName = parser.getName();
				if (eventType == XmlPullParser.END_TAG && "fin".equals(attrFinNextName))
				{
					org.linphone.oldmediastream.Log.i("XmlPullParser.END_TAG");
				
					return extension;
				}
				else{
					// Both saved names take the same previous name, so which text setter runs
					// depends only on the element just before the text.
					attrLastName = attrFinName;
					attrCountName = attrFinName;
					attrFinName = attrFinNextName;
					
				}
    		}
    	}
    	else if(mode == "query"){
    		// Adds one list item per consecutive mam chat start tag. The first event with another name
    		// or namespace ends the list.
    		HistoryExchangeFromArchiveExtension extension = 
        			HistoryExchangeFromArchiveExtension.createRequestExtension("query");
        		boolean done = false;

        		while(!done){
        			// Advancing first means the element the parser starts on is never itself read
        			// as an item.
        			parser.next();
        			String msgName = parser.getName();
        			String msgNSpace = parser.getNamespace();
        			if(msgName.equals("chat") && msgNSpace.equals("urn:xmpp:mam:1")){

        				String with = parser.getAttributeValue(null, "with");
        				String start = parser.getAttributeValue(null, "start");
        				String version = parser.getAttributeValue(null, "version");
        				// End tags of chat elements pass the name check too, so only start tags
        				// add an item; an empty chat element therefore adds one item, not two.
        				if (parser.getEventType() == XmlPullParser.START_TAG)
        					extension.addListItem(with, start, version);
        			}
        			else {
        				done = true;
        			}
        		}
        		return extension;

    	}
    	else if(mode == "chat"){
    		
        	String msgName = parser.getName();
        	String msgNSpace = parser.getNamespace();
        	
    		// Only a chat element in the mam namespace is handled here; any other starting element
    		// falls through to the final null.
    		if(msgName.equals("chat") && msgNSpace.equals("urn:xmpp:mam:1")){
    			// The pattern ends with a zone offset after the literal Z, so each utc value gets
    			// +0000 appended below and is parsed as UTC.
    			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'Z");

        		boolean done = false;
        		String jid = UserDetails.getJid();
            		
        		
        		String fullJid = LinphoneManager.getInstance().mDetails.getExtension();
        		
                // With no stored JID, "@belribex" is appended unless already present. Otherwise the
                // JID comes from UserDetails.getJidFromExtension. The peer below is treated the
                // same way.
                if (jid == null) {
                    if (!fullJid.contains("@belribex"))
                        fullJid += "@belribex";
                } else
                	fullJid = UserDetails.getJidFromExtension(fullJid);
        		
        		
        		List<Message> mess = new LinkedList<Message>();
				// The chat's with attribute is the peer: it becomes the other party of every
				// message and the result's chat extension.
				String to = parser.getAttributeValue(null, "with");
				
				
                if (jid == null) {
                    if (!to.contains("@belribex"))
                        to += "@belribex";
                } else
                	to = UserDetails.getJidFromExtension(to);
				
                // packetId and utcTime hold the attributes of the latest from or to element and
                // apply to the body that follows it; prevAttrName records which of the two that
                // was.
                String curAttrName = null, prevAttrName = null;
                String packetId = null, utcTime = null;
                HistoryExchangeReceiverFromArchiveExtension extension = null;
        		while(!done){
        			
        			parser.next();
        			curAttrName = parser.getName();
        			if (curAttrName.equals("from")){
        				
        				packetId = parser.getAttributeValue(null, "id");
        				utcTime = parser.getAttributeValue(null, "utc");
        				prevAttrName = curAttrName;
        			}
        			else if(curAttrName.equals("to")){
        				packetId = parser.getAttributeValue(null, "id");
        				utcTime = parser.getAttributeValue(null, "utc");
        				prevAttrName = curAttrName;
        			}
        			else if(curAttrName.equals("body")){
        				String body = parser.nextText();
        				
        				Message msg = new Message();
        				
        				msg.setPacketID(packetId);
        				
        				try{
        					// A body with no preceding from or to has a null utcTime, so the
        					// string null+0000 fails to parse and, like any unparsable time, the
        					// message is skipped.
        					Date utcTimeInLocal = formatter.parse(utcTime +"+0000");
        					msg.addExtension(new DelayInformation(utcTimeInLocal));
        				}
        				catch(Exception ex){
        					ex.printStackTrace();
        					continue;
        				}
        				// A from element marks an incoming message, from peer to local user; a to
        				// element marks an outgoing one.
        				if(prevAttrName.equals("from")){
        					msg.setFrom(to);
        					msg.setTo(fullJid);
        				}
        				else{
        					msg.setTo(to);
        					msg.setFrom(fullJid);
        				}
        				
        				
        				msg.setType(Message.Type.chat);
        				msg.setBody(body);
        				
        				
        				mess.add(msg);
        			}
        			else {
        				
        				
        				// The first event not named from, to or body ends the chat, and the
        				// messages gathered so far become the result.
        				extension = (HistoryExchangeReceiverFromArchiveExtension)HistoryExchangeFromArchiveExtension.createReceiverExtension(mess);
        				
        				extension.setChatExtension(to);
        				done = true;
        			}
        		}
        		return extension;
    		}
    	}
    	
    	return null;
    }

    /**
     * Smack's entry point for this provider; it passes the parser on to parseExtension.
     */
    @Override
	public Element parse(XmlPullParser parser, int arg1) throws XmlPullParserException, IOException, SmackException {
    	return parseExtension(parser);
		}

}

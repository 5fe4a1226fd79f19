/*
 * Serializes a list of chat messages as a history result element, one item per message giving its
 * stanza id, delay time, sender and body. A message carrying a file attachment has its body
 * replaced by a link-style string built from the file's name, URL, size, type and thumbnail, each
 * passed through removeProblemChars. File messages without a usable URL are left out. A failure on
 * one message is printed and only that message is skipped, because the item's opening tag string
 * is fully built before anything is appended.
 */
package com.belribex.cti.service.xmpp.messaging;

import com.belribex.cti.data.MessagesDataSource;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.DelayInformationManager;

public class HistoryExchangeResponseExtension extends HistoryExchangeExtension {

	private List<Message> messages;

	public HistoryExchangeResponseExtension (List<Message> messages) {
		this.messages = messages;
	}

	public List<Message> getMessages () {
		return messages;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<");
		buf.append(getElementName());
		buf.append(" xmlns=\"");
		buf.append(getNamespace());
		buf.append("\" type=\"result\">");

		// A null list yields an element with just its opening and closing tags.
		if (messages != null)
			for (Message msg : messages) {
				try {

					String body = MessagesDataSource.removeProblemChars(msg.getBody());
					MessageFileExtension file = MessageFileExtension.from(msg);
					if (file != null) {
						// A URL shorter than three characters counts as unusable: for example, a
						// two-character URL reaches continue and no item is written for that
						// message.
						if (file.getUrl() != null && file.getUrl().length() >= 3) {
							body = MessagesDataSource.removeProblemChars("###lt###a class=\"module_chat_file_links_in_chat\" title=\""
									+(MessagesDataSource.removeProblemChars(file.getFileNname()))+"\" href=\""+
									(MessagesDataSource.removeProblemChars(file.getUrl()))+"\" size=\""+(MessagesDataSource.removeProblemChars(file.getSize()))+"\" type=\""+
									(MessagesDataSource.removeProblemChars(file.getFileType()))+"\" thumbnail=\""+(MessagesDataSource.removeProblemChars(file.getThumbnail()))+
									"\" ###gt######lt###/a###gt###");	
						}
						else 
							continue;
					} 

					// Every item is marked read and delivered. Its time is in epoch milliseconds
					// from the message's delay stamp.
					buf.append("<item id='"+StringUtils.escapeForXML(msg.getStanzaId())+"' time='" + DelayInformationManager.getDelayTimestamp(msg).getTime() + "' type='0' "
							+ "from='" + StringUtils.escapeForXML(msg.getFrom()) + "' "
							+ "readed='1' message_delivered='1' request_delivery_receipts='1'>")
							.append(body)
							.append("</item>");
				} catch (Exception e) {
					// Any exception drops only the current item and the loop moves on to the next
					// message.
					e.printStackTrace();
				}
			}

		buf.append("</");
		buf.append(getElementName());
		buf.append(">");

		return buf.toString();
	}

}

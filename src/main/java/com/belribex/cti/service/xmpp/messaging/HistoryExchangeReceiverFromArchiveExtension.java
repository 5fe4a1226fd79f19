/*
 * Holds the messages parsed from one archived chat, along with the peer address they were read
 * for, which the provider sets right after creating it.
 */
package com.belribex.cti.service.xmpp.messaging;

import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class HistoryExchangeReceiverFromArchiveExtension extends HistoryExchangeFromArchiveExtension{
	
	private String chatExtension;
	public void setChatExtension(String exten){
		chatExtension = exten;
	}
	public String getChatExtension(){
		return chatExtension;
	}

	private List<Message> messages;

	public HistoryExchangeReceiverFromArchiveExtension(List<Message> messages) {
		// The base class gets the chat kind, the same string the provider's chat mode is selected
		// by.
		super("chat");
		this.messages = messages;
	}

	public List<Message> getMessages() {
		return messages;
	}
	
}

package com.belribex.cti.service.xmpp.messaging;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * File details of a chat message (link, file name, size, type, thumbnail), attached to a Smack
 * message that stands for a file message, e.g. one handed to HistoryExchangeManager.sendHistoryResponse.
 * Written as &lt;file xmlns='urn:belribex:history' url name size type thumbnail/&gt;.
 */
public class MessageFileExtension implements ExtensionElement {

	public static final String ELEMENT = "file";
	public static final String NAMESPACE = HistoryExchangeExtension.NS;

	private final String url;
	private final String fileName;
	private final String size;
	private final String fileType;
	private final String thumbnail;

	public MessageFileExtension(String url, String fileName, String size, String fileType, String thumbnail) {
		this.url = url;
		this.fileName = fileName;
		this.size = size;
		this.fileType = fileType;
		this.thumbnail = thumbnail;
	}

	/**
	 * The file details of the message, or null when it is no file message.
	 */
	public static MessageFileExtension from(Stanza message) {
		return message.getExtension(ELEMENT, NAMESPACE);
	}

	public String getUrl() {
		return url;
	}

	public String getFileNname() {
		return fileName;
	}

	public String getSize() {
		return size;
	}

	public String getFileType() {
		return fileType;
	}

	public String getThumbnail() {
		return thumbnail;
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
		xml.optAttribute("url", url);
		xml.optAttribute("name", fileName);
		xml.optAttribute("size", size);
		xml.optAttribute("type", fileType);
		xml.optAttribute("thumbnail", thumbnail);
		xml.closeEmptyElement();
		return xml;
	}
}

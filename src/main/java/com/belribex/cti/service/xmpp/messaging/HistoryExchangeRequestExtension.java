/*
 * Carries a history request time and serializes it as a single empty element with type get and the
 * time as an escaped attribute.
 */
package com.belribex.cti.service.xmpp.messaging;

import org.jivesoftware.smack.util.StringUtils;

public class HistoryExchangeRequestExtension extends HistoryExchangeExtension {
	private String time;

	public HistoryExchangeRequestExtension(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public String toXML () {
		StringBuilder buf = new StringBuilder();

		// A null time is written as an empty attribute value rather than as the text null.
		buf.append("<").append(getElementName()).append(" xmlns=\"")
		.append(getNamespace()).append("\" type=\"get\" time=\"")
		.append(this.time == null ? "" : StringUtils.escapeForXML(this.time))
		.append("\"/>");

		return buf.toString();
	}
}

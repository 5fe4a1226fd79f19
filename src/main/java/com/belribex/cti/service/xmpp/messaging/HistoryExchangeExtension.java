/*
 * Base class for the history message extension, written as a history element in its own namespace.
 * The static factories return the request or response subclass, which the provider builds and the
 * manager reads or sends.
 */
package com.belribex.cti.service.xmpp.messaging;

import java.util.List;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;

public abstract class HistoryExchangeExtension extends DefaultExtensionElement {

    public static final String ELEMENT = "history";
    public static final String NS = "urn:belribex:history";

    public static HistoryExchangeExtension createRequestExtension(String time){
        return new HistoryExchangeRequestExtension(time);
    }
    public static HistoryExchangeExtension createResponseExtension(List<Message> messages){
        return new HistoryExchangeResponseExtension(messages);
    }

    protected HistoryExchangeExtension() {
        super(ELEMENT, NS);
    }


}

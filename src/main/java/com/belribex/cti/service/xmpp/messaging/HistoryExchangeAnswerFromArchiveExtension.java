/*
 * Concrete archive IQ for both outgoing archive queries and the incoming answers the manager
 * reads. The constructor's string becomes the child element name.
 */
package com.belribex.cti.service.xmpp.messaging;

public class HistoryExchangeAnswerFromArchiveExtension extends HistoryExchangeFromArchiveExtension {

    private String mode;

    public HistoryExchangeAnswerFromArchiveExtension(String mode) {
        super(mode);
        this.mode = mode;
    }

}

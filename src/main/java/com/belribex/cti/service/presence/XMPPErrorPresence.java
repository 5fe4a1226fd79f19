/*
 * Error presence built from message text, which is wrapped in a plain Exception.
 */
package com.belribex.cti.service.presence;

public class XMPPErrorPresence extends ErrorPresence {

    public XMPPErrorPresence(String exceptionText) {
        super(exceptionText);
    }
}

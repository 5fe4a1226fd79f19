/*
 * Error presence whose own exception is a fixed Combined error one; the XMPP-side error is held
 * separately and can be replaced.
 */
package com.belribex.cti.service.presence;

public class CombinedErrorPresence extends ErrorPresence {

    private ErrorPresence xmppError;

    public CombinedErrorPresence(ErrorPresence xmppErr) {
        super((new Exception("Combined error")));
        this.xmppError = xmppErr;
    }

    public ErrorPresence getXmppError() {
        return xmppError;
    }

    public void setXmppError(ErrorPresence xmppError) {
        this.xmppError = xmppError;
    }
}

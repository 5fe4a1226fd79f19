/*
 * Callbacks reporting connection stages, disconnection with error text, and XMPP authentication.
 */
package com.belribex.cti.service.xmpp;

public interface SimpleConnectionListener {
    void onConnecting();
    void onConnected();
    void onDisconnected(String error);

    void onXmppConnected();
    void onXmppAuthenticated();
}

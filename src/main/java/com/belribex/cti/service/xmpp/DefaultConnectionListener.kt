/*
 * Gives every SimpleConnectionListener callback an empty default body, so implementers override
 * only the events they need.
 */
package com.belribex.cti.service.xmpp

open interface DefaultConnectionListener : SimpleConnectionListener {
    override fun onConnecting() { }

    override fun onConnected() { }

    override fun onXmppConnected() { }

    override fun onXmppAuthenticated() { }

    override fun onDisconnected(message: String?) { }
}

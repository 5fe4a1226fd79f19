/*
 * Contract for a source that reports XMPP connection state and registers connection listeners.
 */
package com.belribex.cti.service.xmpp

interface XMPPConnectionObservable {
    val isXmppConnected: Boolean
    fun addSimpleConnectionListener(listener: SimpleConnectionListener?)
    fun removeSimpleConnectionListener(listener: SimpleConnectionListener?)
}

/*
 * Exposes XMPP authentication state as LiveData. While observed, it listens on the connection
 * observable and publishes true on authentication and false on disconnect.
 */
package com.belribex.cti.service.xmpp

import androidx.lifecycle.LiveData
import com.belribex.cti.service.ObserverService

class XMPPAuthenticationLiveData(
    private val xmppConnectionObservable: XMPPConnectionObservable? = ObserverService.instance as XMPPConnectionObservable?
): LiveData<Boolean>(), DefaultConnectionListener {
    override fun onActive() {
        super.onActive()
        xmppConnectionObservable?.addSimpleConnectionListener(this)
        // Seeds the value on activation because events fired while inactive were missed; a null
        // observable posts false.
        updateConnection()
    }

    override fun onInactive() {
        super.onInactive()
        xmppConnectionObservable?.removeSimpleConnectionListener(this)
    }

    override fun onXmppAuthenticated() {
        postValue(true)
    }

    override fun onDisconnected(message: String?) {
        postValue(false)
    }

    private fun updateConnection() {
        val isXMPPConnected = xmppConnectionObservable?.isXmppConnected ?: false
        postValue(isXMPPConnected)
    }
}

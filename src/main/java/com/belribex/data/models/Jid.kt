/*
 * Wraps an XMPP address and works out its bare form, name, host and validity once, when the object
 * is created.
 */
package com.belribex.data.models

import com.belribex.core.xmpp.isValidXmppAddress
import com.belribex.core.xmpp.parseXmppBareAddress
import com.belribex.core.xmpp.parseXmppHost
import com.belribex.core.xmpp.parseXmppName

/**
 * Helper class to wrap jid xmppAddress.
 */
data class Jid(
  val xmppAddress: String
) {
  val bare = xmppAddress.parseXmppBareAddress()
  /**
   * Name part of the address; single-chat checks require it to be an extension.
   */
  val extension = xmppAddress.parseXmppName()
  val isValid = xmppAddress.isValidXmppAddress()
  val isNotValid = !isValid
  val domain = xmppAddress.parseXmppHost()
}

package com.belribex.data.models

import com.belribex.core.isExtension
import com.belribex.core.isPhoneNumber
import com.belribex.core.xmpp.isValidXmppAddress
import com.belribex.core.xmpp.parseXmppHost

/**
 * Helper data class which contains information about chat / conference server configuration.
 */
data class ConferenceConfig(
  val groupChatDomain: String,
  val smsBotDomain: String
) {

  /**
   * If true then there is support for group chats (conferences) available for current chat config.
   */
  val isGroupChatsSupported: Boolean = groupChatDomain.isNotEmpty()
  /**
   * Keeps the text after the first dot, so "conference.example.com" gives "example.com"; with no
   * dot, indexOf is -1 and the whole string is kept.
   */
  val groupChatRoomDomain = groupChatDomain.substring(
    startIndex = groupChatDomain.indexOf(".") + 1,
    endIndex = groupChatDomain.length
  )

  /**
   * If true then there is support for SMS bot (sms conversations) available for current tenant.
   */
  val isSmsBotSupported: Boolean = smsBotDomain.isNotEmpty()

  /**
   * Returns true if the given [jid] is non-group chat xmppAddress. The validation is done by checking the jid xmppAddress structure,
   * xmppAddress domain must not belong to [groupChatDomain] and the jid name must be an extension number.
   */
  fun isSingleChatJid(jid: Jid): Boolean {
    // Short-circuits, so the extension is checked only for valid, non-group addresses.
    return jid.isValid && !isGroupChatJid(jid) && jid.extension.isExtension
  }

  /**
   * Returns true if the given [jid] is a group chat xmppAddress.
   */
  fun isGroupChatJid(jid: Jid): Boolean {
    return isGroupChatXmppAddress(jid.xmppAddress)
  }

  /**
   * Returns true if the given [xmppAddress] is a group chat (conference) xmppAddress.
   */
  fun isGroupChatXmppAddress(xmppAddress: String): Boolean {
    // The host must equal groupChatDomain exactly; subdomains or differing case do not match.
    return xmppAddress.isValidXmppAddress() && xmppAddress.parseXmppHost() == groupChatDomain
  }

  /**
   * Returns true if a user with [userOfficeNumber] and [licenseType] supports SMS conversations.
   */
  fun isSmsConversationAvailableFor(userOfficeNumber: String?, licenseType: String?): Boolean {
    // A null number or license gives false; the license match ignores case, so "Premium"
    // qualifies.
    return isSmsBotSupported &&
        userOfficeNumber?.isPhoneNumber == true &&
        licenseType?.lowercase() in listOf("business", "premium")
  }
}

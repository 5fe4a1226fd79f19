/*
 * Gives conversation extension elements the element name "conversation" and no namespace of their
 * own, and the provider matches on this name.
 */
package com.belribex.cti.service.xmpp.sms

import org.jivesoftware.smack.packet.ExtensionElement

interface SmsConversationElement : ExtensionElement {
    override fun getElementName(): String {
        return ELEMENT_NAME
    }

    override fun getNamespace(): String? {
        return null
    }

    companion object {
        const val ELEMENT_NAME = "conversation"
    }
}

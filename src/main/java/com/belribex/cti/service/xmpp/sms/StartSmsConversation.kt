/*
 * Builds one self-closing XML element whose from, to and name attributes carry the sender number,
 * recipient number and conversation title, with no child content.
 */
package com.belribex.cti.service.xmpp.sms

import org.jivesoftware.smack.util.XmlStringBuilder

class StartSmsConversation(
        private val fromNumber: String,
        private val toNumber: String,
        private val name: String
) : SmsConversationElement {

    override fun toXML(): CharSequence {
        return XmlStringBuilder(this).apply {
            optAttribute("from", fromNumber)
            optAttribute("to", toNumber)
            optAttribute("name", name)
            closeEmptyElement()
        }
    }

}

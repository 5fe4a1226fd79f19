/*
 * Builds a set-type IQ whose kite manager query holds one empty delivered element carrying the
 * chat jid and a message id.
 */
package com.belribex.cti.service.xmpp.kite

import com.belribex.cti.data.chat.IChat

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

internal class KiteIncomingMessageDeliveredIQ(val chat: IChat, val msgId: String): IQ("query", Kite.NS_KITE_MANAGER) {
    init {
        this.type = Type.set
    }

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Ends the query start tag so the delivered element is written inside it.
        xml.rightAngleBracket()
        xml.element(object: NamedElement {
            override fun getElementName(): String {
                return "delivered"
            }

            // optAttribute leaves out any attribute whose value is null.
            override fun toXML(): CharSequence {
                return XmlStringBuilder(this)
                    .optAttribute("jid", chat.jid)
                    .optAttribute("id", msgId)
                    .closeEmptyElement();
            }
        })
        return xml
    }

    override fun addCommonAttributes(xml: XmlStringBuilder) {
        // Writes an explicit jabber:client namespace on the iq element ahead of the attributes the
        // superclass adds.
        xml.xmlnsAttribute("jabber:client")
        super.addCommonAttributes(xml)
    }
}

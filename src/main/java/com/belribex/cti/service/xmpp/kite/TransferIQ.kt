/*
 * Builds a set-type IQ whose kite manager query holds one empty transfer element, e.g. <transfer
 * jid="kiteJid" to="toExtension"/>, naming a kite jid and a target extension.
 */
package com.belribex.cti.service.xmpp.kite

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

internal class TransferIQ(
    val kiteJid: String,
    val toExtension: String,
) : IQ("query", Kite.NS_KITE_MANAGER) {

    init {
        type = Type.set
    }

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Ends the query start tag so the transfer child is written inside it.
        buf.rightAngleBracket()
        buf.element(object : NamedElement {
            override fun getElementName(): String {
                return ELEMENT_TRANSFER
            }

            override fun toXML(): CharSequence {
                return XmlStringBuilder(this)
                    .optAttribute("jid", kiteJid)
                    .optAttribute("to", toExtension)
                    .closeEmptyElement();
            }
        })
        return buf
    }

    override fun addCommonAttributes(xml: XmlStringBuilder) {
        // Adds an explicit jabber:client namespace before the superclass writes its common
        // attributes.
        xml.xmlnsAttribute("jabber:client")
        super.addCommonAttributes(xml)
    }

    companion object {
        const val ELEMENT_TRANSFER = "transfer"
    }
}

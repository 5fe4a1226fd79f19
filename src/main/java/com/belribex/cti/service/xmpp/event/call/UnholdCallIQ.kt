/*
 * Builds a set IQ for the urn:belribex:ami query namespace whose child is one empty element named
 * by ELEMENT_HOLD, with the channel as its only attribute. The outer iq element also gets an
 * explicit jabber:client namespace, written before the common attributes.
 */
package com.belribex.cti.service.xmpp.event.call

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

/**
 * Asks the server to unhold one channel, sent as a set IQ in the urn:belribex:ami query namespace.
 */
class UnholdCallIQ(
    val channel: String
) : IQ("query", "urn:belribex:ami") {

    /**
     * Forced to set in init, so callers never choose the IQ type.
     */
    init {
        type = Type.set
    }

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // The query start tag is closed before the child is appended, so the child is written as
        // content of the query element.
        buf.rightAngleBracket()
        buf.element(object : NamedElement {
            override fun toXML(): CharSequence {
                return XmlStringBuilder(this).apply {
                    optAttribute("channel", channel)
                    closeEmptyElement()
                }
            }

            override fun getElementName(): String {
                return ELEMENT_HOLD
            }
        })
        return buf
    }

    override fun addCommonAttributes(xml: XmlStringBuilder) {
        // Written first, so xmlns comes before the id, to, from and type attributes that the
        // superclass adds.
        xml.xmlnsAttribute("jabber:client")
        super.addCommonAttributes(xml)
    }


    companion object {
        const val ELEMENT_HOLD = "unhold"
    }
}

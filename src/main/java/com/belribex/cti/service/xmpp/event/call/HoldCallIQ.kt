/*
 * Sends a set request that puts the call on a channel on hold. It holds one empty hold element
 * with a channel attribute inside the urn:belribex:ami query.
 */
package com.belribex.cti.service.xmpp.event.call

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

class HoldCallIQ(
    private val channel: String
) : IQ("query", CallEventExtension.NS_BELRIBEX_AMI) {
    companion object {
        const val ELEMENT_HOLD = "hold"
    }

    init {
        type = Type.set
    }

    fun getChannel() = channel

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Closes the query start tag so that the hold element becomes its child.
        buf.rightAngleBracket()
        buf.element(object : NamedElement {
            override fun getElementName() = ELEMENT_HOLD

            override fun toXML(): CharSequence {
                val xml = XmlStringBuilder(this)

                xml.optAttribute(CallEventExtension.ATTR_CHANNEL, getChannel())
                xml.closeEmptyElement()

                return xml
            }

        })
        return buf
    }


    override fun addCommonAttributes(xml: XmlStringBuilder) {
        // xmlns='jabber:client' is written first, ahead of the attributes the base IQ adds.
        xml.xmlnsAttribute("jabber:client")
        super.addCommonAttributes(xml)
    }
}

/*
 * Sends a set request that plays one DTMF digit on a channel. It is written as an empty dtmf
 * element with channel and digit attributes inside the urn:belribex:ami query.
 */
package com.belribex.cti.service.xmpp.event.call

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

class DTMFCallIQ(
    private val channel: String,
    private val digit: Char
) : IQ("query", CallEventExtension.NS_BELRIBEX_AMI) {
    companion object {
        const val ELEMENT_DTMF = "dtmf"
    }

    init {
        type = Type.set
    }

    fun getC() = digit

    fun getChannel() = channel

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Ends the query start tag so the dtmf element is placed inside the query body.
        buf.rightAngleBracket()
        buf.element(object : NamedElement {
            override fun getElementName() = ELEMENT_DTMF

            override fun toXML(): CharSequence {
                val xml = XmlStringBuilder(this)

                xml.optAttribute(CallEventExtension.ATTR_CHANNEL, getChannel())
                // The Char becomes a one-character string, so '5' gives digit='5'. Any Char is
                // written as given.
                xml.optAttribute(CallEventExtension.ATTR_DIGIT, getC().toString())
                xml.closeEmptyElement()

                return xml
            }

        })
        return buf
    }


    override fun addCommonAttributes(xml: XmlStringBuilder) {
        xml.xmlnsAttribute("jabber:client")
        super.addCommonAttributes(xml)
    }
}

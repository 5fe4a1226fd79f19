/*
 * Sends a set request that forwards the call on a channel. The query holds one empty forward
 * element with the channel, a to attribute taken from extension, and a fixed context of
 * switchcalls.
 */
package com.belribex.cti.service.xmpp.event.call

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

class ContinuityCallToAnyIQ(
    private val channel: String,
    private val extension: String
) : IQ("query", CallEventExtension.NS_BELRIBEX_AMI) {
    companion object {
        const val ELEMENT_FORWARD = "forward"
    }

    init {
        // Sent as set instead of IQ's default get, like every command IQ here.
        type = Type.set
    }

    fun getChannel() = channel

    fun getExtension() = extension

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        buf.rightAngleBracket()
        buf.element(object : NamedElement {
            override fun getElementName() = ELEMENT_FORWARD

            override fun toXML(): CharSequence {
                val xml = XmlStringBuilder(this)

                xml.optAttribute(CallEventExtension.ATTR_CHANNEL, getChannel())
                xml.optAttribute(CallEventExtension.ATTR_TO, getExtension())
                // The context never changes; only the channel and destination differ from one
                // request to the next.
                xml.optAttribute(CallEventExtension.ATTR_CONTEXT, "switchcalls")
                xml.closeEmptyElement()

                return xml
            }

        })
        return buf
    }


    override fun addCommonAttributes(xml: XmlStringBuilder) {
        // Placed before super so that xmlns comes first on the iq start tag.
        xml.xmlnsAttribute("jabber:client")
        super.addCommonAttributes(xml)
    }
}

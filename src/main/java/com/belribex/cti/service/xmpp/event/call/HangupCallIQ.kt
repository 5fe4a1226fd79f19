/*
 * Sends a set request that hangs up the call on a channel, as <query
 * xmlns='urn:belribex:ami'><hangup channel=…/></query>. The enclosing iq tag also carries
 * xmlns='jabber:client'.
 */
package com.belribex.cti.service.xmpp.event.call

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

class HangupCallIQ(
    private val channel: String
) : IQ("query", CallEventExtension.NS_BELRIBEX_AMI) {
    companion object {
        const val ELEMENT_HANGUP = "hangup"
    }

    init {
        // The command is sent as set instead of the default get type.
        type = Type.set
    }

    fun getChannel() = channel

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        buf.rightAngleBracket()
        buf.element(object : NamedElement {
            override fun getElementName() = ELEMENT_HANGUP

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
        // Called before super so that the namespace comes before the base attributes on the iq
        // tag.
        xml.xmlnsAttribute("jabber:client")
        super.addCommonAttributes(xml)
    }
}

/*
 * Sends a set request that answers a call. Smack opens the query tag, getIQChildElementBuilder
 * adds one empty answer element with the channel and device values, and Smack then closes the
 * query. The outer iq tag also gets a jabber:client namespace.
 */
package com.belribex.cti.service.xmpp.event.call

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

/**
 * Command IQ that answers the call on channel from deviceId, sent as <query
 * xmlns='urn:belribex:ami'><answer channel=… device=…/></query>.
 */
class AnswerCallIQ(
    private val channel: String,
    private val deviceId: String
) : IQ("query", CallEventExtension.NS_BELRIBEX_AMI) {
    companion object {
        const val ELEMENT_ANSWER = "answer"
    }

    init {
        // IQ starts as a get request, so each command here switches to set in init.
        type = Type.set
    }

    fun getChannel() = channel

    fun getDeviceId() = deviceId

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Closes the query start tag so the answer element is written as its content instead of
        // inside the tag.
        buf.rightAngleBracket()
        buf.element(object : NamedElement {
            override fun getElementName() = ELEMENT_ANSWER

            override fun toXML(): CharSequence {
                val xml = XmlStringBuilder(this)

                xml.optAttribute(CallEventExtension.ATTR_CHANNEL, getChannel())
                xml.optAttribute(CallEventExtension.ATTR_DEVICE, getDeviceId())
                xml.closeEmptyElement()

                return xml
            }

        })
        return buf
    }


    override fun addCommonAttributes(xml: XmlStringBuilder) {
        // Called before super so that xmlns comes first on the iq start tag, ahead of the
        // attributes the base class writes.
        xml.xmlnsAttribute("jabber:client")
        super.addCommonAttributes(xml)
    }
}

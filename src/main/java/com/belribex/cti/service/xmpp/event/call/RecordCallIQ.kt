/*
 * Sends a set request that starts or stops recording on a channel. The child element is named by
 * whatever string the caller passes as element, and channel is its only attribute.
 */
package com.belribex.cti.service.xmpp.event.call

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

class RecordCallIQ(
    private val element: String,
    private val channel: String
) : IQ("query", CallEventExtension.NS_BELRIBEX_AMI) {
    companion object {
        /**
         * These are the two element names defined here: record-start gives <record-start
         * channel=…/> and record-stop gives <record-stop channel=…/>.
         */
        const val ELEMENT_RECORD_START = "record-start"
        const val ELEMENT_RECORD_STOP = "record-stop"
    }

    init {
        type = Type.set
    }

    fun getChannel() = channel

    fun getElement() = element

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        buf.rightAngleBracket()
        buf.element(object : NamedElement {
            // The string is used unchanged as the tag name; nothing limits it to the two
            // constants.
            override fun getElementName() = getElement()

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
        xml.xmlnsAttribute("jabber:client")
        super.addCommonAttributes(xml)
    }
}

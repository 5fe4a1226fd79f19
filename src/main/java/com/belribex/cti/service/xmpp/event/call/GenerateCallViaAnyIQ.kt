/*
 * Sends a set request that starts a call to a number. The query holds an empty originate element
 * whose only attribute is to. Unlike DeviceIQ, it sends no device or type attribute.
 */
package com.belribex.cti.service.xmpp.event.call

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

class GenerateCallViaAnyIQ(
    private val number: String
) : IQ("query", CallEventExtension.NS_BELRIBEX_AMI) {

    init {
        type = Type.set
    }

    fun getNumber() = number

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Closes the query start tag first; without this, the originate element would be written
        // inside that tag.
        buf.rightAngleBracket()
        buf.element(object : NamedElement {
            override fun getElementName() = CallEventExtension.ELEMENT_ORIGINATE

            override fun toXML(): CharSequence {
                val xml = XmlStringBuilder(this)

                xml.optAttribute(CallEventExtension.ATTR_TO, getNumber())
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

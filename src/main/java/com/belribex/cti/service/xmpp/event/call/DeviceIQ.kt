/*
 * Sends a set request that originates a refer to a device. The query holds one empty originate
 * element: to comes from toNumber, device from deviceId, and type is always refer.
 */
package com.belribex.cti.service.xmpp.event.call

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

/**
 * Devices request iq
 *
 * <iq type='set'>
 *      <query xmlns='urn:belribex:ami'>
 *          <originate to='continuitycall' device='device-id' type='refer' />
 *      </query>
 *  </iq>
 */
class DeviceIQ(private val deviceId: String, private val toNumber: String = "continuitycall") : IQ("query", CallEventExtension.NS_BELRIBEX_AMI) {
    init {
        type = Type.set
    }

    fun getDeviceId() = deviceId

    fun getToNumber(): String {
        return toNumber
    }

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        buf.rightAngleBracket()
        buf.element(object : NamedElement {
            override fun getElementName() = CallEventExtension.ELEMENT_ORIGINATE

            override fun toXML(): CharSequence {
                val xml = XmlStringBuilder(this)

                // toNumber defaults to continuitycall, so passing only deviceId produces the XML
                // shown in the class comment.
                xml.optAttribute(CallEventExtension.ATTR_TO, getToNumber())
                xml.optAttribute(CallEventExtension.ATTR_DEVICE, deviceId)
                // This type attribute belongs to originate and is separate from the iq type set in
                // init.
                xml.optAttribute(CallEventExtension.ATTR_TYPE, "refer")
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

/*
 * Serializes an empty query element in the kite manager namespace whose only added attribute is
 * type close-session, e.g. <query xmlns="urn:belribex:kite:manager" type="close-session"/>.
 */
package com.belribex.cti.service.xmpp.kite

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.util.XmlStringBuilder

internal class CloseSessionQueryExtension : ExtensionElement {
    override fun getElementName(): String = "query"
    override fun getNamespace(): String = "urn:belribex:kite:manager"

    override fun toXML(): CharSequence {
        val xml = XmlStringBuilder(this)
            .attribute("type", "close-session")
            .closeEmptyElement()

        return xml
    }
}

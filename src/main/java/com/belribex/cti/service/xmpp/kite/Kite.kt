/*
 * Represents a kite element with a type, a jid and an optional name: toXML writes it as one empty
 * element, and the nested Provider rebuilds it from the attributes of a parsed start tag.
 */
package com.belribex.cti.service.xmpp.kite

import java.io.IOException

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal class Kite(val type: String, val jid: String, val name: String?) : ExtensionElement {
    override fun getElementName() = ELEMENT_NAME
    override fun getNamespace() = NS_KITE

    /**
     * Values are inserted without escaping, and a null name is omitted.
     */
    override fun toXML(): String {
        val nameAttr = if (name != null) " name=\"$name\"" else ""
        return "<kite xmlns=\"urn:belribex:kite\" type=\"$type\" jid=\"$jid\"$nameAttr/>"
    }

    companion object {
        const val ELEMENT_NAME = "kite"
        const val NS_KITE = "urn:belribex:kite"
        /**
         * Namespace of the query IQs built in this package.
         */
        const val NS_KITE_MANAGER = "urn:belribex:kite:manager"
    }

    class Provider : ExtensionElementProvider<Kite>() {
        @Throws(XmlPullParserException::class, IOException::class)
        override fun parse(parser: XmlPullParser, initialDepth: Int): Kite {
            val type = parser.getAttributeValue(null, "type")
            val jid = parser.getAttributeValue(null, "jid")
            val name = parser.getAttributeValue(null, "name")
            // Leaves the start tag and advances to the next end tag, which for an empty kite
            // element is its own closing tag.
            parser.next()

            while (parser.eventType != XmlPullParser.END_TAG) {
                parser.next()
            }

            // A missing type or jid attribute makes !! throw NullPointerException.
            return Kite(type!!, jid!!, name)
        }
    }
}

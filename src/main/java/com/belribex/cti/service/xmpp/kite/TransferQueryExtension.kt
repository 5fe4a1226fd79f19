/*
 * Serializes a standalone query extension in the kite manager namespace holding one empty transfer
 * element with only a to attribute, e.g. <query xmlns="urn:belribex:kite:manager"
 * type="set"><transfer to="toExtension"/></query>.
 */
package com.belribex.cti.service.xmpp.kite

import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.NamedElement
import org.jivesoftware.smack.util.XmlStringBuilder

internal class TransferQueryExtension(val toExtension: String) : ExtensionElement {
        override fun getElementName(): String = "query"
        override fun getNamespace(): String = "urn:belribex:kite:manager"

        override fun toXML(): CharSequence {
            // Here type set is a plain attribute of the query element itself, not an IQ type.
            val xml = XmlStringBuilder(this)
                .attribute("type", "set")
                .rightAngleBracket()
                .element(object : NamedElement {
                    override fun getElementName(): String {
                        return "transfer"
                    }

                    // Because toExtension is non-null, the to attribute is always written.
                    override fun toXML(): CharSequence {
                        return XmlStringBuilder(this)
                            .optAttribute("to", toExtension)
                            .closeEmptyElement();
                    }
                })
                .closeElement(elementName)

            return xml
        }
    }

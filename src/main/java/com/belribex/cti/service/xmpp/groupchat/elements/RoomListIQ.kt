/*
 * Builds a set query IQ asking for one page of the room list, sized by max and positioned by after
 * or before.
 */
package com.belribex.cti.service.xmpp.groupchat.elements

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smackx.rsm.packet.RSMSet

class RoomListIQ(toValue: String, val max: Int, val after: String?, val before: String?) : IQ(ElementName, Namespace) {

    init {
        type = Type.set
        to = toValue
    }

    override fun getIQChildElementBuilder(buf: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        buf.rightAngleBracket()
        // Only after, before and max are passed; the -1 and null arguments leave the other
        // result-set fields out.
        buf.element(RSMSet(after, before, -1, -1, null, max, null, -1))
        return buf
    }

    companion object {
        const val Namespace = "p1:room:list"
        const val ElementName = "query"
    }

}

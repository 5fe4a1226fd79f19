/*
 * Holds one parsed event element: its type attribute and the CallInfo list that CallEventProvider
 * builds from its call children. The companion holds the namespace, element names and attribute
 * names. The provider reads them from incoming events, and every command IQ in this package writes
 * them into outgoing queries.
 */
package com.belribex.cti.service.xmpp.event.call

import com.belribex.cti.service.callevent.CallInfo
import org.jivesoftware.smack.packet.DefaultExtensionElement

/**
 * Packet extension for &lt;event&gt; elements carrying &lt;call&gt; entries.
 */
class CallEventExtension(
    private val type: String,
    private val callsInfo : List<CallInfo>
) : DefaultExtensionElement(ELEMENT_EVENT, NS_BELRIBEX_AMI) {

    fun getCallsInfo() = callsInfo

    /**
     * This is the raw type attribute of the event, or empty when it is missing. The same string is
     * also passed into each CallInfo.
     */
    fun getType() = type

    companion object {
        /**
         * This namespace is used by incoming event elements and by the query element of every
         * command IQ.
         */
        const val NS_BELRIBEX_AMI = "urn:belribex:ami"
        const val ELEMENT_EVENT = "event"
        const val ELEMENT_CALL = "call"
        const val ELEMENT_ORIGINATE = "originate"
        const val ELEMENT_HANGUP_CAUSE = "hangup-cause"

        const val ATTR_TYPE = "type"
        const val ATTR_CHANNEL = "channel"
        const val ATTR_ID = "id"
        const val ATTR_STATE = "state"
        const val ATTR_DURATION = "duration"
        const val ATTR_CONNECTED_LINE_NAME = "connected_line_name"
        const val ATTR_CONNECTED_LINE_NUM = "connected_line_num"
        const val ATTR_DIRECTION = "direction"
        const val ATTR_TO = "to"
        const val ATTR_LANG = "lang"
        const val ATTR_RECORD = "record"
        const val ATTR_DIGIT = "digit"
        const val ATTR_CAUSE = "cause"
        const val ATTR_CAUSE_TXT = "cause-txt"
        const val ATTR_DEVICE = "device"
        const val ATTR_CONTEXT = "context"
        const val ATTR_MOBILITY = "mobility"
        const val ATTR_DESTINATION_TYPE = "destination_type"
    }
}

/*
 * Turns an incoming event element into a CallEventExtension by pulling parser events until the
 * event end tag. Each call start tag creates a new CallInfo from its attributes. A following
 * hangup-cause tag sets the cause on that current CallInfo, and the call end tag adds it to the
 * list.
 */
package com.belribex.cti.service.xmpp.event.call

import com.belribex.cti.service.callevent.CallInfo
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser

/**
 * PacketExtension provider implementation for &lt;event&gt; stanzas.
 */
class CallEventProvider : ExtensionElementProvider<CallEventExtension>() {
    override fun parse(parser: XmlPullParser, initialDepth: Int): CallEventExtension {
        // Read while the parser is still on the event start tag. A missing type gives an empty
        // string, which is copied into every CallInfo.
        val type = parser.getAttributeValue(null, CallEventExtension.ATTR_TYPE) ?: ""
        val callsInfo = ArrayList<CallInfo>()
        // Used only as a stop flag: the event end tag sets it to 1, which ends the loop.
        var depth = 0
        var info: CallInfo? = null
        while (depth == 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> {
                    if (parser.name == CallEventExtension.ELEMENT_CALL) {
                        if (info != null) {
                            // For <event type='x'><call id='1'/><call id='2'/></event> this runs
                            // twice and gives two entries, both of type x.
                            callsInfo.add(info)
                        }
                    } else if (parser.name == CallEventExtension.ELEMENT_EVENT) {
                        depth = 1
                    }
                }
                XmlPullParser.START_TAG -> {
                    if (parser.name == CallEventExtension.ELEMENT_CALL) {
                        info = CallInfo(type).apply {
                            channel = parser.getAttributeValue(null, CallEventExtension.ATTR_CHANNEL) ?: ""
                            remoteCallId = parser.getAttributeValue(null, CallEventExtension.ATTR_ID) ?: ""
                            state = parser.getAttributeValue(null, CallEventExtension.ATTR_STATE) ?: ""
                            // If the duration is missing the value is 0. A non-numeric duration
                            // makes toInt throw NumberFormatException, which ends the whole parse.
                            duration = parser.getAttributeValue(null, CallEventExtension.ATTR_DURATION)?.toInt() ?: 0
                            phoneNumber = parser.getAttributeValue(null, CallEventExtension.ATTR_CONNECTED_LINE_NUM) ?: ""
                            name = parser.getAttributeValue(null, CallEventExtension.ATTR_CONNECTED_LINE_NAME) ?: ""
                            direction = parser.getAttributeValue(null, CallEventExtension.ATTR_DIRECTION) ?: ""
                            // Only the exact value on marks the call as recording; off, ON or a
                            // missing attribute all give false.
                            isRecordingCall = parser.getAttributeValue(null, CallEventExtension.ATTR_RECORD) == "on"
                            destinationType = parser.getAttributeValue(null, CallEventExtension.ATTR_DESTINATION_TYPE) ?: ""
                        }
                    } else if (parser.name == CallEventExtension.ELEMENT_HANGUP_CAUSE) {
                        // Skipped while no call has started yet. A missing cause leaves null
                        // instead of a default number.
                        info?.cause = parser.getAttributeValue(null, CallEventExtension.ATTR_CAUSE)?.toInt()
                        info?.causeMessage = parser.getAttributeValue(null, CallEventExtension.ATTR_CAUSE_TXT) ?: ""
                    }
                }
            }
        }

        return CallEventExtension(type, callsInfo)
    }
}

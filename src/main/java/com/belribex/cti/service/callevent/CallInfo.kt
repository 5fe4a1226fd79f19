/*
 * Holds one call event's fields, filled by assignment after construction, and maps its textual
 * state and direction onto linphone call state and direction enums.
 */
package com.belribex.cti.service.callevent

class CallInfo(val eventType: String) {
    var channel: String = ""
    var remoteCallId: String = ""
    var state: String = ""
    var duration = 0
    var phoneNumber: String = ""
    var name: String = ""
    var direction: String = ""
    var destinationType: String = ""
    var cause: Int? = null
    var causeMessage: String = ""
    var isRecordingCall = false

    fun isRingState() = "ring" == state
    override fun toString(): String {
        return "CallInfo(eventType='$eventType', channel='$channel', remoteCallId='$remoteCallId', state='$state', duration=$duration, phoneNumber='$phoneNumber', name='$name', direction='$direction', destinationType='$destinationType', cause=$cause, causeMessage='$causeMessage', isRecordingCall=$isRecordingCall)"
    }

    fun isService() = "service" == destinationType
    /**
     * Returns the text between the first slash and the first hyphen, e.g. "SIP/201-0000a" gives
     * "201"; channel must contain a hyphen at or after the slash, or substring throws.
     */
    fun getExtension() = channel
        .substring(channel.indexOf("/") + 1, channel.indexOf("-"))

    /**
     * Starts from Released; "ring" becomes OutgoingInit only for outgoing calls, so an incoming
     * ring stays Released; "up" gives StreamsRunning and "hold" gives Paused.
     */
    fun getCallState(): org.linphone.core.Call.State? {
        var callState: org.linphone.core.Call.State? = org.linphone.core.Call.State.Released
        if ("ring" == state) {
            if (getCallDirection() == org.linphone.core.Call.Dir.Outgoing) {
                callState = org.linphone.core.Call.State.OutgoingInit
            }
        } else if ("up" == state) {
            callState = org.linphone.core.Call.State.StreamsRunning
        } else if ("hold" == state) {
            callState = org.linphone.core.Call.State.Paused
        }
        return callState
    }

    /**
     * Any direction other than exactly "incoming", including an empty string, counts as Outgoing.
     */
    fun getCallDirection(): org.linphone.core.Call.Dir {
        var callDirection = org.linphone.core.Call.Dir.Outgoing
        if ("incoming" == direction) {
            callDirection = org.linphone.core.Call.Dir.Incoming
        }
        return callDirection
    }
}

/* Stand-in for the SIP engine's CallLog (org.linphone.core): the record of one ended call. */
package org.linphone.core;

public class CallLog {
    private final Call.Dir dir;
    private final Call.Status status;
    private final Address from;
    private final Address to;
    private final long startDate;
    private final int duration;
    private final String callId;

    CallLog(Call.Dir dir, Call.Status status, Address from, Address to, long startDate, int duration, String callId) {
        this.dir = dir;
        this.status = status;
        this.from = from;
        this.to = to;
        this.startDate = startDate;
        this.duration = duration;
        this.callId = callId;
    }

    public Call.Dir getDir() {
        return dir;
    }

    public Call.Status getStatus() {
        return status;
    }

    public Address getFromAddress() {
        return from;
    }

    public Address getToAddress() {
        return to;
    }

    /** The far end: the callee of an outgoing call, the caller of an incoming one. */
    public Address getRemoteAddress() {
        return dir == Call.Dir.Outgoing ? to : from;
    }

    /** When the call began, in milliseconds since the epoch. */
    public long getStartDate() {
        return startDate;
    }

    /** How long the call was connected, in seconds. */
    public int getDuration() {
        return duration;
    }

    public String getCallId() {
        return callId;
    }
}

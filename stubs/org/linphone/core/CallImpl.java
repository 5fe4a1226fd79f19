/*
 * Stand-in for the SIP engine's Call (org.linphone.core): one call's state, kept in memory. Every
 * change goes through the CoreImpl, which reports it to the CoreListeners; no media flows.
 */
package org.linphone.core;

import java.util.UUID;

class CallImpl implements Call {
    /** The app's wrappers read this field by reflection; the stand-in has no native object. */
    private long nativePtr;
    private final CoreImpl core;
    private final Dir dir;
    private final Address remote;
    private final Address local;
    private final String callId = UUID.randomUUID().toString();
    private final long startTime = System.currentTimeMillis();
    private long connectedTime;
    private int endDuration = -1;
    private State state = State.Idle;
    private State transferState = State.Idle;
    private CallParamsImpl params;
    private final CallParamsImpl remoteParams = new CallParamsImpl();
    private Reason reason = Reason.None;
    private CallLog callLog;
    private Object userData;
    private boolean cameraEnabled = true;
    private boolean recording;
    private String referTo;
    private Call transferTarget;
    private final StringBuilder sentDtmfs = new StringBuilder();

    CallImpl(CoreImpl core, Dir dir, Address remote, Address local, CallParams params) {
        this.core = core;
        this.dir = dir;
        this.remote = remote;
        this.local = local;
        this.params = CallParamsImpl.from(params);
    }

    // ---- bookkeeping used by CoreImpl ----

    void setState(State state) {
        this.state = state;
    }

    void setTransferState(State state) {
        this.transferState = state;
    }

    boolean isEnded() {
        return state == State.End || state == State.Released || state == State.Error;
    }

    boolean isConnected() {
        return connectedTime > 0;
    }

    void markConnected() {
        if (connectedTime == 0) connectedTime = System.currentTimeMillis();
    }

    void setReason(Reason reason) {
        this.reason = reason;
    }

    void setReferTo(String referTo, Call target) {
        this.referTo = referTo;
        this.transferTarget = target;
    }

    /** Freezes the duration and makes the call's log. */
    CallLog finish(Status status) {
        endDuration = getDuration();
        Address from = dir == Dir.Outgoing ? local : remote;
        Address to = dir == Dir.Outgoing ? remote : local;
        callLog = new CallLog(dir, status, from, to, startTime, endDuration, callId);
        return callLog;
    }

    void applyParams(CallParams newParams) {
        if (newParams != null) params = CallParamsImpl.from(newParams);
    }

    /** The DTMF digits sent on this call so far, in order (for tests: the far end's view). */
    public String getSentDtmfs() {
        return sentDtmfs.toString();
    }

    /** Whether recording was started and not yet stopped. */
    public boolean isRecording() {
        return recording;
    }

    // ---- Call ----

    @Override
    public Core getCore() {
        return core;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public Dir getDir() {
        return dir;
    }

    @Override
    public Address getRemoteAddress() {
        return remote;
    }

    @Override
    public String getRemoteAddressAsString() {
        return remote == null ? null : remote.asString();
    }

    /**
     * Gives the remote address's URI, where the engine gives the Contact the far end sent, which
     * can name another host.
     */
    @Override
    public String getRemoteContact() {
        return remote == null ? null : remote.asStringUriOnly();
    }

    @Override
    public Address getToAddress() {
        return dir == Dir.Outgoing ? remote : local;
    }

    /** Seconds since the call was connected; 0 before. */
    @Override
    public int getDuration() {
        if (endDuration >= 0) return endDuration;
        return connectedTime == 0 ? 0 : (int) ((System.currentTimeMillis() - connectedTime) / 1000);
    }

    /** The engine keeps a call's log from its start (its SIP call id); status and duration are final once it ends. */
    @Override
    public CallLog getCallLog() {
        // Until finish runs, each call here builds a new log reading Aborted, unlike the engine,
        // which hands back the same log object and updates it.
        if (callLog != null) return callLog;
        return new CallLog(dir, Status.Aborted, dir == Dir.Outgoing ? local : remote, dir == Dir.Outgoing ? remote : local, startTime, getDuration(), callId);
    }

    @Override
    public CallParams getParams() {
        return params;
    }

    @Override
    public void setParams(CallParams params) {
        applyParams(params);
    }

    @Override
    public CallParams getCurrentParams() {
        return params;
    }

    /**
     * Always the defaults made at creation; nothing here fills them from the far end, unlike the
     * engine.
     */
    @Override
    public CallParams getRemoteParams() {
        return remoteParams;
    }

    @Override
    public Reason getReason() {
        return reason;
    }

    @Override
    public CallStats getStats(StreamType stream) {
        return new CallStatsImpl(stream);
    }

    /** 5 (the best) while media would flow, else 0. */
    @Override
    public float getCurrentQuality() {
        // A fixed rating; the engine's rating follows measured media conditions.
        return state == State.StreamsRunning ? 5f : 0f;
    }

    @Override
    public float getAverageQuality() {
        return getCurrentQuality();
    }

    @Override
    public void accept() {
        core.accept(this, null);
    }

    @Override
    public void acceptWithParams(CallParams params) {
        core.accept(this, params);
    }

    @Override
    public void decline(Reason reason) {
        core.decline(this, reason);
    }

    @Override
    public void terminate() {
        core.end(this, false);
    }

    @Override
    public void pause() {
        core.pause(this);
    }

    @Override
    public void resume() {
        core.resume(this);
    }

    @Override
    public void update(CallParams params) {
        core.update(this, params);
    }

    @Override
    public void acceptUpdate(CallParams params) {
        core.acceptUpdate(this, params);
    }

    @Override
    public void transfer(String to) {
        core.transfer(this, to, null);
    }

    @Override
    public void transferToAnother(Call target) {
        core.transfer(this, target == null ? null : target.getRemoteAddressAsString(), target);
    }

    @Override
    public State getTransferState() {
        return transferState;
    }

    @Override
    public boolean hasTransferPending() {
        return transferState != State.Idle && transferState != State.Connected && transferState != State.Error;
    }

    @Override
    public String getReferTo() {
        return referTo;
    }

    @Override
    public Call getTransferTargetCall() {
        return transferTarget;
    }

    /**
     * Always null: a call made by a transfer records no transferer here, unlike the engine.
     */
    @Override
    public Call getTransfererCall() {
        return null;
    }

    @Override
    public Call getReplacedCall() {
        return null;
    }

    @Override
    public void sendDtmf(char dtmf) {
        sentDtmfs.append(dtmf);
    }

    @Override
    public void sendDtmfs(String dtmfs) {
        if (dtmfs != null) sentDtmfs.append(dtmfs);
    }

    @Override
    public void enableCamera(boolean enable) {
        cameraEnabled = enable;
    }

    @Override
    public boolean cameraEnabled() {
        return cameraEnabled;
    }

    /**
     * Only sets the flag; no file is written, unlike the engine, which records to the file named
     * in the call's params.
     */
    @Override
    public void startRecording() {
        recording = true;
    }

    @Override
    public void stopRecording() {
        recording = false;
    }

    @Override
    public Object getUserData() {
        return userData;
    }

    @Override
    public void setUserData(Object data) {
        userData = data;
    }
}

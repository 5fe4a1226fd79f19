/*
 * Presents a call known either as a linphone Call (callPtr) or as a CTI CallInfo record
 * (callInfoPtr) behind the single Call interface. When callPtr is set, most methods forward to it;
 * without it, getters return null, 0 or false and most commands do nothing. Hold, resume, DTMF,
 * hang-up and recording instead go out as ObserverService events on the CallInfo channel, and some
 * also report a state change through LinphoneManager.onCallStateChangedProcess. setState keeps a
 * local state and start time, and on StreamsRunning starts a timer that samples quality into a
 * window of up to seven values. checkLastQuality turns that window into curCallQuality and can
 * play an off-hook sound.
 */
package org.linphone;

import android.util.Log;

import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.callevent.CallInfo;
import com.belribex.cti.webrtc.WebRtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallListener;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.ChatRoom;
import org.linphone.core.Conference;
import org.linphone.core.Core;
import org.linphone.core.ErrorInfo;
import org.linphone.core.InfoMessage;
import org.linphone.core.Player;
import org.linphone.core.Reason;
import org.linphone.core.StreamType;

/**
 * Implements Call so callers can treat CTI-only calls and linphone calls the same way; getState,
 * getDir and getDuration use callPtr first and fall back to the local fields.
 */
public class CTICall implements Call {
    /**
     * Null for calls known only through CallInfo; most methods test this field to choose between
     * forwarding and the CTI fallback.
     */
    private Call callPtr;
    /**
     * Cached from callPtr.toString() each time a non-null callPtr is stored; it is not cleared
     * when callPtr later becomes null.
     */
    private String callPtrName;
    private Dir dir;
    private String remoteExtension;
    /**
     * Returned by getState only while callPtr is null.
     */
    private State state;
    private String callId;
    /**
     * Base number of seconds that getDuration adds to the time elapsed since timeCreate for
     * CallInfo-backed calls.
     */
    private int duration = 0;
    private CallInfo callInfoPtr;
    /**
     * Milliseconds timestamp, reset on every setState to StreamsRunning or Paused.
     */
    private long timeCreate = 0;
    private Timer timer;
    /**
     * Time of the last off-hook sound, used to allow at most one sound per two seconds.
     */
    private long lastTimePlayedOffHook;

    /**
     * Debug dump of every field, ending in a newline; it prints averageQualityList and
     * curCallQuality even though they are declared further down.
     */
    public String log() {
        return "CTICall{" +
                "callPtr=" + callPtr +
                ", callPtrName='" + callPtrName + '\'' +
                ", dir=" + dir +
                ", remoteExtension='" + remoteExtension + '\'' +
                ", state=" + state +
                ", callId='" + callId + '\'' +
                ", duration=" + duration +
                ", callInfoPtr=" + callInfoPtr +
                ", timeCreate=" + timeCreate +
                ", timer=" + timer +
                ", lastTimePlayedOffHook=" + lastTimePlayedOffHook +
                ", averageQualityList=" + averageQualityList +
                ", curCallQuality=" + curCallQuality +
                '}' + "\n";
    }

    /**
     * Sliding window of quality samples, at most seven, filled by the timer and emptied by
     * cancelTimer.
     */
    private List<Integer> averageQualityList = new ArrayList<>();
    /**
     * Starts at 100 and keeps that value until at least three samples exist; after that it holds
     * the window mean, or 0 when the last three samples average zero or less.
     */
    private int curCallQuality = 100;

    /**
     * CallInfo-only wrapper: callPtr stays null, so state, duration and commands take the CTI
     * paths.
     */
    public CTICall(CallInfo callInfo) {
        this.callInfoPtr = callInfo;
    }

    /**
     * Copies identity, state and timing from another wrapper, but not its timer, quality window,
     * curCallQuality or off-hook timestamp, so the copy starts with an empty window and a quality
     * of 100.
     */
    public CTICall(CTICall call) {
        this.callPtr = call.callPtr;
        // The name is rebuilt from callPtr rather than copied from call.callPtrName.
        if (this.callPtr != null) this.callPtrName = this.callPtr.toString();
        this.dir = call.dir;
        this.remoteExtension = call.remoteExtension;
        this.state = call.state;
        this.callId = call.callId;
        this.duration = call.duration;
        this.callInfoPtr = call.callInfoPtr;
        this.timeCreate = call.timeCreate;
    }

    /**
     * Linphone-backed wrapper; callInfoPtr stays null.
     */
    public CTICall(Call callPtr) {
        this.callPtr = callPtr;
        if (this.callPtr != null) this.callPtrName = this.callPtr.toString();
    }

    public void setRemoteExtension(String remoteExtension) {
        this.remoteExtension = remoteExtension;
    }

    /**
     * Resetting timeCreate on both StreamsRunning and Paused makes getDuration count from the
     * latest such transition. For example, resuming after a hold restarts the elapsed part from
     * zero.
     */
    public void setState(State state) {
        if (((state == State.StreamsRunning || state == State.Paused)))
            timeCreate = System.currentTimeMillis();
        this.state = state;
        // Only linphone-backed calls get a quality timer; CTI-only calls keep curCallQuality
        // unchanged.
        if (state == State.StreamsRunning && callPtr != null) {
            // Any earlier timer is cancelled and the window is emptied first, so repeated
            // StreamsRunning updates never leave two samplers running.
            cancelTimer();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only posts the work to the UI thread, so the window is read
                    // and changed there.
                    UIThreadDispatcher.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The state is checked again because the call may have left
                                // StreamsRunning after this sample was scheduled.
                                if (callPtr != null && callPtr.getState() == State.StreamsRunning) {
                                    int quality = LinphoneManager.getQualityForCall(callPtr);
                                    // A zero reading is retried once, and the second result is
                                    // kept even if it is also zero.
                                    if (quality == 0) {
                                        quality = LinphoneManager.getQualityForCall(callPtr);
                                    }
                                    averageQualityList.add(quality);
                                    // Removing index 0 drops the oldest sample, so the window
                                    // never holds more than seven values.
                                    if (averageQualityList.size() > 7) {
                                        averageQualityList.remove(0);
                                    }
                                    checkLastQuality(averageQualityList);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, 3000, WebRtc.available() ? 1200 : 1000);
        } else {
            // Any other state stops sampling and empties the window, but leaves curCallQuality at
            // its last value.
            cancelTimer();
        }
    }

    /**
     * The timer reference is kept after cancelling; calling cancel again on a cancelled
     * java.util.Timer has no effect, so repeated calls are harmless.
     */
    private void cancelTimer() {
        if (timer != null) timer.cancel();
        averageQualityList.clear();
    }

    /**
     * Needs at least three samples. Example: the window [90, 70, 50] gives a mean of 70 and a
     * last-three average of 70, so curCallQuality becomes 70. The window [80, 60, 0, 0, 0] gives a
     * mean of 140/5 = 28, but the last three average 0, so curCallQuality becomes 0 and the
     * off-hook branch is checked.
     */
    private void checkLastQuality(List<Integer> averageQualityList) {
        if (averageQualityList.size() < 3) return;
        int s = 0;
        for (Integer a : averageQualityList) s += a;
        curCallQuality = s / averageQualityList.size();
        int sum = 0;
        // Walks the indexes size-1, size-2 and size-3, which are the three newest samples.
        for (int i = averageQualityList.size() - 1; i >= averageQualityList.size() - 3; i--) {
            sum += averageQualityList.get(i);
        }
        // Integer division, so [1, 0, 0] averages 0 and counts as silent.
        int average = sum / 3;
        if (average <= 0) curCallQuality = 0;
        long now = System.currentTimeMillis();
        // Plays only if more than 2000 ms have passed since the last sound; the timestamp starts
        // at 0, so the first silent window always qualifies.
        if (average == 0 && now - lastTimePlayedOffHook > 2 * 1000) {
            lastTimePlayedOffHook = now;
            Core lc = LinphoneManager.getLc();
            // Because && binds tighter than ||, the sound plays when WebRtc is unavailable, or
            // when a Core exists and reports the network unreachable; the log line is written in
            // either case.
            if (!WebRtc.available() || lc != null && !lc.isNetworkReachable())
                LinphoneManager.getInstance().offHookSound();
            Log.d("timer", "Off hook");
        }
    }

    /**
     * Returns the value last computed by checkLastQuality, or 100 before three samples have been
     * gathered.
     */
    public int getCallQuality() {
        return curCallQuality;
    }

    /**
     * Used by getDir only while callPtr is null.
     */
    public void setDir(Dir dir) {
        this.dir = dir;
    }

    public void setCallInfoPtr(CallInfo callInfoPtr) {
        this.callInfoPtr = callInfoPtr;
    }

    public CallInfo getCallInfoPtr() {
        return callInfoPtr;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

    public String getRemoteExtension() {
        return remoteExtension;
    }

    /**
     * A CTICall argument is ignored and callPtr is left unchanged.
     */
    public void setCallPtr(Call callPtr) {
        if (callPtr instanceof CTICall)
            return;

        // Replacing a live call (not End or Released) with null or with a finished call is
        // refused. If the current call is already finished, any value is accepted, including null.
        if (this.callPtr != null) {
            boolean prevFinal = this.callPtr.getState() == State.End ||
                    this.callPtr.getState() == State.Released;
            boolean newFinal = callPtr == null || (callPtr.getState() == State.End ||
                    callPtr.getState() == State.Released);
            if (!prevFinal && newFinal) return; // a live call is not replaced by a finished one
        }

        this.callPtr = callPtr;
        // Passing null clears callPtr but keeps the old callPtrName.
        if (this.callPtr != null) this.callPtrName = this.callPtr.toString();
    }

    public String getCallPtrName() {
        return callPtrName;
    }

    public Call getCallPtr() {
        return callPtr;
    }

    /**
     * Goes through LinphoneManager.getState rather than callPtr.getState, so the manager decides
     * which state a linphone call reports.
     */
    @Override
    public State getState() {
        if (callPtr != null) return LinphoneManager.getState(callPtr);
        else return state;
    }

    /**
     * From here on, methods with no CTI equivalent forward to callPtr; without one they return 0,
     * null or false, or do nothing.
     */
    @Override
    public int getStreamCount() {
        return callPtr != null ? callPtr.getStreamCount() : 0;
    }

    @Override
    public Address getToAddress() {
        return callPtr != null ? callPtr.getToAddress() : null;
    }

    @Override
    public Address getRemoteAddress() {
        return callPtr != null ? callPtr.getRemoteAddress() : null;
    }

    @Override
    public String getRemoteAddressAsString() {
        return callPtr != null ? callPtr.getRemoteAddressAsString() : null;
    }

    @Override
    public Dir getDir() {
        // Falls back to the direction stored by setDir.
        return callPtr != null ? callPtr.getDir() : dir;
    }

    @Override
    public CallLog getCallLog() {
        return callPtr != null ? callPtr.getCallLog() : null;
    }

    @Override
    public CallStats getStats(StreamType type) {
        return callPtr != null ? callPtr.getStats(type) : null;
    }

    @Override
    public String getToHeader(String name) {
        return callPtr != null ? callPtr.getToHeader(name) : null;
    }

    @Override
    public boolean hasTransferPending() {
        return callPtr != null && callPtr.hasTransferPending();
    }

    @Override
    public CallParams getRemoteParams() {
        return callPtr != null ? callPtr.getRemoteParams() : null;
    }

    @Override
    public void enableCamera(boolean b) {
        if (callPtr != null) {
            callPtr.enableCamera(b);
        }
    }

    @Override
    public ChatRoom getChatRoom() {
        return callPtr != null ? callPtr.getChatRoom() : null;
    }

    @Override
    public Conference getConference() {
        return callPtr != null ? callPtr.getConference() : null;
    }

    @Override
    public Core getCore() {
        return callPtr != null ? callPtr.getCore() : null;
    }

    @Override
    public boolean cameraEnabled() {
        return callPtr != null && callPtr.cameraEnabled();
    }

    @Override
    public void enableEchoCancellation(boolean enabled) {
        if (callPtr != null) {
            callPtr.enableEchoCancellation(enabled);
        }
    }

    @Override
    public boolean echoLimiterEnabled() {
        return callPtr != null && callPtr.echoLimiterEnabled();
    }

    @Override
    public void enableEchoLimiter(boolean enabled) {
        if (callPtr != null) {
            callPtr.enableEchoLimiter(enabled);
        }
    }

    @Override
    public Call getReplacedCall() {
        return callPtr != null ? callPtr.getReplacedCall() : null;
    }

    @Override
    public float getSpeakerVolumeGain() {
        return callPtr != null ? callPtr.getSpeakerVolumeGain() : 0;
    }

    @Override
    public void setSpeakerVolumeGain(float linearVolume) {
        if (callPtr != null) {
            callPtr.setSpeakerVolumeGain(linearVolume);
        }
    }

    /**
     * Has three cases. A linphone call reports its own duration. A CallInfo call returns 0 unless
     * it is StreamsRunning or Paused; otherwise, with duration 30 and timeCreate 12 s ago, it
     * returns 30 + 12000/1000 = 42. With neither source present, it returns the stored duration.
     */
    @Override
    public int getDuration() {
        if (callPtr != null) return callPtr.getDuration();
        else if (callInfoPtr != null) {
            if (getState() != State.StreamsRunning && getState() != State.Paused) return 0;
            else return (int) (duration + (System.currentTimeMillis() - timeCreate) / 1000);
        } else return duration;
    }

    @Override
    public boolean echoCancellationEnabled() {
        return callPtr != null && callPtr.echoCancellationEnabled();
    }

    @Override
    public float getCurrentQuality() {
        return callPtr != null ? callPtr.getCurrentQuality() : 0;
    }

    @Override
    public float getAverageQuality() {
        return callPtr != null ? callPtr.getAverageQuality() : 0;
    }

    @Override
    public String getAuthenticationToken() {
        return callPtr != null ? callPtr.getAuthenticationToken() : null;
    }

    @Override
    public boolean getAuthenticationTokenVerified() {
        return callPtr != null && callPtr.getAuthenticationTokenVerified();
    }

    @Override
    public void setAuthenticationTokenVerified(boolean verified) {
        if (callPtr != null) {
            callPtr.setAuthenticationTokenVerified(verified);
        }
    }

    @Override
    public boolean mediaInProgress() {
        return callPtr != null && callPtr.mediaInProgress();
    }

    @Override
    public void oglRender() {
        if (callPtr != null) {
            callPtr.oglRender();
        }
    }

    /**
     * In the CTI path the hold event is sent only when both callInfoPtr and the service exist, but
     * Paused is still reported to LinphoneManager; exceptions are printed rather than thrown.
     */
    @Override
    public void pause() {
        if (callPtr != null) {
            callPtr.pause();
        } else {
            try {
                if (callInfoPtr != null && ObserverService.instance != null)
                    ObserverService.instance.sendHoldCallEvent(callInfoPtr.getChannel());
                LinphoneManager.getInstance()
                        .onCallStateChangedProcess(LinphoneManager.getLc(), this, State.Paused, "Paused");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void redirect(String s) {
        if (callPtr != null) {
            callPtr.redirect(s);
        }
    }

    @Override
    public void requestNotifyNextVideoFrameDecoded() {
        if (callPtr != null) {
            callPtr.requestNotifyNextVideoFrameDecoded();
        }
    }

    /**
     * Mirrors pause: an unhold event on the channel, then StreamsRunning is reported to
     * LinphoneManager.
     */
    @Override
    public void resume() {
        if (callPtr != null) {
            callPtr.resume();
        } else {
            try {
                if (callInfoPtr != null && ObserverService.instance != null)
                    ObserverService.instance.sendUnholdCallEvent(callInfoPtr.getChannel());
                LinphoneManager.getInstance()
                        .onCallStateChangedProcess(LinphoneManager.getLc(), this, State.StreamsRunning, "StreamsRunning");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The CTI path only sends the event; it changes no local state.
     */
    @Override
    public void sendDtmf(char dtmf) {
        if (callPtr != null) {
            callPtr.sendDtmf(dtmf);
        } else {
            try {
                if (callInfoPtr != null && ObserverService.instance != null)
                    ObserverService.instance.sendDtmfCallEvent(dtmf, callInfoPtr.getChannel());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * There is no CTI path here, so without callPtr a digit string is dropped.
     */
    @Override
    public void sendDtmfs(String dtmfs) {
        if (callPtr != null) {
            callPtr.sendDtmfs(dtmfs);
        }
    }

    @Override
    public void sendInfoMessage(InfoMessage info) {
        if (callPtr != null) {
            callPtr.sendInfoMessage(info);
        }
    }

    @Override
    public void sendVfuRequest() {
        if (callPtr != null) {
            callPtr.sendVfuRequest();
        }
    }

    @Override
    public float getPlayVolume() {
        return callPtr != null ? callPtr.getPlayVolume() : 0;
    }

    @Override
    public Player getPlayer() {
        return callPtr != null ? callPtr.getPlayer() : null;
    }

    @Override
    public String getRemoteUserAgent() {
        return callPtr != null ? callPtr.getRemoteUserAgent() : null;
    }

    @Override
    public String getRemoteContact() {
        return callPtr != null ? callPtr.getRemoteContact() : null;
    }

    /**
     * Always uses the CTI event, even when callPtr is set; nothing is sent unless callInfoPtr and
     * ObserverService.instance both exist.
     */
    @Override
    public void startRecording() {
        try {
            if (callInfoPtr != null && ObserverService.instance != null)
                ObserverService.instance.sendStartRecordingCallEvent(callInfoPtr.getChannel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same conditions as startRecording.
     */
    @Override
    public void stopRecording() {
        try {
            if (callInfoPtr != null && ObserverService.instance != null)
                ObserverService.instance.sendStopRecordingCallEvent(callInfoPtr.getChannel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void takePreviewSnapshot(String file) {
        if (callPtr != null) {
            callPtr.takePreviewSnapshot(file);
        }
    }

    @Override
    public void takeVideoSnapshot(String file) {
        if (callPtr != null) {
            callPtr.takeVideoSnapshot(file);
        }
    }

    /**
     * On the linphone path, clearing callInfoPtr first means getDuration and isRingingCall stop
     * using the CallInfo record afterwards. The CTI path sends a hang-up event and then reports
     * Released with the message "Terminating".
     */
    @Override
    public void terminate() {
        if (callPtr != null) {
            callInfoPtr = null; //Для корректной работы. Флаг, что calPtr создался из calInfo
            callPtr.terminate();
        } else {
            try {
                if (callInfoPtr != null && ObserverService.instance != null)
                    ObserverService.instance.sendHangupCallEvent(callInfoPtr.getChannel());
                LinphoneManager.getInstance()
                        .onCallStateChangedProcess(LinphoneManager.getLc(), this, State.Released, "Terminating");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public State getTransferState() {
        return callPtr != null ? callPtr.getTransferState() : null;
    }

    @Override
    public Call getTransfererCall() {
        return callPtr != null ? callPtr.getTransfererCall() : null;
    }

    @Override
    public void accept() {
        if (callPtr != null) {
            callPtr.accept();
        }
    }

    @Override
    public void acceptEarlyMedia() {
        if (callPtr != null) {
            callPtr.acceptEarlyMedia();
        }
    }

    @Override
    public void acceptEarlyMediaWithParams(CallParams callParams) {
        if (callPtr != null) {
            callPtr.acceptEarlyMediaWithParams(callParams);
        }
    }

    @Override
    public void acceptUpdate(CallParams callParams) {
        if (callPtr != null) {
            callPtr.acceptUpdate(callParams);
        }
    }

    @Override
    public void acceptWithParams(CallParams callParams) {
        if (callPtr != null) {
            callPtr.acceptWithParams(callParams);
        }
    }

    @Override
    public boolean askedToAutoanswer() {
        return callPtr != null && callPtr.askedToAutoanswer();
    }

    @Override
    public void cancelDtmfs() {
        if (callPtr != null) {
            callPtr.cancelDtmfs();
        }
    }

    @Override
    public void decline(Reason reason) {
        if (callPtr != null) {
            callPtr.decline(reason);
        }
    }

    @Override
    public int declineWithErrorInfo(ErrorInfo errorInfo) {
        return callPtr != null ? callPtr.declineWithErrorInfo(errorInfo) : 0;
    }

    @Override
    public void deferUpdate() {
        if (callPtr != null) {
            callPtr.deferUpdate();
        }
    }

    @Override
    public Call getTransferTargetCall() {
        return callPtr != null ? callPtr.getTransferTargetCall() : null;
    }

    @Override
    public Reason getReason() {
        return callPtr != null ? callPtr.getReason() : null;
    }

    @Override
    public float getRecordVolume() {
        return callPtr != null ? callPtr.getRecordVolume() : 0;
    }

    @Override
    public String getReferTo() {
        return callPtr != null ? callPtr.getReferTo() : null;
    }

    @Override
    public ErrorInfo getErrorInfo() {
        return callPtr != null ? callPtr.getErrorInfo() : null;
    }

    @Override
    public float getMicrophoneVolumeGain() {
        return callPtr != null ? callPtr.getMicrophoneVolumeGain() : 0;
    }

    @Override
    public void setMicrophoneVolumeGain(float value) {
        if (callPtr != null) {
            callPtr.setMicrophoneVolumeGain(value);
        }
    }

    @Override
    public Object getNativeVideoWindowId() {
        return callPtr != null ? callPtr.getNativeVideoWindowId() : null;
    }

    @Override
    public void setNativeVideoWindowId(Object id) {
        if (callPtr != null) {
            callPtr.setNativeVideoWindowId(id);
        }
    }

    @Override
    public CallParams getParams() {
        return callPtr != null ? callPtr.getParams() : null;
    }

    @Override
    public void setParams(CallParams params) {
        if (callPtr != null) {
            callPtr.setParams(params);
        }
    }

    @Override
    public void setUserData(Object obj) {
        if (callPtr != null) {
            callPtr.setUserData(obj);
        }
    }

    @Override
    public Object getUserData() {
        return callPtr != null ? callPtr.getUserData() : null;
    }

    @Override
    public Address getDiversionAddress() {
        return callPtr != null ? callPtr.getDiversionAddress() : null;
    }

    @Override
    public CallParams getCurrentParams() {
        return callPtr != null ? callPtr.getCurrentParams() : null;
    }

    @Override
    public void terminateWithErrorInfo(ErrorInfo errorInfo) {
        if (callPtr != null) {
            callPtr.terminateWithErrorInfo(errorInfo);
        }
    }

    @Override
    public void transfer(String destination) {
        if (callPtr != null) {
            callPtr.transfer(destination);
        }
    }

    @Override
    public void transferToAnother(Call dest) {
        if (callPtr != null) {
            callPtr.transferToAnother(dest);
        }
    }

    @Override
    public void update(CallParams params) {
        if (callPtr != null) {
            callPtr.update(params);
        }
    }

    @Override
    public void zoom(float zoomFactor, float cx, float cy) {
        if (callPtr != null) {
            callPtr.zoom(zoomFactor, cx, cy);
        }
    }

    @Override
    public void addListener(CallListener listener) {
        if (callPtr != null) {
            callPtr.addListener(listener);
        }
    }

    @Override
    public void removeListener(CallListener listener) {
        if (callPtr != null) {
            callPtr.removeListener(listener);
        }
    }

    /**
     * Both keep Object identity, so two wrappers around the same linphone call are not equal.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    /**
     * A call counts as ringing when its state, as resolved by LinphoneManager for this wrapper, is
     * one of the setup states listed, including Connected, or when its CallInfo record is still
     * OutgoingInit.
     */
    public boolean isRingingCall() {
        State st = LinphoneManager.getState(this);
        boolean calPtrRinging = (st == State.OutgoingInit || st == State.IncomingReceived || st == State.OutgoingProgress ||
                st == State.OutgoingRinging || st == State.Connected);

        boolean callInfoPtrRinging =
                 callInfoPtr != null && callInfoPtr.getCallState() == State.OutgoingInit;

        return calPtrRinging || callInfoPtrRinging;

    }


}

/*
 * Stand-in for the SIP engine's Core (org.linphone.core); no media, no network.
 *
 * It keeps its state in memory: config, accounts (proxy configs and auth infos) with their
 * registration state, calls with their states, and call logs (newest first). Each change is queued
 * as an event and delivered to the CoreListeners, in order, on the thread that caused it, before
 * that call returns (a change caused from inside a listener is delivered right after that listener
 * returns); iterate() delivers whatever is still queued.
 *
 * The far end's part, which a test or the host drives, is offered here alone: simulateIncomingCall,
 * simulateRemoteAnswer and simulateRemoteHangup. What its INVITEs, answers and BYEs would tell the PBX goes to
 * `signalling`, when a test joins it to the PBX replacement.
 */
package org.linphone.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CoreImpl implements Core {
    private static volatile CoreImpl lastCreated;

    private final Config config;
    private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private boolean dispatching;

    private final List<ProxyConfig> proxyConfigs = new CopyOnWriteArrayList<>();
    private volatile ProxyConfig defaultProxyConfig;
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private final List<CallImpl> calls = new CopyOnWriteArrayList<>();
    private volatile CallImpl currentCall;
    private final LinkedList<CallLog> callLogs = new LinkedList<>();
    private int missedCalls;

    private boolean networkReachable = true;
    private boolean micEnabled = true;
    private float micGainDb;
    private boolean echoCancellation = true;
    private boolean videoCapture = true;
    private boolean videoDisplay = true;
    private String videoDevice;
    private Object videoWindow;
    private Object previewWindow;

    CoreImpl(Config config) {
        this.config = config;
        lastCreated = this;
    }

    /** The Core that Factory.createCore made last (for tests and the host: the app may keep it wrapped). */
    public static CoreImpl lastCreated() {
        return lastCreated;
    }

    // ---- host side: the far end ----

    /** A call arrives from this address (a SIP URI, or a user at the default account's domain). */
    public Call simulateIncomingCall(String from) {
        Address remote = interpretUrl(from);
        CallImpl call = new CallImpl(this, Call.Dir.Incoming, remote, localAddress(), null);
        calls.add(call);
        if (calls.size() == 1) currentCall = call; // as the engine does: the only call, ringing, is the current one
        post(() -> {
            for (CoreListener l : listeners) l.onCallCreated(this, call);
        });
        postState(call, Call.State.IncomingReceived, "Incoming call");
        flush();
        return call;
    }

    /** The far end answers an outgoing call that is still ringing. */
    public void simulateRemoteAnswer(Call call) {
        CallImpl c = own(call);
        if (c == null || c.getDir() != Call.Dir.Outgoing || c.isConnected() || c.isEnded()) return;
        c.markConnected();
        currentCall = c;
        postState(c, Call.State.Connected, "Connected");
        postState(c, Call.State.StreamsRunning, "Streams running");
        flush();
    }

    /** The far end hangs up (or cancels, or rejects) this call. */
    public void simulateRemoteHangup(Call call) {
        CallImpl c = own(call);
        if (c != null) end(c, true);
    }

    /** The PBX ends the call with this SIP call id (a BYE). */
    public void simulateRemoteHangup(String callId) {
        for (CallImpl c : calls) if (c.getCallLog().getCallId().equals(callId)) end(c, true);
    }

    /** What a call's INVITE, answer and BYE tell the PBX: call id, from, to, and invite/ringing/answered/bye. */
    public interface Signalling {
        void send(String callId, String from, String to, String state);
    }

    /** Where this engine's signalling goes: the PBX replacement, when a test joins them; else nowhere. */
    public static volatile Signalling signalling;

    private static void signal(CallImpl call, Call.State state) {
        String what = state == Call.State.OutgoingInit ? "invite" : state == Call.State.IncomingReceived ? "ringing"
                : state == Call.State.Connected ? "answered" : state == Call.State.End ? "bye" : null;
        Signalling to = signalling;
        if (what == null || to == null) return;
        CallLog log = call.getCallLog();
        to.send(log.getCallId(), log.getFromAddress().getUsername(), log.getToAddress().getUsername(), what);
    }

    // ---- events ----

    private void post(Runnable event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /** Delivers the queued events on this thread, unless they are being delivered already. */
    private void flush() {
        synchronized (events) {
            if (dispatching) return;
            dispatching = true;
        }
        try {
            while (true) {
                Runnable event;
                synchronized (events) {
                    event = events.poll();
                    if (event == null) return;
                }
                event.run();
            }
        } finally {
            synchronized (events) {
                dispatching = false;
            }
        }
    }

    private void postState(CallImpl call, Call.State state, String message) {
        post(() -> {
            call.setState(state);
            signal(call, state);
            if (state == Call.State.Released) {
                calls.remove(call);
                if (currentCall == call) currentCall = null;
            }
            for (CoreListener l : listeners) l.onCallStateChanged(this, call, state, message);
        });
    }

    private void postTransferState(CallImpl call, Call.State state) {
        post(() -> {
            call.setTransferState(state);
            for (CoreListener l : listeners) l.onTransferStateChanged(this, call, state);
        });
    }

    private void postRegistration(ProxyConfig cfg, RegistrationState state, String message) {
        post(() -> {
            cfg.setState(state);
            for (CoreListener l : listeners) l.onRegistrationStateChanged(this, cfg, state, message);
        });
    }

    /** The engine's own call for one the app may have wrapped (matched by remote address). */
    private CallImpl own(Call call) {
        if (call == null) return null;
        if (call instanceof CallImpl) return (CallImpl) call;
        String remote = call.getRemoteAddressAsString();
        for (CallImpl c : calls) {
            if (remote != null && remote.equals(c.getRemoteAddressAsString())) return c;
        }
        return null;
    }

    private Address localAddress() {
        ProxyConfig cfg = defaultProxyConfig;
        if (cfg != null && cfg.getIdentityAddress() != null) return cfg.getIdentityAddress();
        return Address.parse("sip:anonymous@localhost");
    }

    // ---- call state changes (also used by CallImpl) ----

    void accept(CallImpl call, CallParams params) {
        Call.State s = call.getState();
        if (call.getDir() != Call.Dir.Incoming || (s != Call.State.IncomingReceived && s != Call.State.IncomingEarlyMedia)) return;
        call.applyParams(params);
        call.markConnected();
        currentCall = call;
        postState(call, Call.State.Connected, "Connected");
        postState(call, Call.State.StreamsRunning, "Streams running");
        flush();
    }

    void decline(CallImpl call, Reason reason) {
        if (call.isEnded()) return;
        call.setReason(reason == null ? Reason.Declined : reason);
        end(call, false);
    }

    /**
     * Ends the call: End, its log (newest first, onCallLogUpdated), then Released. The log's status:
     * Success once connected; else Aborted (outgoing cancelled here), Declined (outgoing rejected by
     * the far end, or incoming refused here) or Missed (incoming given up by the far end).
     */
    void end(CallImpl call, boolean byRemote) {
        if (call.isEnded()) return;
        call.setState(Call.State.End);
        Call.Status status;
        if (call.isConnected()) status = Call.Status.Success;
        else if (call.getDir() == Call.Dir.Outgoing) status = byRemote ? Call.Status.Declined : Call.Status.Aborted;
        else status = byRemote ? Call.Status.Missed : Call.Status.Declined;
        if (status == Call.Status.Missed) missedCalls++;
        CallLog log = call.finish(status);
        if (currentCall == call) currentCall = null;
        postState(call, Call.State.End, "Call ended");
        post(() -> {
            synchronized (callLogs) {
                callLogs.addFirst(log);
            }
            for (CoreListener l : listeners) l.onCallLogUpdated(this, log);
        });
        postState(call, Call.State.Released, "Call released");
        flush();
    }

    void pause(CallImpl call) {
        if (call.getState() != Call.State.StreamsRunning) return;
        if (currentCall == call) currentCall = null;
        postState(call, Call.State.Pausing, "Pausing call");
        postState(call, Call.State.Paused, "Call paused");
        flush();
    }

    void resume(CallImpl call) {
        if (call.getState() != Call.State.Paused) return;
        currentCall = call;
        postState(call, Call.State.Resuming, "Resuming call");
        postState(call, Call.State.StreamsRunning, "Streams running");
        flush();
    }

    void update(CallImpl call, CallParams params) {
        if (call.getState() != Call.State.StreamsRunning) return;
        call.applyParams(params);
        postState(call, Call.State.Updating, "Updating call");
        postState(call, Call.State.StreamsRunning, "Streams running");
        flush();
    }

    void acceptUpdate(CallImpl call, CallParams params) {
        if (call.getState() != Call.State.UpdatedByRemote) return;
        call.applyParams(params);
        postState(call, Call.State.StreamsRunning, "Streams running");
        flush();
    }

    /** The far end takes the transfer, then hangs up; an attended transfer also ends the target call. */
    void transfer(CallImpl call, String referTo, Call target) {
        if (call.isEnded() || referTo == null) return;
        call.setReferTo(referTo, target);
        postTransferState(call, Call.State.OutgoingProgress);
        postTransferState(call, Call.State.Connected);
        flush();
        end(call, true);
        CallImpl other = own(target);
        if (other != null) end(other, true);
    }

    private Call startCall(Address to, CallParams params) {
        if (to == null) return null;
        CallImpl call = new CallImpl(this, Call.Dir.Outgoing, to, localAddress(), params);
        calls.add(call);
        currentCall = call;
        post(() -> {
            for (CoreListener l : listeners) l.onCallCreated(this, call);
        });
        postState(call, Call.State.OutgoingInit, "Starting outgoing call");
        postState(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        postState(call, Call.State.OutgoingRinging, "Remote ringing");
        flush();
        return call;
    }

    // ---- accounts and registration ----

    /** Registers the account when it is in the core, enabled and the network is up; else unregisters it. */
    void register(ProxyConfig cfg) {
        if (!proxyConfigs.contains(cfg)) return;
        if (cfg.registerEnabled() && networkReachable) {
            postRegistration(cfg, RegistrationState.Progress, "Registration in progress");
            postRegistration(cfg, RegistrationState.Ok, "Registration successful");
        } else if (cfg.getState() == RegistrationState.Ok || cfg.getState() == RegistrationState.Progress) {
            postRegistration(cfg, RegistrationState.Cleared, "Unregistration done");
        }
        flush();
    }

    // ---- Core ----

    @Override
    public void start() {
        post(() -> {
            for (CoreListener l : listeners) l.onGlobalStateChanged(this, GlobalState.Startup, "Starting up");
            for (CoreListener l : listeners) l.onGlobalStateChanged(this, GlobalState.On, "Ready");
        });
        flush();
    }

    @Override
    public void iterate() {
        flush();
    }

    @Override
    public void addListener(CoreListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public Address createAddress(String address) {
        return Address.parse(address);
    }

    /** A SIP URI as is; "user@domain" as sip:user@domain; a bare user or number at the default account's domain. */
    @Override
    public Address interpretUrl(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        String s = url.trim();
        Address a = Address.parse(s);
        if (a != null) return a;
        if (s.contains("@")) return Address.parse("sip:" + s);
        ProxyConfig cfg = defaultProxyConfig;
        String domain = cfg == null ? null : cfg.getDomain();
        return domain == null ? null : Address.parse("sip:" + s + "@" + domain);
    }

    @Override
    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    /** Adds the account (the first one becomes the default) and registers it if it is enabled. */
    @Override
    public void addProxyConfig(ProxyConfig config) {
        if (config == null || proxyConfigs.contains(config)) return;
        proxyConfigs.add(config);
        config.setCore(this);
        if (defaultProxyConfig == null) defaultProxyConfig = config;
        register(config);
    }

    @Override
    public void removeProxyConfig(ProxyConfig config) {
        if (config == null || !proxyConfigs.remove(config)) return;
        config.setCore(null);
        if (defaultProxyConfig == config) defaultProxyConfig = null;
        if (config.getState() == RegistrationState.Ok || config.getState() == RegistrationState.Progress) {
            postRegistration(config, RegistrationState.Cleared, "Unregistration done");
        }
        flush();
    }

    @Override
    public void clearProxyConfig() {
        for (ProxyConfig cfg : proxyConfigs) removeProxyConfig(cfg);
    }

    @Override
    public ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    @Override
    public void setDefaultProxyConfig(ProxyConfig config) {
        defaultProxyConfig = config;
    }

    @Override
    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    @Override
    public void refreshRegisters() {
        for (ProxyConfig cfg : proxyConfigs) {
            if (cfg.registerEnabled()) register(cfg);
        }
    }

    /** Unregisters every registered account; the accounts stay. */
    @Override
    public void logOut() {
        for (ProxyConfig cfg : proxyConfigs) {
            if (cfg.getState() == RegistrationState.Ok) postRegistration(cfg, RegistrationState.Cleared, "Unregistration done");
        }
        flush();
    }

    @Override
    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }

    /** Adds the credentials, replacing those for the same user, realm and domain. */
    @Override
    public void addAuthInfo(AuthInfo info) {
        if (info == null) return;
        AuthInfo old = findAuthInfo(info.getRealm(), info.getUsername(), info.getDomain());
        if (old != null) authInfos.remove(old);
        authInfos.add(info);
    }

    @Override
    public void removeAuthInfo(AuthInfo info) {
        authInfos.remove(info);
    }

    @Override
    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    @Override
    public AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
    }

    /** The credentials of this user; a null realm or domain matches any. */
    @Override
    public AuthInfo findAuthInfo(String realm, String username, String domain) {
        for (AuthInfo a : authInfos) {
            if (username != null && !username.equals(a.getUsername())) continue;
            if (realm != null && a.getRealm() != null && !realm.equals(a.getRealm())) continue;
            if (domain != null && a.getDomain() != null && !domain.equals(a.getDomain())) continue;
            return a;
        }
        return null;
    }

    @Override
    public Call invite(String url) {
        return startCall(interpretUrl(url), null);
    }

    @Override
    public Call inviteAddress(Address to) {
        return startCall(to, null);
    }

    @Override
    public Call inviteWithParams(String url, CallParams params) {
        return startCall(interpretUrl(url), params);
    }

    @Override
    public Call inviteAddressWithParams(Address address, CallParams params) {
        return startCall(address, params);
    }

    /** Calls the address that the far end referred this call to. */
    @Override
    public Call startReferedCall(Call call, CallParams params) {
        String referTo = call == null ? null : call.getReferTo();
        return referTo == null ? null : startCall(interpretUrl(referTo), params);
    }

    /** A copy of the call's parameters, or new ones (audio only) without a call. */
    @Override
    public CallParams createCallParams(Call call) {
        return call == null ? new CallParamsImpl() : CallParamsImpl.from(call.getCurrentParams());
    }

    @Override
    public Call getCurrentCall() {
        return currentCall;
    }

    @Override
    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    @Override
    public int getCallsNb() {
        return calls.size();
    }

    @Override
    public boolean inCall() {
        return !calls.isEmpty();
    }

    @Override
    public void acceptCall(Call call) {
        CallImpl c = own(call);
        if (c != null) accept(c, null);
    }

    @Override
    public void acceptCallWithParams(Call call, CallParams params) {
        CallImpl c = own(call);
        if (c != null) accept(c, params);
    }

    @Override
    public void declineCall(Call call, Reason reason) {
        CallImpl c = own(call);
        if (c != null) decline(c, reason);
    }

    @Override
    public void terminateCall(Call call) {
        CallImpl c = own(call);
        if (c != null) end(c, false);
    }

    @Override
    public void terminateAllCalls() {
        for (CallImpl c : new ArrayList<>(calls)) end(c, false);
    }

    @Override
    public void pauseCall(Call call) {
        CallImpl c = own(call);
        if (c != null) pause(c);
    }

    @Override
    public void resumeCall(Call call) {
        CallImpl c = own(call);
        if (c != null) resume(c);
    }

    @Override
    public void pauseAllCalls() {
        for (CallImpl c : calls) pause(c);
    }

    @Override
    public void updateCall(Call call, CallParams params) {
        CallImpl c = own(call);
        if (c != null) update(c, params);
    }

    @Override
    public void acceptCallUpdate(Call call, CallParams params) {
        CallImpl c = own(call);
        if (c != null) acceptUpdate(c, params);
    }

    @Override
    public void transferCall(Call call, String referTo) {
        CallImpl c = own(call);
        if (c != null) transfer(c, referTo, null);
    }

    @Override
    public void transferCallToAnother(Call call, Call dest) {
        CallImpl c = own(call);
        if (c != null && dest != null) transfer(c, dest.getRemoteAddressAsString(), dest);
    }

    /** The call logs, newest first. */
    @Override
    public CallLog[] getCallLogs() {
        synchronized (callLogs) {
            return callLogs.toArray(new CallLog[0]);
        }
    }

    @Override
    public void clearCallLogs() {
        synchronized (callLogs) {
            callLogs.clear();
        }
    }

    @Override
    public void removeCallLog(CallLog log) {
        synchronized (callLogs) {
            callLogs.remove(log);
        }
    }

    @Override
    public int getMissedCallsCount() {
        return missedCalls;
    }

    @Override
    public void resetMissedCallsCount() {
        missedCalls = 0;
    }

    @Override
    public void enableMic(boolean enable) {
        micEnabled = enable;
    }

    @Override
    public boolean micEnabled() {
        return micEnabled;
    }

    @Override
    public void setMicGainDb(float value) {
        micGainDb = value;
    }

    @Override
    public float getMicGainDb() {
        return micGainDb;
    }

    @Override
    public void enableEchoCancellation(boolean enable) {
        echoCancellation = enable;
    }

    @Override
    public boolean echoCancellationEnabled() {
        return echoCancellation;
    }

    @Override
    public boolean videoSupported() {
        return true;
    }

    @Override
    public boolean videoEnabled() {
        return videoCapture || videoDisplay;
    }

    @Override
    public void enableVideoCapture(boolean enable) {
        videoCapture = enable;
    }

    @Override
    public void enableVideoDisplay(boolean enable) {
        videoDisplay = enable;
    }

    @Override
    public boolean videoCaptureEnabled() {
        return videoCapture;
    }

    @Override
    public boolean videoDisplayEnabled() {
        return videoDisplay;
    }

    /** One device per camera the system reports: Camera0, Camera1, ... */
    @Override
    public String[] getVideoDevicesList() {
        int n = android.hardware.Camera.getNumberOfCameras();
        String[] devices = new String[n];
        for (int i = 0; i < n; i++) devices[i] = "Camera" + i;
        return devices;
    }

    @Override
    public String getVideoDevice() {
        if (videoDevice != null) return videoDevice;
        String[] devices = getVideoDevicesList();
        return devices.length > 0 ? devices[0] : null;
    }

    @Override
    public void setVideoDevice(String id) {
        videoDevice = id;
    }

    @Override
    public VideoDefinition getPreferredVideoDefinition() {
        return new VideoDefinitionImpl(640, 480, "vga");
    }

    @Override
    public void setNativeVideoWindowId(Object videoWindow) {
        this.videoWindow = videoWindow;
    }

    @Override
    public Object getNativeVideoWindowId() {
        return videoWindow;
    }

    @Override
    public void setNativePreviewWindowId(Object videoWindow) {
        this.previewWindow = videoWindow;
    }

    @Override
    public Object getNativePreviewWindowId() {
        return previewWindow;
    }

    /** Off: registered accounts fall back to None; on: enabled accounts register again. */
    @Override
    public void setNetworkReachable(boolean reachable) {
        if (reachable == networkReachable) return;
        networkReachable = reachable;
        post(() -> {
            for (CoreListener l : listeners) l.onNetworkReachable(this, reachable);
        });
        for (ProxyConfig cfg : proxyConfigs) {
            if (!reachable && cfg.getState() == RegistrationState.Ok) postRegistration(cfg, RegistrationState.None, "Network unreachable");
            if (reachable) register(cfg);
        }
        flush();
    }

    @Override
    public boolean isNetworkReachable() {
        return networkReachable;
    }
}

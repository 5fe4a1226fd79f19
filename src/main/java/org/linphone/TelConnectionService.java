/*
 * Bridges the Android telecom framework to the SIP stack. Each incoming or outgoing request goes
 * through onCreateCall, which does one of three things: it binds a TelConnection to a CTICall
 * found by id, places a new call through tryCall, or, when the stack is not ready or not
 * registered, returns a placeholder connection that records the caller and wakes the stack. Each
 * TelConnection passes answer, reject, disconnect, abort, hold and DTMF from the system UI on to a
 * CTICall, and removes itself if no call is attached within 30 seconds. The static instance points
 * to the running service from onCreate until onDestroy. On API 30 and above each created
 * connection also puts the service in the foreground with an ongoing-call notification.
 */
package org.linphone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.RemoteConference;
import android.telecom.RemoteConnection;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.view.Surface;
import android.widget.Toast;

import androidx.core.app.PendingIntentCompat;
import androidx.core.app.ServiceCompat;

import com.belribex.R;
import com.belribex.cti.util.PermissionsManager;
import com.belribex.cti.util.UiUtilsKt;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.compatibility.Compatibility;
import org.linphone.core.Address;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.MediaDirection;
import org.linphone.core.RegistrationState;
import org.linphone.gcm.GCMUtils;
import org.linphone.oldmediastream.Log;

public class TelConnectionService extends ConnectionService {
    /**
     * Extras key read by onCreateCall to find the id of a call that already exists in the stack.
     */
    public static final String LINPHONE_CALL_ID = "LINPHONE_CALL_ID";
    private static final int NOTIFICATION_ID = 10000;

    private static final String TAG = "TelConnectionService";

    /**
     * Assigned in onCreate and cleared in onDestroy, so it is null whenever the system has no live
     * service.
     */
    public static TelConnectionService instance;

    /**
     * Telecom-side view of one call; its callbacks act on the CTICall in the call field, which
     * onCreateCall fills in.
     */
    public static class TelConnection extends Connection {

        /**
         * Stays null for placeholder connections until a call is attached; the 30-second timer and
         * cancelCall both branch on this.
         */
        public CTICall call = null;

        /**
         * Timestamp in milliseconds. Zero tells onCreateCall that no placeholder was made, and
         * cancelCall uses it as the start of a 3000 ms grace period.
         */
        public long time = 0;
        public TelConnection() {

            // Drop the connection if no call has been attached to it within 30 seconds
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so it sees whatever call has been attached
                    // by then; an attached call keeps the connection alive.
                    if (call == null) {
                        killConnection();
                    }
                }
            }, 30000);
        }

        @Override
        public void onPlayDtmfTone(char c) {
            try {
                // Stops any tone the core is playing before sending the new digit.
                Core lc = LinphoneManager.getLc();
                if (lc != null) {
                    lc.stopDtmf();
                }

                // Sends the digit over the manager's current call, not over this connection's call
                // field.
                CTICall call = LinphoneManager.getInstance().getCurrentCTICall();
                if (call != null) {
                    call.sendDtmf(c);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPlayDtmfTone(c);
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onCallAudioStateChanged(CallAudioState state) {
        }

        @Override
        public void onStopDtmfTone() {
            super.onStopDtmfTone();
        }

        /**
         * Throws and catches an exception only to print the current call stack. It then hides the
         * progress UI, clears the stored offline number and marks the connection REJECTED before
         * destroying it, so telecom receives a disconnect cause first.
         */
        private void killConnection() {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                LinphoneActivity.hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            GCMUtils.getNumberOffline();
            setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
            onDestroy();
        }

        // destroying connection witout setDisconnected
        public void onDestroy() {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
            destroy();
        }

        @Override
        public void onAnswer(int videoState) {
            Context context = LinphoneManager.getContext();
            android.util.Log.d(TAG, "onAnswer ctx: " + context);
            // Without microphone permission a message is shown. Below Android Q the answer is
            // dropped; on Q and above the call is still answered.
            if (context != null && !PermissionsManager.isRecordAudioPermissionGranted(context)) {
                UiUtilsKt.showMicrophonePermissionRequiredMessage(context);
                if (!LinphoneUtils.isAndroidQAndAbove()) {
                    return;
                }
            }
            try {
                IncomingCallActivity.answer(call);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnect() {
            cancelCall();
        }

        @Override
        public void onReject() {
            cancelCall();
        }

        /**
         * Shared by disconnect, reject and abort. If the stack is absent or not registered, the
         * connection is killed first, and the method returns when no call is attached. With
         * registration OK and no call, it kills only after 3000 ms: a connection stamped 1000 ms
         * ago is left alone, one stamped 5000 ms ago is killed. An attached call is terminated,
         * and its own end is then left to the call.
         */
        private void cancelCall() {
            try {
                GCMUtils.getNumberOffline();
                if (!LinphoneManager.isInstanciated() || LinphoneManager.getInstance().getCurState() != RegistrationState.Ok) {
                    killConnection();
                    if (call == null) return;
                }

                if (call == null) {
                    if (System.currentTimeMillis() - time > 3000)
                        killConnection();
                } else {
                    call.terminate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAbort() {
            cancelCall();
        }

        @Override
        public void onHold() {
            try {
                // A null call throws here; the catch only logs it, so hold does nothing.
                call.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUnhold() {
            try {
                call.resume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // Incoming and outgoing requests go through the same path; the direction is never checked.
        return onCreateCall(connectionManagerPhoneAccount, request);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        return onCreateCall(connectionManagerPhoneAccount, request);
    }

    /**
     * Returns a new CTICall, or null when the network is unreachable or the invite fails. The
     * low-bandwidth flag comes from the current connection type and is passed to inviteAddress.
     */
    public CTICall tryCall(String uri) {
        try {
            boolean low = !LinphoneUtils.isHightBandwidthConnection(LinphoneService.instance().getApplicationContext());

            Core lc = LinphoneManager.getLc();
            if (lc != null && lc.isNetworkReachable()) {
                try {
                    Address a = lc.interpretUrl(LinphoneUtils.getUsernameFromAddress(uri));
                    return new CTICall(CallManager.getInstance().inviteAddress(a, false, low));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures whose message is "permission audio denied", or that have no
                    // message, show no toast.
                    if (e.getMessage() != null && !e.getMessage().equals("permission audio denied"))
                        Toast.makeText(TelConnectionService.this, "SIP Error", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Both branches show the same toast; only the second also writes it to the log.
                if (LinphoneActivity.isInstanciated()) {
                    Toast.makeText(TelConnectionService.this, getString(R.string.error_network_unreachable), Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("Error: " + getString(R.string.error_network_unreachable));
                    Toast.makeText(TelConnectionService.this, getString(R.string.error_network_unreachable), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when neither a call nor a placeholder comes out of the steps below; otherwise
     * it returns a connection with its address, display name, video state and video provider set.
     */
    private Connection onCreateCall(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        android.util.Log.i(getClass().getName(), "onCreateCall(" + connectionManagerPhoneAccount + ", " + request + ")");

        Bundle extras = request.getExtras();
        String nativeCallID = extras.getString(LINPHONE_CALL_ID);
        try {
            if (nativeCallID == null) {
                // Falls back to the id stored in the manager, then clears that id, so each stored
                // id is used by one request only.
                nativeCallID = LinphoneManager.getInstance().getInitialNativeCall();
            }
            LinphoneManager.getInstance().setInitialNativeCall(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CTICall call = LinphoneManager.getLinphoneCallFromId(nativeCallID);

        String remoteAddress = null;
        Uri aui = request.getAddress();
        if (aui != null)
            remoteAddress = LinphoneUtils.decodeString(aui.toString());
        TelConnection telConnection = null;
        // A known call or id needs no invite here; its connection is created by the null check
        // below.
        if (call != null || nativeCallID != null) {

        } else {
            // Any of these conditions means no call can be placed now, so a placeholder is made
            // instead.
            if (!LinphoneService.isReady() || !LinphoneManager.isInstanciated() ||
                    LinphoneManager.getInstance().isForceDisableConnection() ||
                    LinphoneManager.getInstance().getCurState() != RegistrationState.Ok) {


                // Unfreezes the app when service and manager both exist, or starts the service
                // when it is not ready.
                if (LinphoneService.isReady() && LinphoneManager.isInstanciated()) {
                    LinphoneManager.getInstance().unfreezeApp();
                } else if (!LinphoneService.isReady()) {
                    LinphoneService.start(this);
                }

                telConnection = new TelConnection();
                telConnection.setAudioModeIsVoip(true);
                // A non-zero time lets the placeholder pass the null check below even though call
                // is null.
                telConnection.time = System.currentTimeMillis();
                // Records the caller's username for GCMUtils, which the connection's kill and
                // cancel paths clear again.
                GCMUtils.setNumberOffline(LinphoneUtils.getUsernameFromAddress(remoteAddress));
            } else {
                telConnection = new TelConnection();
                telConnection.setAudioModeIsVoip(true);
                if (!LinphoneManager.getInstance().isForceDisableConnection()) {
                    // The force-disable flag is checked again here even though the outer condition
                    // already excludes it.
                    call = tryCall(remoteAddress);
                }
            }
        }

        if (telConnection == null) {
            // Reached for a known call or id; if the id's lookup found no call, time is still zero
            // and the next check returns null.
            telConnection = new TelConnection();
            telConnection.setAudioModeIsVoip(true);
        }

        Context ctx = LinphoneManager.getContext();
        if (ctx != null && !LinphoneActivity.isInstanciated()) {
            PermissionsManager.showMessageIfRecordAudioPermissionNotGranted(ctx);
        }


        // For example, when tryCall fails, call is null and time is 0, so no connection is
        // returned.
        if (call == null && telConnection.time == 0)
            return null;
        // Restamps every returned connection, so cancelCall's 3000 ms grace counts from this
        // moment.
        telConnection.time = System.currentTimeMillis();

        String calleeName = null;
        String fullName = remoteAddress;
        try {
            // The display name comes from the PAI header first and falls back to the roster; if
            // both are null, no name is set.
            calleeName = InCallFragment.getPai(fullName);
            if (calleeName == null) {
                calleeName = LinphoneManager.getInstance().getRosterName(fullName);
            }
            if (calleeName != null) {
                telConnection.setCallerDisplayName(calleeName, TelecomManager.PRESENTATION_ALLOWED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Telecom sees only the username from the remote address, under a fixed SIP domain.
        telConnection.setAddress(Uri.parse("sip:" + LinphoneUtils.getUsernameFromAddress(remoteAddress) + "@belribex"), TelecomManager.PRESENTATION_ALLOWED);

        telConnection.call = call;
        if (call != null) {
            // Registers the connection with the manager under its call or, for a placeholder,
            // under username and timestamp.
            LinphoneManager.getInstance().putConnectionServiceCall(call, telConnection);
        } else {
            if (telConnection.time != 0) {
                LinphoneManager.putConnectionServiceCall(LinphoneUtils.getUsernameFromAddress(remoteAddress), telConnection.time, telConnection);
            }
        }

        try {
            // Capability bitmask passed as a literal.
            telConnection.setConnectionCapabilities(525891);
            LinphoneManager.CallParamContainer.CallParams callParams = LinphoneManager.getRemoteParam(call);
            // Video state follows the remote parameters. With the always-video setting, a remote
            // direction of RecvOnly gives audio only; otherwise any remote video gives
            // bidirectional.
            if (callParams != null && callParams.videoEnabled()) {
                if (LinphoneActivity.isAlwaysCallVodeo()) {
                    if (callParams.getVideoDirection() != MediaDirection.RecvOnly) {
                        telConnection.setVideoState(VideoProfile.STATE_BIDIRECTIONAL);
                    } else {
                        telConnection.setVideoState(VideoProfile.STATE_AUDIO_ONLY);
                    }
                } else {
                    telConnection.setVideoState(VideoProfile.STATE_BIDIRECTIONAL);
                }

            } else {
                telConnection.setVideoState(VideoProfile.STATE_AUDIO_ONLY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Effectively final copies for the anonymous provider below; they keep the call seen at
        // creation time.
        CTICall finalCall = call;
        org.linphone.core.Call finalCallPtr = call != null ? call.getCallPtr() : null;
        telConnection.setVideoProvider(new Connection.VideoProvider() {
            @Override
            public void onSetCamera(String cameraId) {
                Log.i("onSetCamera");
            }

            @Override
            public void onSetPreviewSurface(Surface surface) {
                Log.i("onSetPreviewSurface");
            }

            @Override
            public void onSetDisplaySurface(Surface surface) {
                Log.i("onSetDisplaySurface");
            }

            @Override
            public void onSetDeviceOrientation(int rotation) {
                Log.i("onSetDeviceOrientation");
            }

            @Override
            public void onSetZoom(float value) {
                Log.i("onSetZoom");
            }

            @Override
            public void onSendSessionModifyRequest(VideoProfile fromProfile, VideoProfile toProfile) {
                Log.i("onSendSessionModifyRequest");

                // Only requests whose target profile includes video change the call. Success is
                // reported below in every case, even when params is null and nothing was sent.
                if (VideoProfile.isVideo(toProfile.getVideoState())) {
                    Core lc = LinphoneManager.getLc();
                    CallParams params = null;
                    if (lc != null) {
                        params = lc.createCallParams(finalCallPtr);
                    }
                    // In the new video mode there are three cases, chosen by whether local video
                    // is enabled and by the current direction.
                    if (LinphoneActivity.isNewVodeoCallMode()) {

                        if (params == null) {
                            return;
                        }

                        // Local video on and currently receive-only: switches to send-and-receive
                        // through the CTICall.
                        if (LinphoneManager.getVideoEnabledLocal(finalCall) && params.getVideoDirection() == MediaDirection.RecvOnly) {
                            try {
                                params.enableVideo(true);
                                params.setVideoDirection(MediaDirection.SendRecv);
                                if (finalCall != null)
                                    finalCall.update(params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (LinphoneManager.getVideoEnabledLocal(finalCall)) {
                            try {
                                // Local video on and currently send-only: turns video off. Any
                                // other direction becomes receive-only.
                                if (params.getVideoDirection() == MediaDirection.SendOnly) {
                                    params.enableVideo(false);
                                } else {
                                    params.enableVideo(true);
                                    params.setVideoDirection(MediaDirection.RecvOnly);
                                }
                                lc.updateCall(finalCallPtr, params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Local video off: asks the core for full send-and-receive video.
                            params.enableVideo(true);
                            params.setVideoDirection(MediaDirection.SendRecv);
                            lc.updateCall(finalCallPtr, params);
                        }
                    } else {
                        // In the old mode the request simply toggles video on or off, based on its
                        // current state.
                        if (params != null) {
                            if (!params.videoEnabled()) {
                                params.enableVideo(true);
                                lc.updateCall(finalCallPtr, params);
                            } else {
                                params.enableVideo(false);
                                lc.updateCall(finalCallPtr, params);
                            }

                        }
                    }
                }
                receiveSessionModifyResponse(Connection.VideoProvider.SESSION_MODIFY_REQUEST_SUCCESS, fromProfile, toProfile);
            }

            @Override
            public void onSendSessionModifyResponse(VideoProfile responseProfile) {
                Log.i("onSendSessionModifyResponse");
            }

            @Override
            public void onRequestCameraCapabilities() {
                Log.i("onRequestCameraCapabilities");
            }

            @Override
            public void onRequestConnectionDataUsage() {
                Log.i("onRequestConnectionDataUsage");
            }

            @Override
            public void onSetPauseImage(Uri uri) {
                Log.i("onSetPauseImage");
            }
        });

        // From API 30 on, the service is put in the foreground with an ongoing-call notification
        // that opens LinphoneActivity with the "Notification" extra.
        if (Build.VERSION.SDK_INT >= 30) {
            Intent notificationIntent = new Intent(this, LinphoneActivity.class);
            notificationIntent.putExtra("Notification", true);
            PendingIntent pendingIntent = PendingIntentCompat.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT, false);

            Notification notification = Compatibility.createNotification(this, telConnection.getCallerDisplayName(), getString(R.string.ongoing_call),
                    R.drawable.notification_singed, 0, null, pendingIntent, -16761239);
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, -1);
        }
        return telConnection;
    }

    @Override
    public void onRemoteConferenceAdded(RemoteConference conference) {
        super.onRemoteConferenceAdded(conference);
    }

    @Override
    public void onRemoteExistingConnectionAdded(RemoteConnection connection) {
        super.onRemoteExistingConnectionAdded(connection);
    }
}

package org.linphone;

import android.content.Context;

import com.belribex.cti.util.PermissionsManager;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.MediaDirection;

/**
 * Places SIP calls and updates the current one.
 */
public class CallManager {
    private static CallManager instance;

    public static synchronized CallManager getInstance() {
        if (instance == null) instance = new CallManager();
        return instance;
    }

    /**
     * Invites the address, with video and low bandwidth as asked. Null without the engine; throws
     * "permission audio denied" while the app may not record audio.
     */
    public Call inviteAddress(Address address, boolean videoEnabled, boolean lowBandwidth) {
        Core lc = LinphoneManager.getLc();
        if (lc == null || address == null) return null;
        Context context = LinphoneManager.getContext();
        if (context != null && !PermissionsManager.isRecordAudioPermissionGranted(context)) {
            throw new SecurityException("permission audio denied");
        }
        CallParams params = lc.createCallParams(null);
        params.enableVideo(videoEnabled);
        if (videoEnabled) params.setVideoDirection(MediaDirection.SendRecv);
        params.enableLowBandwidth(lowBandwidth);
        return lc.inviteAddressWithParams(address, params);
    }

    /** Re-sends the current call's parameters, so a changed camera is taken into use. */
    public void updateCall() {
        Core lc = LinphoneManager.getLc();
        Call call = lc != null ? lc.getCurrentCall() : null;
        if (call == null) return;
        lc.updateCall(call, lc.createCallParams(call));
    }
}

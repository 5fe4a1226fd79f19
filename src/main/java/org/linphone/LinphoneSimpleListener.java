package org.linphone;

import org.linphone.core.Call;

/**
 * Listeners that LinphoneManager.addListener accepts; each hears the event its name gives.
 */
public interface LinphoneSimpleListener {

    interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
        void onCallStateChanged(CTICall call, Call.State state, String message);
    }

    interface LinphoneOnCallEncryptionChangedListener extends LinphoneSimpleListener {
        void onCallEncryptionChanged(Call call, boolean encrypted, String authenticationToken);
    }
}

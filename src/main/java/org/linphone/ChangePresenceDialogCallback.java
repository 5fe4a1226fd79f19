/*
 * Declares one callback that receives a changed Presence.
 */
package org.linphone;

import com.belribex.cti.service.presence.Presence;

public interface ChangePresenceDialogCallback {

	void onPresenceChanged(Presence presence);
    
}

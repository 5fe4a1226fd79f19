/*
 * Callback handed the new Presence, which may be an error or progress subclass.
 */
package com.belribex.cti.service.presence;

public interface PresenceListener {
    void onPresenceChanged(Presence presence);
}

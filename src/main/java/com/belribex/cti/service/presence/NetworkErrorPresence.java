/*
 * Error presence for lost connectivity, with a fixed Network unreachable exception and a
 * connectivity-specific offline description.
 */
package com.belribex.cti.service.presence;

import com.belribex.R;

public class NetworkErrorPresence extends ErrorPresence {

    public NetworkErrorPresence() {
        super(new Exception("Network unreachable"));
    }

    @Override
    public int getDescriptionResId() {
        return R.string.presence_offline_connectivity_error;
    }
}

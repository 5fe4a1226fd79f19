/*
 * Presence reporting an in-progress description instead of the show-based one.
 */
package com.belribex.cti.service.presence;

import com.belribex.R;

public class ProgressPresence extends Presence {

    @Override
    public int getDescriptionResId() {
        return R.string.presence_in_progress;
    }
}

/*
 * Callback contract for observers of the colleague list: whole-list and subscription changes,
 * per-colleague presence and avatar updates, and a roster-updated signal.
 */
package com.belribex.cti.data;

import android.graphics.Bitmap;

import com.belribex.cti.service.presence.ColleaguePresence;

import java.util.List;

public interface ColleaguesListener {
    void onColleagueChanged(List<Colleague> colleagues);
    void onSubscriptionsChanged(List<Colleague> colleagues);
    void onPresenceChanged(Colleague colleague, ColleaguePresence presence);
    void onAvatarChanged(Colleague colleague, Bitmap avatar);
    void onRosterUpdated();
}

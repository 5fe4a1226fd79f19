/*
 * Keeps one proximity wake lock in a process-wide object, which blanks the screen while something
 * is near the sensor. enableProximitySensor acquires it only if the user preference allows it and
 * the device supports that lock level. disableProximitySensor releases it unless its flag asks to
 * skip. The power manager and lock are created lazily and dropped on release, so the next enable
 * builds fresh ones.
 */
package com.belribex.cti.util

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import android.util.Log
import kotlin.jvm.JvmStatic
import org.linphone.LinphonePreferences

/**
 * Handle PROXIMITY_SCREEN_OFF_WAKE_LOCK: turns off screen when phone goes to ear.
 */
object ProximityScreenOffManager {
    private var wakeLock: PowerManager.WakeLock? = null
    private var powerManager: PowerManager? = null

    @JvmStatic
    fun enableProximitySensor(activity: Activity) {
        Log.i(TAG, "enableProximitySensor")
        acquire(activity)
    }

    @JvmStatic
    fun disableProximitySensor(activity: Activity?, onlyForVersionLessThenLollipop: Boolean = false) {
        Log.i(TAG, "disableProximitySensor onlyForVersionLessThenLollipop: $onlyForVersionLessThenLollipop")
        // When the flag is true nothing is released, so a held lock stays held.
        if(!onlyForVersionLessThenLollipop) {
            release()
        }
    }

    private fun acquire(ctx: Context) {
        val isProximitySettingsEnabled = LinphonePreferences.instance().isProximitySensorEnable
        Log.i(TAG, "acquire wakeLock: $wakeLock, isProximitySettingsEnabled: $isProximitySettingsEnabled, this: $this");
        if (!isProximitySettingsEnabled) {
            return
        }

        if (powerManager == null) {
            powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        }

        if (powerManager?.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) == true) {
            if (wakeLock == null) {
                wakeLock = powerManager?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG)
            }
            // Wake locks are reference-counted by default, so this check keeps repeated enable
            // calls from stacking acquisitions that one release would not undo.
            if (wakeLock?.isHeld == false) {
                wakeLock?.acquire()
            }
        } else {
            Log.w(TAG, "PROXIMITY_SCREEN_OFF_WAKE_LOCK is not supported");
        }
    }

    /**
     * Releases the wake lock if held and drops the cached wake lock and power manager.
     */
    private fun release() {
        Log.i(TAG, "release wakeLock: $wakeLock, this: $this");
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        // Clearing both fields makes the next acquire fetch the power service again from whatever
        // context it is given.
        wakeLock = null;
        powerManager = null;
    }
    override fun toString(): String = "ProximityManager{${Integer.toHexString(System.identityHashCode(this))} powerManager=${powerManager}}"
}

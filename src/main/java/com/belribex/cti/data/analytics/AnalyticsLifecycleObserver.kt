/*
 * Reports app lifecycle transitions and a snapshot of advanced settings to analytics. Each onStart
 * logs a foreground event and each onStop logs a background event through Analytics. onStart also
 * compares an integer kept in a private preferences file with 52007. When the two differ, it logs
 * the settings and then stores 52007, so the snapshot is sent once until that stored value changes
 * again.
 */
package com.belribex.cti.data.analytics

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.belribex.cti.callredirection.CallRedirectionRole
import com.belribex.cti.data.config.AdvancedSettingsRepository
import org.linphone.LinphonePreferences

private const val ANALYTICS_APP_PREV_VERSION_CODE = "app_prev_version_code"

private const val ANALYTICS_PREFERENCES_FILE = "analytics"

class AnalyticsLifecycleObserver(
    private val context: Context,
    private val analytics: Analytics,
) : DefaultLifecycleObserver {

    private val sharedPreferences =
        context.getSharedPreferences(ANALYTICS_PREFERENCES_FILE, Context.MODE_PRIVATE)

    override fun onStart(owner: LifecycleOwner) {
        analytics.logEvent(AnalyticsEvent("App_Enter_Foreground"))

        // With nothing stored, the default 0 differs from 52007, so the first start logs the
        // settings.
        if (sharedPreferences.getInt(ANALYTICS_APP_PREV_VERSION_CODE, 0)
                .compareTo(52007) != 0
        ) {
            logAppSettings()
            // The value is stored even when Analytics drops the settings event because no user is
            // known, so that snapshot is not sent again later; apply() writes the change
            // asynchronously.
            val editor = sharedPreferences.edit()
            editor.putInt(ANALYTICS_APP_PREV_VERSION_CODE, 52007)
            editor.apply()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        analytics.logEvent(AnalyticsEvent("App_Enter_Background"))
    }

    // Logs extensive information about the application settings,
    // for initial setup or every version update.
    private fun logAppSettings() {
        val instance: LinphonePreferences = LinphonePreferences.instance()
        val turnMode: String
        val imageQuality: String

        // Maps the stored mode number to a label; for example, 1 gives "on" and any value outside
        // 0 to 2 gives "undefined".
        when (instance.getTurnMode()) {
            0 -> {
                turnMode = "auto"
            }
            1 -> {
                turnMode = "on"
            }
            2 -> {
                turnMode = "off"
            }
            else -> {
                turnMode = "undefined"
            }
        }

        // Same scheme for image quality: 0, 1 and 2 map to low, standard and high, and anything
        // else to "undefined".
        when (instance.getImageQuality()) {
            0 -> {
                imageQuality = "low"
            }
            1 -> {
                imageQuality = "standard"
            }
            2 -> {
                imageQuality = "high"
            }
            else -> {
                imageQuality = "undefined"
            }
        }

        // Values mix Boolean and String; Analytics later sends the Booleans as 1 or 0, alongside
        // the mapper's identifying fields.
        val map = mapOf(
            "Debug" to instance.isDebugEnabled(),
            "UsePbxLanAddress" to instance.isUsePbxLanAddressWhenAvailable(),
            "DisableSipMode" to instance.isSipDisableMode(),
            "FirewallBypass" to turnMode,
            "UseWebRTC" to instance.isWebRtcEnabled(),
            "ChatImageQuality" to imageQuality,
            "InitVideo" to instance.shouldInitiateVideoCall(),
            "Animation" to instance.areAnimationsEnabled(),
            "Vibration" to instance.isVibrationOn(),
            "AutoUnlockScreen" to instance.isAutoUnlockScreen(),
            "AcceptIntercom" to instance.isAcceptIntercom(),
            "AutostartVideo" to instance.isAutostartIncomingVideo(),
            "MinorLocationChange" to instance.isIgnoreDistance(),
            "UserCallStatus" to instance.isSendCallStatus(),
            "NativeCallSupport" to LinphonePreferences.isConnectionServiceOn(),
            "CallViaBelribex" to CallRedirectionRole.isCallRedirectionEnabled(context),
            "UseDSCPFromPbx" to instance.isUseDSCPPBX(),
            "RunInBackground" to AdvancedSettingsRepository.isRunInBackgroundEnabled(context),
            "EchoCancellation" to instance.isEchoCancellationEnabled(),
            "DndMode" to instance.isDndAccessed(),
        )

        analytics.logEvent(AnalyticsEvent("Settings_Advanced_Periodic", map))
    }

}

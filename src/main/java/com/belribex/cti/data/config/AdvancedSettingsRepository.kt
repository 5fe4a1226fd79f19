/*
 * Applies the PBX's advanced mobile settings to the Linphone preferences and the Android system,
 * then prompts the user for whatever system permission or setting those choices still need.
 * updateSettingsIfRequired reads the PBX environment from UserDetails, calls the individual
 * setters, and then runs the permission check if a LinphoneActivity exists. checkPermissions
 * enters the same check using the details held by LinphoneManager. The activity result launchers
 * are state shared across the object: registerPermissionRequestLaunchers must run on an
 * AppCompatActivity before any prompt can launch, and unregisterPermissionRequestLaunchers clears
 * them again.
 */
package com.belribex.cti.data.config

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.belribex.R
import com.belribex.UserDetails
import com.belribex.core.alerts.showSimpleAlertDialog
import com.belribex.core.permissions.requestPermission
import com.belribex.cti.callredirection.CallRedirectionRole
import com.belribex.cti.data.Version
import com.belribex.cti.webrtc.WebRtc
import org.linphone.LinphoneActivity
import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences

object AdvancedSettingsRepository {

    /**
     * These launchers are null until registration and after unregistering, and every launch goes
     * through a safe call, so a prompt requested in those periods silently does nothing.
     */
    private var readPhoneStateRequestLauncher: ActivityResultLauncher<String>? = null
    private var callPhoneRequestLauncher: ActivityResultLauncher<String>? = null
    private var enableTelephonyAccountRequestLauncher: ActivityResultLauncher<Intent>? = null
    private var enableCallRedirectRequestLauncher: ActivityResultLauncher<Intent>? = null

    @JvmStatic
    fun setSipModeDisabled(disabled: Boolean) {
        val preferences = LinphonePreferences.instance()
        // Returning when the value is unchanged skips both the stored write and the change
        // notification, so repeated calls with the same flag have no effect.
        if (preferences.isSipDisableMode == disabled) {
            return
        }

        preferences.setDisableSipMode(disabled)
        preferences.onDisableSipModeChanged(disabled)
        // Without a running manager only the preference is saved, and the new mode reaches the
        // engine through the stored value.
        if (LinphoneManager.isInstanciated()) {
            LinphoneManager.getInstance().setSipDisableMode(disabled)
        }
    }

    @JvmStatic
    fun setWebRtc(enabled: Boolean) {
        if (enabled) WebRtc.turnOn() else WebRtc.turnOff()
    }

    @JvmStatic
    fun setTurnMode(mode: TurnMode) {
        LinphonePreferences.instance().setTurnMode(mode.linphoneValue)
    }

    @JvmStatic
    fun setSetSendCallStatus(context: Context, enabled: Boolean) {
        val preferences = LinphonePreferences.instance()
        // Defaults are written only on the off-to-on transition, so calling with true while
        // already enabled keeps any custom status text, and disabling leaves the stored status
        // values in place.
        if (!preferences.isSendCallStatus && enabled) {
            preferences.setSendMobileCallStatus(1001)
            preferences.setSendMobileCallTextStatus(context.getString(R.string.default_text_status))
        }
        preferences.setSendCallStatus(enabled)
    }

    @JvmStatic
    fun setMicGain(gain: Float) {
        LinphonePreferences.instance().setMicGainF(gain)
    }

    @JvmStatic
    fun isRunInBackgroundEnabled(context: Context): Boolean {
        // Below API 23 this is a stored Linphone flag; from API 23 on it reflects whether the app
        // is exempt from battery optimizations, and it is false when no PowerManager is available.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LinphonePreferences.instance().isSIPBackground
        } else {
            val powerManager = ContextCompat.getSystemService(context, PowerManager::class.java)
            powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: false
        }
    }

    @JvmStatic
    fun setRunInBackground(context: Context, enabled: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LinphonePreferences.instance().setSIPBackground(enabled)
        } else if (enabled) {
            requestIgnoreBatteryOptimizations(context)
        }
    }

    @JvmStatic
    fun setCallRedirectionEnabled(context: Context, enabled: Boolean) {
        if (enabled) {
            val intent = CallRedirectionRole.createRequestCallRedirectionRoleIntent(context)
            // With no request intent, the enabled flag is set from whether the role is already
            // held, so asking to enable without the role stores false.
            if (intent != null) {
                enableCallRedirectRequestLauncher?.launch(intent)
            } else {
                CallRedirectionRole.setCallRedirectionEnabled(context, CallRedirectionRole.isCallRedirectionHeld(context))
            }
        } else {
            CallRedirectionRole.setCallRedirectionEnabled(context, false)
        }
    }

    private fun requestIgnoreBatteryOptimizations(context: Context) {
        val intent = Intent()
        val packageName = context.packageName
        val powerManager = ContextCompat.getSystemService(context, PowerManager::class.java)
        // Stopping here when the app is already exempt means the system exemption prompt opens
        // only while the exemption is missing.
        if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return
        }

        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        intent.data = Uri.parse("package:$packageName")
        context.startActivity(intent)
    }

    @JvmStatic
    fun updateSettingsIfRequired(context: Context, userDetails: UserDetails) {
        val acl = Acl.retrieve()
        val preferences = LinphonePreferences.instance()
        val pbxVersion = Version.parse(preferences.pbxVersion)

        // Nothing is applied when the ACL lets the user set these values, or when the PBX reports
        // a version below minPbxVersion.
        if (acl.canset(Acl.CanSet.PREDEFINED_ADVANCED_MOBILE_SETTINGS) || minPbxVersion > pbxVersion) {
            return
        }

        val env = userDetails.pbxEnv

        setSipModeDisabled(env.collaborationMobileDisableSipMode)
        setWebRtc(env.collaborationMobileEnableWebRtc)
        setTurnMode(env.collaborationMobileFirewallBypass.toTurnMode())
        setSetSendCallStatus(context, env.collaborationMobileUserStatusWhenTalkingOnMobile)
        setMicGain(env.collaborationMobileMicGain)

        // Native call support is only switched off here, and any exception from the manager is
        // discarded; switching it on is left to the permission check.
        if (!env.collaborationMobileNativeCallsSupport) {
            runCatching { LinphoneManager.getInstance().deinitConnectionService() }
        }

        // On API 23 and later, background mode is not set here, because it needs the user's
        // consent, which requestPermissionsIfRequired asks for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setRunInBackground(context, env.collaborationMobileRunInBackground)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Redirection is enabled only when both flags are true; for example, native calls off
            // with outgoing calls via the app on gives false.
            val callRedirectionEnabled = env.collaborationMobileNativeCallsSupport && env.collaborationMobileOutgoingCallsViaBelribex
            setCallRedirectionEnabled(context, callRedirectionEnabled)
        }

        LinphonePreferences.instance().setDndAccess(env.collaborationMobileActivateDndMode)

        // Prompts need an activity, so without a live LinphoneActivity they wait until
        // checkPermissions is called.
        if (LinphoneActivity.isInstanciated()) {
            requestPermissionsIfRequired(LinphoneActivity.instance(), userDetails)
        }
    }

    @JvmStatic
    fun checkPermissions(activity: Activity) {
        try {
            // A null details value makes !! throw a NullPointerException, which is a
            // RuntimeException, so the failure is logged instead of crashing the caller.
            val details = LinphoneManager.getInstance().details!!
            requestPermissionsIfRequired(activity, details)
        } catch (e: RuntimeException) {
            Log.e("AdvancedSettingsRepo", "Failed to retrieve user details", e)
        }
    }

    @JvmStatic
    fun registerPermissionRequestLaunchers(activity: AppCompatActivity) {
        // AndroidX requires these registrations before the activity reaches STARTED, so callers
        // should register during creation.
        readPhoneStateRequestLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
        callPhoneRequestLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
        enableTelephonyAccountRequestLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
        // Only the redirection launcher handles its result, by re-reading whether the role is
        // held; the other launchers ignore their results.
        enableCallRedirectRequestLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CallRedirectionRole.setCallRedirectionEnabled(activity, CallRedirectionRole.isCallRedirectionHeld(activity))
            }
        }
    }

    @JvmStatic
    fun unregisterPermissionRequestLaunchers() {
        // Each launcher is unregistered before it is nulled, so no reference to the activity's
        // registry is kept after unregistering.
        readPhoneStateRequestLauncher?.unregister()
        readPhoneStateRequestLauncher = null

        callPhoneRequestLauncher?.unregister()
        callPhoneRequestLauncher = null

        enableTelephonyAccountRequestLauncher?.unregister()
        enableTelephonyAccountRequestLauncher = null

        enableCallRedirectRequestLauncher?.unregister()
        enableCallRedirectRequestLauncher = null
    }

    /**
     * Asks for at most one missing setting per call; the phone state permission
     * request runs this check again once it has been answered.
     */
    @JvmStatic
    private fun requestPermissionsIfRequired(activity: Activity, userDetails: UserDetails) {
        val acl = Acl.retrieve()
        if (acl.canset(Acl.CanSet.PREDEFINED_ADVANCED_MOBILE_SETTINGS)) return

        val pbxEnv = userDetails.pbxEnv
        val nativeCallRequired = pbxEnv.collaborationMobileNativeCallsSupport
        // The phone state permission is needed either for the status change or because native
        // calls are on.
        val statusChangeRequired = pbxEnv.collaborationMobileUserStatusWhenTalkingOnMobile || nativeCallRequired

        // The branch order sets the priority: background mode, phone state, native calls, then
        // DND. An earlier unmet condition hides the later ones until the next call.
        if (pbxEnv.collaborationMobileRunInBackground && !isRunInBackgroundEnabled(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showSimpleAlertDialog(activity, activity.getString(R.string.enforce_background_mode_message), cancelable = false, onButtonClick = {
                    requestIgnoreBatteryOptimizations(activity)
                })
            }
        } else if (
            statusChangeRequired
            && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
        ) {
            // With enforceRationale, the rationale dialog's button passes the request back through
            // onResult, so the user cannot dismiss it without continuing.
            readPhoneStateRequestLauncher?.let { launcher ->
                activity.requestPermission(
                    Manifest.permission.READ_PHONE_STATE,
                    launcher,
                    enforceRationale = true,
                    onShouldShowRationale = { onResult ->
                        showSimpleAlertDialog(
                            context = activity,
                            message = activity.getString(R.string.enforce_phone_permission_message),
                            buttonText = activity.getString(R.string.grand_permission_button),
                            cancelable = false,
                            onButtonClick = onResult,
                        )
                    },
                    onResult = { requestPermissionsIfRequired(activity, userDetails) },
                )
            }
        } else if (nativeCallRequired && !LinphonePreferences.isConnectionServiceOn()) {
            // The native calls dialog appears only when initConnectionService returns true, and
            // any exception thrown while initialising is swallowed.
            runCatching {
                if (LinphoneManager.getInstance().initConnectionService()) {
                    showSimpleAlertDialog(activity, activity.getString(R.string.enforce_native_calls_message), cancelable = false, onButtonClick = {
                        val intent = Intent()
                        intent.component = ComponentName(
                            "com.android.server.telecom",
                            "com.android.server.telecom.settings.EnableAccountPreferenceActivity"
                        )
                        enableTelephonyAccountRequestLauncher?.launch(intent)
                    })
                }
            }
        } else if (pbxEnv.collaborationMobileActivateDndMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val manager = ContextCompat.getSystemService(activity, NotificationManager::class.java)
            // No dialog is shown when NotificationManager is unavailable or policy access is
            // already granted.
            if (manager != null && !manager.isNotificationPolicyAccessGranted) {
                showSimpleAlertDialog(activity, activity.getString(R.string.enforce_dnd_mode_message), cancelable = false, onButtonClick = {
                    activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
                })
            }
        }
    }

    /**
     * Parsed once on first access and compared against the PBX version in
     * updateSettingsIfRequired.
     */
    @JvmStatic
    val minPbxVersion: Version by lazy { Version.parse("6.04.20230831.2") }
}

/*
 * Checks, requests and interprets Android runtime permissions, built around the microphone. The
 * Activity and Fragment request paths feed a shared Context version, which collects the
 * permissions not yet granted and passes them to a request lambda supplied by the caller. When the
 * system answers, the processPermissionsResult overloads read rationale flags from their host and
 * reduce the first grant result to a GrantResult. Request code 2000 and RECORD_AUDIO drive the
 * listener callback and a dialog that offers the app settings screen after a permanent denial. No
 * state is kept between a request and its result, so callers must pass the system result back in
 * themselves.
 */
package com.belribex.cti.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_NO_HISTORY
import android.content.pm.PackageManager
import android.net.Uri.fromParts
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.belribex.R
import kotlin.jvm.JvmStatic

object PermissionsManager {

    /**
     * DENIED means the user can still be asked again. DENIED_AND_DONT_ASK_AGAIN is what
     * getGrantResult reports when the grant failed and no rationale is expected.
     */
    enum class GrantResult {
        GRANTED, DENIED, DENIED_AND_DONT_ASK_AGAIN
    }

    /**
     * Has an empty default so callers override only what they need. It is called with the system's
     * result, and again with DENIED if the settings dialog's onCancel fires.
     */
    open class OnPermissionGrantedListener {
        open fun onRecordAudioPermissionGranted(result: GrantResult) {
        }
    }

    /**
     * Returns true only if the microphone is already granted. Otherwise it starts a request and
     * returns false, and the answer arrives later in the fragment's onRequestPermissionsResult
     * with code 2000.
     */
    @JvmStatic
    fun checkAndRequestRecordAudio(fragment: Fragment): Boolean {
        return checkAndRequestPermissions(fragment, 2000, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Activity variant. The answer reaches the activity's callback and should be handed to
     * processPermissionsResult(activity, ...).
     */
    @JvmStatic
    fun checkAndRequestRecordAudio(activity: Activity): Boolean {
        return checkAndRequestPermissions(activity, 2000, Manifest.permission.RECORD_AUDIO)
    }

    @JvmStatic
    fun isRecordAudioPermissionGranted(ctx: Context): Boolean {
        return isPermissionGranted(ctx, Manifest.permission.RECORD_AUDIO)
    }

    private fun isPermissionGranted(ctx: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun checkAndRequestPermissions(
            activity: Activity,
            requestCode: Int,
            vararg permissions: String
    ): Boolean {
        return checkAndRequestPermissions(activity, permissions) {
            ActivityCompat.requestPermissions(activity, it, requestCode)
        }
    }

    private fun checkAndRequestPermissions(
            fragment: Fragment,
            requestCode: Int,
            vararg permissions: String
    ): Boolean {
        // A fragment without a context cannot check permissions, so it reports false without
        // requesting anything.
        val ctx = fragment.context ?: return false
        return checkAndRequestPermissions(ctx, permissions) {
            // Uses the fragment's own requestPermissions so the result is delivered to the
            // fragment's callback rather than the host activity's.
            fragment.requestPermissions(it, requestCode)
        }
    }

    /**
     * Logs each permission's state and requests only the ones missing. Example: given
     * [RECORD_AUDIO] while it is denied, it calls requestAction([RECORD_AUDIO]) and returns false.
     * An empty input array returns true with no request.
     */
    private fun checkAndRequestPermissions(
            ctx: Context,
            permissions: Array<out String>,
            requestAction: (Array<String>) -> Unit
    ): Boolean {
        val requiredPermissions = ArrayList<String>()

        for (permission in permissions) {
            val granted = isPermissionGranted(ctx, permission)
            Log.i(TAG, "[Permission] $permission is ${if (granted) "granted" else "denied"}")
            if (!granted) {
                requiredPermissions.add(permission)
            }
        }
        return if (requiredPermissions.isNotEmpty()) {
            Log.i(TAG, "[Permission] Asking for $requiredPermissions")
            requestAction(requiredPermissions.toTypedArray())
            false
        } else {
            true
        }
    }

    @JvmStatic
    fun processPermissionsResult(
            fragment: Fragment,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray,
            listener: OnPermissionGrantedListener? = null
    ) {
        // If the fragment is detached, the result is dropped and no listener is called.
        val ctx = fragment.context ?: return
        // Produces one rationale flag per permission, in the same order, so index 0 lines up with
        // permissions[0] and grantResults[0].
        val shouldShowRequestPermissionRationale = permissions.map {
            fragment.shouldShowRequestPermissionRationale(it)
        }
        processPermissionsResult(
                ctx = ctx,
                requestCode = requestCode,
                permissions = permissions,
                grantResults = grantResults,
                shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale.toBooleanArray(),
                listener = listener
        )

    }

    @JvmStatic
    fun processPermissionsResult(
            activity: Activity,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray,
            listener: OnPermissionGrantedListener? = null
    ) {
        val shouldShowRequestPermissionRationale = permissions.map {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
        processPermissionsResult(
                ctx = activity,
                requestCode = requestCode,
                permissions = permissions,
                grantResults = grantResults,
                shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale.toBooleanArray(),
                listener = listener
        )
    }

    @JvmStatic
    private fun processPermissionsResult(
            ctx: Context,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray,
            shouldShowRequestPermissionRationale: BooleanArray,
            listener: OnPermissionGrantedListener?
    ) {
        // The system can deliver empty arrays when a request is interrupted, and nothing is
        // reported then. Only index 0 is examined below, so any further permissions in the same
        // request are ignored.
        if (grantResults.isEmpty() || permissions.isEmpty() || shouldShowRequestPermissionRationale.isEmpty()) {
            return
        }
        val result = getGrantResult(
                grantResult = grantResults[0],
                shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale[0]
        )
        when {
            // The listener hears only about code 2000 whose first permission is RECORD_AUDIO.
            requestCode == 2000 && permissions[0] == Manifest.permission.RECORD_AUDIO -> {
                listener?.onRecordAudioPermissionGranted(result)
            }
            else -> Unit
        }
        // Runs after the listener. On a permanent denial, the listener first gets
        // DENIED_AND_DONT_ASK_AGAIN and may later get DENIED through the dialog's onCancel.
        showPermissionNeededDialogIfRequired(ctx, requestCode, result, listener)
        Log.i(TAG, "[Permission] ${permissions.contentToString()} is $result")
    }

    /**
     * Single-permission variant with no listener and no request code. Only RECORD_AUDIO can lead
     * to the settings dialog.
     */
    @JvmStatic
    fun processPermissionsResult(
            activity: Activity,
            permission: String,
            grantResult: Int
    ) {
        val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        processPermissionsResult(
                ctx = activity,
                permission = permission,
                grantResult = grantResult,
                shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale
        )
    }

    @JvmStatic
    private fun processPermissionsResult(
            ctx: Context,
            permission: String,
            grantResult: Int,
            shouldShowRequestPermissionRationale: Boolean
    ) {
        val result = getGrantResult(
                grantResult = grantResult,
                shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale
        )
        Log.i(TAG, "[Permission] $permission is $result")
        when {
            permission == Manifest.permission.RECORD_AUDIO -> {
                showPermissionNeededDialogIfRequired(ctx, result)
            }
            else -> Unit
        }
    }

    private fun showPermissionNeededDialogIfRequired(
            ctx: Context,
            requestCode: Int,
            result: GrantResult,
            listener: OnPermissionGrantedListener?
    ) {
        // Only request code 2000 can bring up the dialog. Results for other codes are just logged
        // by the caller.
        when (requestCode) {
            2000 -> showPermissionNeededDialogIfRequired(ctx, result, listener)
        }
    }

    private fun showPermissionNeededDialogIfRequired(
            ctx: Context,
            result: GrantResult,
            listener: OnPermissionGrantedListener? = null
    ) {
        // Plain DENIED shows nothing, because the system prompt can still appear next time. Only a
        // permanent denial needs the user sent to settings.
        if (result == GrantResult.DENIED_AND_DONT_ASK_AGAIN) {
            // onOk opens this app's details page in system settings. FLAG_ACTIVITY_NEW_TASK is
            // needed because ctx may not be an activity, and the other flags keep the page out of
            // recents and history. onCancel reports DENIED to the listener.
            showConfirmationDialog(ctx,
                    title = R.string.title_permission_explanation,
                    message = R.string.message_microphone_permission_explanation,
                    negativeButtonText = R.string.not_now,
                    positiveButtonText = R.string.button_settings,
                    onCancel = {
                        listener?.onRecordAudioPermissionGranted(GrantResult.DENIED)
                    },
                    onOk = {
                        val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = fromParts("package", ctx.packageName, null)
                        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        intent.addFlags(FLAG_ACTIVITY_NO_HISTORY)
                        ctx.startActivity(intent)

                    })
        }
    }

    /**
     * Granted always wins. A denial with a rationale flag means the user can be asked again, and a
     * denial without one is treated as permanent. Example: PERMISSION_DENIED with rationale false
     * gives DENIED_AND_DONT_ASK_AGAIN.
     */
    private fun getGrantResult(grantResult: Int, shouldShowRequestPermissionRationale: Boolean): GrantResult {
        return if (grantResult == PackageManager.PERMISSION_GRANTED) {
            GrantResult.GRANTED
        } else if (shouldShowRequestPermissionRationale) {
            GrantResult.DENIED
        } else {
            GrantResult.DENIED_AND_DONT_ASK_AGAIN
        }
    }

    /**
     * Only checks the permission and shows a message; it never requests the permission.
     */
    @JvmStatic
    fun showMessageIfRecordAudioPermissionNotGranted(ctx: Context) {
        if (!isRecordAudioPermissionGranted(ctx)) {
            showMicrophonePermissionRequiredMessage(ctx)
        }
    }

    @JvmStatic
    fun processPermissionsResult(
            activity: Activity,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        processPermissionsResult(
                activity = activity,
                requestCode = requestCode,
                permissions = permissions,
                grantResults = grantResults,
                listener = null
        )
    }
}

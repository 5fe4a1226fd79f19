/*
 * Keeps a user toggle for call redirection in the app's private settings preferences and wraps the
 * platform RoleManager checks for the call-redirection role. The role helpers return false or null
 * below Android 10, or when no RoleManager comes back. That lets callers use them on any API level
 * without their own version checks. A request intent is built only while the role exists and is
 * not yet held.
 */
package com.belribex.cti.callredirection

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.belribex.R

object CallRedirectionRole {

    private const val CALL_REDIRECTION_ENABLED = "call_redirection_enabled"

    @JvmStatic
    fun isCallRedirectionEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(
            context.getString(R.string.pref_settings_key),
            Context.MODE_PRIVATE
        )
        // A toggle that was never written reads as disabled.
        return prefs.getBoolean(CALL_REDIRECTION_ENABLED, false)
    }

    @JvmStatic
    fun setCallRedirectionEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE)
        // The core-ktx edit block applies asynchronously by default, so a read right after this
        // call in the same process still sees the new value.
        prefs.edit {
            putBoolean(CALL_REDIRECTION_ENABLED, enabled)
        }
    }

    @JvmStatic
    fun isCallRedirectionRoleAvailable(context: Context): Boolean =
        getRoleManager(context)?.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION) ?: false

    @JvmStatic
    fun isCallRedirectionHeld(context: Context): Boolean =
        getRoleManager(context)?.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION) ?: false

    /**
     * Yields null in three cases: no RoleManager, the role is unavailable, or the role is already
     * held. For example, if the role is held, takeIf gives null and no intent is made.
     */
    @JvmStatic
    fun createRequestCallRedirectionRoleIntent(context: Context): Intent? =
        getRoleManager(context)?.let { roleManager ->
            roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION)
                .takeIf { it && !roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION) }
                ?.let {
                    roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION)
                }
        }

    // RoleManager is only available from Android 10 (API 29)
    private fun getRoleManager(context: Context) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ContextCompat.getSystemService(context, RoleManager::class.java) else null
}

/*
 * Top-level UI helpers. They enable call-setting panels from the user's ACL, open a URL in a
 * browser, fill the user header, and show or hide the soft keyboard. They also draw a colleague's
 * presence LED and its overlay glyph, and compute and apply the launcher badge count. State comes
 * from the LinphoneManager, LinphonePreferences and MessagesDataSource singletons. updateStatus
 * hands its default case to setColleagueStatusLed and setStatusLedBackgroundVisibility. The async
 * badge update counts on the IO dispatcher and applies the count back on Main.
 */
package com.belribex.cti.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.provider.Browser
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.AnimRes

import com.belribex.R
import com.belribex.UserDetails
import com.belribex.cti.data.MessagesDataSource
import com.belribex.cti.data.config.Acl
import com.belribex.cti.service.presence.ColleaguePresence
import com.belribex.cti.util.glide.loadAvatar as glideLoadAvatar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.leolin.shortcutbadger.ShortcutBadger

import org.linphone.LinphoneActivity
import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences
import org.linphone.UIThreadDispatcher

fun enableCallSettingsAccordingToAcl(
    rejectRootView: ViewGroup,
    bfRootView: ViewGroup,
    ufRootView: ViewGroup,
    ffRootView: ViewGroup,
    cwRootView: ViewGroup,
    mtRootView: ViewGroup
) {
    // When the user details carry no ACL, this returns before touching any view, so each panel
    // keeps whatever enabled state it already had.
    val acl = LinphoneManager.getInstance().details.acl ?: return

    rejectRootView.enableChildren(acl.canset(Acl.CanSet.CW))
    bfRootView.enableChildren(acl.canset(Acl.CanSet.BCF))
    ufRootView.enableChildren(acl.canset(Acl.CanSet.UCF))
    ffRootView.enableChildren(acl.canset(Acl.CanSet.FCF))
    cwRootView.enableChildren(acl.canset(Acl.CanSet.CW))
    mtRootView.enableChildren(acl.canset(Acl.CanSet.MEXT))
}

/**
 * Sets isEnabled on every given view itself, and for ViewGroups also passes the flag to
 * enableChildren; with no views it does nothing.
 */
fun enableViewAndChildren(enable: Boolean, vararg views: View) {
    for (view in views) {
        view.isEnabled = enable
        if (view is ViewGroup) {
            view.enableChildren(enable)
        }
    }
}

/**
 * The package name is sent as the browser application id. Only ActivityNotFoundException is
 * caught, so a device with no handler for the URL logs a warning instead of crashing.
 */
fun openBrowser(context: Context, url: String) {
    val uri = Uri.parse(url)
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.w("UiUtils", "Activity was not found for intent, $intent")
    }
}

/**
 * With no stored username the whole block is set to GONE and nothing else is filled. Otherwise the
 * username is shown from usernameString, while the avatar is keyed by getUsername().
 */
fun updateUserInfoLayout(root: View) {
    val username = LinphonePreferences.instance().usernameString

    if (TextUtils.isEmpty(username)) {
        root.visibility = View.GONE
        return
    }

    root.visibility = View.VISIBLE
    val imgAvatar: ImageView = root.findViewById(R.id.imgAvatar)
    val txtUsername: TextView = root.findViewById(R.id.txtUsername)
    txtUsername.text = username

    // The phone line is refreshed only once the manager exists; before that it keeps its previous
    // state.
    if (LinphoneManager.isInstanciated()) {
        updatePhoneInUserInfoLayout(root, LinphoneManager.getInstance().mDetails)
    }
    loadAvatar(imgAvatar, LinphonePreferences.instance().getUsername())
}

/**
 * The phone line is shown only when details are non-null and mobile is non-empty. Otherwise it is
 * GONE, so the layout collapses instead of leaving a blank row.
 */
fun updatePhoneInUserInfoLayout(root: View, details: UserDetails?) {
    val txtUserPhone: TextView = root.findViewById(R.id.txtUserPhone)
    if (details != null && !TextUtils.isEmpty(details.mobile)) {
        txtUserPhone.text = details.mobile
        txtUserPhone.visibility = View.VISIBLE
    } else {
        txtUserPhone.visibility = View.GONE
    }
}

fun showKeyboard(view: View) {
    // The keyboard is requested only if the view accepted focus, since showSoftInput targets the
    // focused view.
    if (view.requestFocus()) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, 0)

        if (view is EditText) {
            // Moves the caret to the end so typing appends to existing text.
            view.setSelection(view.text.length)
        }
    }
}

fun showKeyboard(view: View, delay: Long) {
    // Defers the focus-and-show call by the given delay through UIThreadDispatcher.
    UIThreadDispatcher.dispatchDelayed({
        showKeyboard(view)
    }, delay)
}

fun hideKeyboard(view: View) {
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Works from the view's window token, so the view must be attached to a window.
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun loadAvatar(view: ImageView, extension: String) {
    view.glideLoadAvatar(extension)
}

fun updateStatus(
    statusBackground: TextView,
    statusLed2: TextView,
    lpresence: ColleaguePresence?,
    context: Context?
) {
    // Uses R.anim.incoming as the ringing animation.
    updateStatus(statusBackground, statusLed2, lpresence, context, R.anim.incoming)
}

fun updateStatus(
    statusBackground: TextView,
    statusLed2: TextView,
    lpresence: ColleaguePresence?,
    context: Context?,
    @AnimRes ringingAnimationId: Int
) {
    // A null context leaves both views exactly as they were.
    if (context == null) {
        return
    }

    // Resets both views to a baseline before branching: visible, default glyph, white, no rotation
    // and no running animation. Without this, a view that last showed ringing would keep its red
    // rotated glyph and animation.
    statusLed2.visibility = View.VISIBLE
    statusBackground.visibility = View.VISIBLE
    statusBackground.text = "\uf111"
    statusBackground.setTextColor(Color.WHITE)
    statusBackground.rotation = 0f
    statusBackground.clearAnimation()

    // Talking is checked before ringing. Offline chat or a null presence falls through to the null
    // calls, which show the offline LED.
    if (LinphoneManager.isChatOnline && lpresence != null) {

        if (lpresence.isTalking()) {
            statusBackground.visibility = View.INVISIBLE
            LinphoneActivity.presenceTalking(statusLed2)
        } else if (lpresence.isRinging()) {
            statusBackground.text = "\uf0d7"
            statusBackground.rotation = 45f
            statusBackground.setTextColor(Color.RED)
            LinphoneActivity.presenceIncoming(statusLed2)
            // The animation is started only if loadAnimation returned one.
            val animation = AnimationUtils.loadAnimation(context, ringingAnimationId)
            animation?.let{ statusBackground.startAnimation(animation)}
        } else {
            setColleagueStatusLed(lpresence, statusLed2)
            setStatusLedBackgroundVisibility(lpresence, statusBackground)
        }
    } else {
        setColleagueStatusLed(null, statusLed2)
        setStatusLedBackgroundVisibility(null, statusBackground)
    }
}

/**
 * Same reset and talking/ringing handling as updateStatus, but the LED colour is not set in the
 * default case. There it only hides both views when isStatusLedVisible is false. A null presence
 * makes that true, so nothing is hidden.
 */
fun updateStatusAlt(
    incomingArrow: TextView,
    statusLed2: TextView,
    lpresence: ColleaguePresence?,
    context: Context
) {
    statusLed2.visibility = View.VISIBLE
    incomingArrow.visibility = View.VISIBLE
    incomingArrow.text = "\uf111"
    incomingArrow.setTextColor(Color.WHITE)
    incomingArrow.rotation = 0f
    incomingArrow.clearAnimation()

    if (LinphoneManager.isChatOnline && lpresence != null) {
        if (lpresence.isTalking()) {
            incomingArrow.visibility = View.INVISIBLE
            LinphoneActivity.presenceTalking(statusLed2)
        } else if (lpresence.isRinging()) {
            incomingArrow.text = "\uf0d7"
            incomingArrow.rotation = 45f
            incomingArrow.setTextColor(Color.RED)
            LinphoneActivity.presenceIncoming(statusLed2)
            val animation = AnimationUtils.loadAnimation(context, R.anim.incoming)
            if (animation != null) {
                incomingArrow.startAnimation(animation)
            }
        } else if (!isStatusLedVisible(lpresence)) {
            statusLed2.visibility = View.INVISIBLE
            incomingArrow.visibility = View.INVISIBLE
        }
    } else if (!isStatusLedVisible(lpresence)) {
        statusLed2.visibility = View.INVISIBLE
        incomingArrow.visibility = View.INVISIBLE
    }
}

/**
 * Returns true for a null presence, for state 0, 1 or 2, or when any listed flag is set. It is
 * false only for a non-null presence with another state and no flag.
 */
fun isStatusLedVisible(presence: ColleaguePresence?): Boolean {
    return (presence == null
            || presence.state == 1
            || presence.state == 0
            || presence.state == 2
            || presence.isAway()
            || presence.isDND()
            || presence.isMur()
            || presence.isAvailable()
            || presence.isRegistered())
}

fun setStatusLedBackgroundVisibility(presence: ColleaguePresence?, background: TextView) {
    // && binds tighter than ||, so this reads as non-null and (mur or talking). INVISIBLE keeps
    // the glyph's space in the layout.
    background.visibility =
            if (presence != null && presence.isMur() || presence != null && presence.isTalking()) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }

}

fun setColleagueStatusLed(presence: ColleaguePresence?, view: TextView) {
    // Order decides the result. State 1 or 2 wins over the flags, so state 2 with isAway shows
    // yellow. Combined away, DND and mur cases are checked before plain available or registered.
    when {
        presence == null -> LinphoneActivity.presenceOffline(view)
        presence.state == 1 -> LinphoneActivity.presenceOnlineRed(view)
        presence.state == 2 -> LinphoneActivity.presenceOnlineYellow(view)

        presence.isAvailable() && presence.isAway() -> LinphoneActivity.presenceAway(view, true)
        presence.isAvailable() && presence.isDND() -> LinphoneActivity.presenceDnd(view, true)
        presence.isAvailable() && presence.isMur() -> LinphoneActivity.presenceMur(view, true)
        presence.isRegistered() && presence.isAway() -> LinphoneActivity.presenceAway(view, true)
        presence.isRegistered() && presence.isDND() -> LinphoneActivity.presenceDnd(view, true)
        presence.isRegistered() && presence.isMur() -> LinphoneActivity.presenceMur(view, true)

        presence.isAvailable() -> LinphoneActivity.presenceOnline(view)
        presence.isRegistered() -> LinphoneActivity.presenceRegistered(view, true)
        else -> LinphoneActivity.presenceOffline(view)
    }
    // The LED ends visible in every branch.
    view.visibility = View.VISIBLE
}

fun updateAppLauncherIconBadgeNumber(ctx: Context, number: Int) {
    ShortcutBadger.applyCount(ctx, number)
}

/**
 * JvmOverloads exposes Java overloads, and -1 means "use the stored count". The arguments are
 * passed in a different order than this signature, matching getAppLauncherIconBadgeNumber's
 * parameter order. Each call creates a new Main scope. The returned Job lets the caller cancel,
 * and any exception is only logged.
 */
@JvmOverloads
fun updateAppLauncherIconBadgeNumberAsync(
    ctx: Context,
    missedCalls: Int = -1,
    unreadVoicemails: Int = -1,
    unreadMessages: Int = -1
): Job {
    return CoroutineScope(Dispatchers.Main).launch {
        try {
            val number = withContext(Dispatchers.IO) {
                getAppLauncherIconBadgeNumber(ctx, unreadMessages, missedCalls, unreadVoicemails)
            }

            updateAppLauncherIconBadgeNumber(ctx, number)
        } catch (e: Exception) {
            Log.e("UiUtils", "updateAppLauncherIconBadgeNumberAsync exception", e)
        }
    }
}

/**
 * Each negative argument is replaced by the stored value. For example, (3, -1, 0) with 2 stored
 * missed calls gives 3 + 2 + 0 = 5.
 */
@JvmOverloads
fun getAppLauncherIconBadgeNumber(
    ctx: Context,
    unreadMessagesCount: Int = -1,
    missedCallsCount: Int = -1,
    unreadVoicemailsCount: Int = -1
): Int {
    return (if (unreadMessagesCount < 0) MessagesDataSource.getInstance().unreadMessagesCount else unreadMessagesCount) +
            (if (missedCallsCount < 0) LinphonePreferences.instance().getMissedCallsCount() else missedCallsCount) +
            (if (unreadVoicemailsCount < 0) LinphonePreferences.instance().getUnreadVoicemailCount() else unreadVoicemailsCount)
}

fun isLandscape(ctx: Context): Boolean {
    // Reads the current configuration, so the result follows the latest rotation.
    return ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

fun showMicrophonePermissionRequiredMessage(ctx: Context) {
    // Uses the long duration for the explanation toast.
    Toast.makeText(
        ctx,
        R.string.message_microphone_permission_explanation,
        Toast.LENGTH_LONG
    ).show()
}

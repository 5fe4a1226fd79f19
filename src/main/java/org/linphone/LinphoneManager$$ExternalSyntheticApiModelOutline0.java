/*
 * Static helpers that each make one call on an Android platform class and return its result:
 * building a DisconnectCause, notifications and channels, audio focus and recording builders, an
 * ExifInterface and PhoneAccountHandle values, and driving a telecom connection, a call
 * redirection service and a foreground service. They hold no state and never call each other, so
 * callers may use them in any order. The one name m is overloaded and told apart by parameter
 * types, with suffixed names where two signatures would clash.
 */
package org.linphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioRecord;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.UserHandle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;

import androidx.fragment.app.FragmentActivity;

import com.belribex.cti.callredirection.WxCallRedirectionService;

import java.io.IOException;
import java.io.InputStream;

public final class LinphoneManager$$ExternalSyntheticApiModelOutline0 {
    public static DisconnectCause m_2(int i) {
        return new DisconnectCause(i);
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the named permission, as
     * checked on the activity's context.
     */
    public static int m(FragmentActivity fragmentActivity, String str) {
        return fragmentActivity.checkSelfPermission(str);
    }

    public static int m(TelConnectionService.TelConnection telConnection) {
        return telConnection.getState();
    }

    public static Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static Context m(WxCallRedirectionService wxCallRedirectionService) {
        return wxCallRedirectionService.getApplicationContext();
    }

    /**
     * The int is the audio focus gain type the request will ask for, one of the AudioManager
     * AUDIOFOCUS_GAIN constants.
     */
    public static AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static AudioRecord.Builder m() {
        return new AudioRecord.Builder();
    }

    /**
     * An IOException raised while reading the stream's EXIF data is not caught here and reaches
     * the caller.
     */
    public static ExifInterface m(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    public static PhoneAccountHandle m(ComponentName componentName, String str) {
        return new PhoneAccountHandle(componentName, str);
    }

    public static PhoneAccountHandle m(ComponentName componentName, String str, UserHandle userHandle) {
        return new PhoneAccountHandle(componentName, str, userHandle);
    }

    public static String m_3(TelConnectionService.TelConnection telConnection) {
        return telConnection.getCallerDisplayName();
    }

    public static String m(TelConnectionService telConnectionService, int i) {
        return telConnectionService.getString(i);
    }

    /**
     * Takes no arguments and has an empty body, so calling it has no effect; the same holds for
     * m$1(), m$2() and m$3().
     */
    public static void m_4() {}

    public static void m_5(WxCallRedirectionService wxCallRedirectionService) {
        wxCallRedirectionService.placeCallUnmodified();
    }

    /**
     * Hands the rewritten number and account back to the telecom framework; the boolean is passed
     * through as its flag for whether the user is asked to confirm the change first.
     */
    public static void m(WxCallRedirectionService wxCallRedirectionService, Uri uri, PhoneAccountHandle phoneAccountHandle, boolean z) {
        wxCallRedirectionService.redirectCall(uri, phoneAccountHandle, z);
    }

    public static void m(LinphoneService linphoneService, int i) {
        linphoneService.stopForeground(i);
    }

    public static void m_6(TelConnectionService.TelConnection telConnection) {
        telConnection.setActive();
    }

    public static void m(TelConnectionService.TelConnection telConnection, int i) {
        telConnection.setVideoState(i);
    }

    /**
     * The int is the number presentation, a TelecomManager PRESENTATION value, shown with the
     * address.
     */
    public static void m(TelConnectionService.TelConnection telConnection, Uri uri, int i) {
        telConnection.setAddress(uri, i);
    }

    public static void m(TelConnectionService.TelConnection telConnection, Connection.VideoProvider videoProvider) {
        telConnection.setVideoProvider(videoProvider);
    }

    public static void m(TelConnectionService.TelConnection telConnection, DisconnectCause disconnectCause) {
        telConnection.setDisconnected(disconnectCause);
    }

    public static void m(TelConnectionService.TelConnection telConnection, String str, int i) {
        telConnection.setCallerDisplayName(str, i);
    }

    public static void m(TelConnectionService.TelConnection telConnection, boolean z) {
        telConnection.setAudioModeIsVoip(z);
    }

    public static void m$1() {}

    public static void m$1(TelConnectionService.TelConnection telConnection) {
        telConnection.setOnHold();
    }

    /**
     * The int is a bitmask of Connection CAPABILITY flags and replaces whatever capabilities were
     * set before.
     */
    public static void m$1(TelConnectionService.TelConnection telConnection, int i) {
        telConnection.setConnectionCapabilities(i);
    }

    public static void m$2() {}

    public static void m$2(TelConnectionService.TelConnection telConnection) {
        telConnection.destroy();
    }

    public static void m$3() {}
}

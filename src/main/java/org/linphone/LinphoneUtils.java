package org.linphone;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.TypedValue;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Address, call-state, version and platform helpers.
 */
public class LinphoneUtils {

    public LinphoneUtils() {
    }

    /**
     * The user part of a SIP URI, JID or plain number: "sip:201@pbx" and "201@pbx/res" give
     * "201"; "tel:+3912" gives "+3912". Null stays null.
     */
    public static String getUsernameFromAddress(String address) {
        if (address == null) return null;
        String s = address.trim();
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            s = gt > lt ? s.substring(lt + 1, gt) : s.substring(lt + 1);
        }
        if (s.startsWith("sips:")) s = s.substring(5);
        else if (s.startsWith("sip:")) s = s.substring(4);
        else if (s.startsWith("tel:")) s = s.substring(4);
        int at = s.indexOf('@');
        if (at >= 0) s = s.substring(0, at);
        int semi = s.indexOf(';');
        if (semi >= 0) s = s.substring(0, semi);
        return s;
    }

    /** True for an address of the form [sip:]user@domain. */
    public static boolean isSipAddress(String address) {
        if (address == null) return false;
        String s = address.startsWith("sip:") ? address.substring(4) : address;
        int at = s.indexOf('@');
        return at > 0 && at < s.length() - 1;
    }

    /** URL-decodes the text; text that cannot be decoded is returned as it is. */
    public static String decodeString(String text) {
        if (text == null) return null;
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** True once the call has been answered and has not ended. */
    public static boolean isCallEstablished(Call call) {
        if (call == null) return false;
        Call.State state = LinphoneManager.getState(call);
        return state == Call.State.Connected || state == Call.State.StreamsRunning
                || state == Call.State.Paused || state == Call.State.PausedByRemote
                || state == Call.State.Pausing || state == Call.State.Resuming
                || state == Call.State.Updating || state == Call.State.UpdatedByRemote;
    }

    /** True while the call's media runs (answered and not on hold). */
    public static boolean isCallRunning(Call call) {
        if (call == null) return false;
        Call.State state = LinphoneManager.getState(call);
        return state == Call.State.Connected || state == Call.State.StreamsRunning
                || state == Call.State.Resuming || state == Call.State.Updating
                || state == Call.State.UpdatedByRemote;
    }

    /** The app's calls (SIP and PBX-reported), in the manager's order. */
    public static List<CTICall> getLinphoneCalls() {
        List<CTICall> list = new ArrayList<>();
        for (CTICall call : LinphoneManager.getCallsList()) list.add(call);
        return list;
    }

    public static List<CTICall> getCallsInState(List<Call.State> states) {
        List<CTICall> list = new ArrayList<>();
        for (CTICall call : LinphoneManager.getCallsList()) {
            if (states.contains(LinphoneManager.getState(call))) list.add(call);
        }
        return list;
    }

    /**
     * The photo of the address-book contact whose number is the address's user part, or null.
     */
    public static Uri findUriPictureOfContactAndSetDisplayName(String address, ContentResolver cr) {
        String number = getUsernameFromAddress(address);
        if (number == null || number.isEmpty() || cr == null) return null;
        try (Cursor c = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return Uri.parse(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The address-book name of the contact whose number is the address's user part, else that
     * user part.
     */
    public static String getUsernameContactBookFromAddress(ContentResolver cr, String address) {
        String number = getUsernameFromAddress(address);
        if (number == null || number.isEmpty() || cr == null) return number;
        try (Cursor c = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return number;
    }

    /** Removes the ringing notification of an incoming call. */
    public static void stopIncomingCallNitification(Context context) {
        if (context == null) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(LinphoneService.INCOMING_CALL_NOTIFICATION_ID);
    }

    /** False on a 2G or early 3G cellular link, or with no connection at all. */
    public static boolean isHightBandwidthConnection(Context context) {
        if (context == null) return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return true;
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return false;
            default:
                return true;
        }
    }

    public static boolean isAndroidRAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAndroidQAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static float dipToPixels(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Compares dotted numeric versions part by part: negative when cur is older than min, 0 when
     * equal, positive when newer. A null or empty cur counts as older; a part that is not a number
     * counts as 0.
     */
    public static int compareVersionFirmware(String cur, String min) {
        if (cur == null || cur.isEmpty()) return -1;
        if (min == null || min.isEmpty()) return 1;
        String[] a = cur.split("\\.");
        String[] b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? parsePart(a[i]) : 0;
            long y = i < b.length ? parsePart(b[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static long parsePart(String part) {
        StringBuilder digits = new StringBuilder();
        for (char c : part.toCharArray()) {
            if (Character.isDigit(c)) digits.append(c);
            else break;
        }
        try {
            return digits.length() == 0 ? 0 : Long.parseLong(digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Sends the ringing incoming call on to the destination (forward), or else transfers the
     * current or last active call there.
     */
    public static void tryTransfer(String destination) {
        if (destination == null || !LinphoneManager.isInstanciated()) return;
        String to = getUsernameFromAddress(destination);
        Core lc = LinphoneManager.getLc();
        if (lc != null) {
            Address address = lc.interpretUrl(to);
            if (address != null) to = address.asString();
        }
        CTICall incoming = LinphoneManager.getIncomingCall();
        if (incoming != null) {
            incoming.redirect(to);
            return;
        }
        CTICall call = LinphoneManager.getInstance().getCurrentCTICall();
        if (call == null) call = LinphoneManager.getInstance().getLastActiveCall();
        if (call != null) call.transfer(to);
    }

    /** "host:port", or just the host when the port is empty; IPv6 hosts get brackets. */
    public static String hostPortToString(String host, String port) {
        if (host == null) host = "";
        if (port == null || port.isEmpty()) return host;
        return hostPortToStringURL(host, null) + ":" + port;
    }

    /** The host as it goes into a URL (IPv6 in brackets), followed by ":port" when given. */
    public static String hostPortToStringURL(String host, String port) {
        if (host == null) host = "";
        String h = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
        return port == null || port.isEmpty() ? h : h + ":" + port;
    }

    /** The host part of "host:port" or "[v6]:port"; a bare host is returned as it is. */
    public static String getBaseHost(String host) {
        if (host == null) return null;
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end > 0 ? host.substring(1, end) : host.substring(1);
        }
        int colon = host.indexOf(':');
        if (colon >= 0 && colon == host.lastIndexOf(':')) return host.substring(0, colon);
        return host;
    }

    /** The port part of "host:port" or "[v6]:port", else dflt. */
    public static String getBasePort(String host, String dflt) {
        if (host == null) return dflt;
        int colon;
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            colon = end > 0 && host.length() > end + 1 && host.charAt(end + 1) == ':' ? end + 1 : -1;
        } else {
            colon = host.indexOf(':');
            if (colon != host.lastIndexOf(':')) colon = -1;
        }
        if (colon < 0 || colon == host.length() - 1) return dflt;
        return host.substring(colon + 1);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String secToStringTime(long sec) {
        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        long s = sec % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }
}

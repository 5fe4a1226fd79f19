package org.linphone.compatibility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.core.app.NotificationCompat;

import com.belribex.R;

import org.linphone.Contact;

/**
 * Platform helpers that the app reaches through one place.
 */
public final class Compatibility {
    private Compatibility() {
    }

    /** The broadcast action that tells of Bluetooth SCO audio connecting or disconnecting. */
    public static String getAudioManagerEventForBluetoothConnectionStateChangedEvent() {
        return AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED;
    }

    /**
     * An ongoing notification in the service channel (created here when missing). A level, large
     * icon or color of 0/null is left unset.
     */
    public static Notification createNotification(Context context, String title, String text, int iconId,
                                                  int iconLevel, Bitmap largeIcon, PendingIntent intent, int color) {
        String channelId = context.getString(R.string.notification_service_channel_id);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(channelId) == null) {
                nm.createNotificationChannel(new NotificationChannel(channelId,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(iconId, iconLevel)
                .setContentIntent(intent)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        if (largeIcon != null) builder.setLargeIcon(largeIcon);
        if (color != 0) builder.setColor(color);
        return builder.build();
    }

    public static CompatibilityScaleGestureDetector getScaleGestureDetector(Context context, CompatibilityScaleGestureListener listener) {
        CompatibilityScaleGestureDetector detector = new CompatibilityScaleGestureDetector(context);
        detector.setOnScaleListener(listener);
        return detector;
    }

    /**
     * Address-book phone entries whose number contains the given digits, one row per number,
     * ordered by name. Null when the provider cannot be read.
     */
    public static Cursor getContactsCursor(ContentResolver cr, String search) {
        String like = "%" + (search == null ? "" : search) + "%";
        try {
            return cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR "
                            + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ? OR "
                            + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
                    new String[]{like, like, like},
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The contact of the cursor's row at position (a contacts or a phone-entry cursor), or null
     * when there is no such row.
     */
    public static Contact getContact(Cursor cursor, int position) {
        if (cursor == null || !cursor.moveToPosition(position)) return null;
        int idCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        if (idCol < 0) idCol = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        int nameCol = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        String id = idCol >= 0 ? cursor.getString(idCol) : null;
        String name = nameCol >= 0 ? cursor.getString(nameCol) : null;
        return new Contact(id, name);
    }
}

package com.belribex.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belribex.R;
import com.belribex.cti.ui.media.MediaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Map;

/** Job 16: the media picker lists the albums, then an album's files, and returns the picked file. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {

    /** The system's media store: one camera photo, no videos. */
    public static class MediaStoreHost extends ContentProvider {
        private static final Map<String, Object> PHOTO = Map.of(MediaStore.Images.Media._ID, "7",
                MediaStore.Images.Media.DATA, "/sdcard/DCIM/Camera/beach.jpg",
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera", MediaStore.Images.Media.BUCKET_ID, 42L,
                MediaStore.Images.Media.DATE_MODIFIED, 1700000000L, MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg",
                MediaStore.Images.Media.SIZE, 2048L);

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) row[i] = PHOTO.get(projection[i]);
                cursor.addRow(row);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void stopKoin() {
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void picksAFileFromAnAlbumAndReturnsItsPath() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(MediaStoreHost.class));
        ActivityController<MediaActivity> controller = Robolectric.buildActivity(MediaActivity.class).setup();
        MediaActivity activity = controller.get();
        firstRow(activity, R.id.rvAlbums).performClick();
        firstRow(activity, R.id.rvMediaFiles).performClick();
        View send = activity.findViewById(R.id.btnSend);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7",
                shadow.getResultIntent().getStringExtra(MediaActivity.EXTRA_MEDIA_PATH));
    }

    private static View firstRow(Activity activity, int list) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecyclerView rv = activity.findViewById(list);
            if (rv != null) {
                rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                rv.layout(0, 0, 1080, 1920);
                if (rv.getChildCount() > 0) return rv.getChildAt(0);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no rows in list " + activity.getResources().getResourceEntryName(list));
    }
}

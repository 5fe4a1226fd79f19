/*
 * Sends a photo from the chat's gallery and checks that the other party receives it as a
 * downloadable file. A ContentProvider registered under the media store authority answers image
 * queries with one row pointing at a file the test writes, and other queries with an empty cursor.
 * ChatServers logs in 101, connects peer 102 and opens the chat. The test collects 102's chat
 * messages, taps the thumbnail and sends from FilePreviewActivity. It then follows the href in the
 * message naming beach.jpg and expects the file's text back. tearDown disconnects the peer and
 * closes the servers.
 */
package com.belribex.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.belribex.R;
import com.belribex.cti.ChatActivity;
import com.belribex.cti.chat.ChatServers;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ui.FilePreviewActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The chat's gallery lists the media store's images; one picked and sent from its preview reaches the other party as a file. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {
    private ChatServers servers;
    private XMPPTCPConnection bob;

    /** The system's media store: one camera photo (in the app's files folder here), no videos. */
    public static class MediaStoreHost extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Fills each row in the order of the requested projection, with null for any column the
         * map lacks, so the gallery's own projection decides the columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The DATA column points at the file the test writes below, so the picked path can be
            // read.
            Map<String, Object> photo = Map.of(MediaStore.Images.Media._ID, "7",
                    MediaStore.Images.Media.DATA, new File(getContext().getFilesDir(), "beach.jpg").getPath(),
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera", MediaStore.Images.Media.BUCKET_ID, 42L,
                    MediaStore.Images.Media.DATE_MODIFIED, 1700000000L, MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg",
                    MediaStore.Images.Media.SIZE, 17L);
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only image URIs get the row; a query on any other URI, videos included, returns an
            // empty cursor with the same columns.
            if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) row[i] = photo.get(projection[i]);
                cursor.addRow(row);
            }
            return cursor;
        }
        /**
         * The provider is read-only: writes change nothing and report nothing changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        // bob is still null when the test failed before connecting the peer.
        if (bob != null) bob.disconnect();
        ChatServers.close(servers);
    }

    @Test
    public void pickedPhotoReachesTheOtherPartyAsAFile() throws Exception {
        // Grants both the older storage permission and the newer per-type media permissions, so
        // the gallery opens whichever one the SDK level checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // Registering under MediaStore.AUTHORITY makes the app's media queries reach
        // MediaStoreHost.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(MediaStoreHost.class));
        // This text is what the peer must download at the end.
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg").toPath(), "a photo of a beach");
        servers = new ChatServers().login("101", "alice101");
        bob = servers.peer("102", "xmpp-bob-102");
        List<Message> got = new CopyOnWriteArrayList<>();
        // Smack runs async listeners on its own threads while the test thread reads the list,
        // hence CopyOnWriteArrayList.
        bob.addAsyncStanzaListener(p -> got.add((Message) p), MessageTypeFilter.CHAT);

        ChatActivity chat = servers.openChat("102");
        chat.findViewById(R.id.media_button).performClick();
        GridView gallery = chat.findViewById(R.id.images_thumbs);
        // Exactly one thumbnail, from the single image row.
        assertEquals(1, gallery.getAdapter().getCount());
        gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.thumb).performClick();
        // settle returns the activity in front, so this polls until the preview activity is
        // showing.
        ChatServers.await(() -> servers.host.settle(Duration.ofMillis(200)) instanceof FilePreviewActivity, 10);
        servers.host.front().findViewById(R.id.send).performClick();
        // Passes once the app is back on the chat and 102 has received a message naming the file.
        ChatServers.await(() -> servers.host.settle(Duration.ofMillis(200)) == chat
                && got.stream().anyMatch(m -> m.getBody() != null && m.getBody().contains("beach.jpg")), 60);
        String link = got.stream().filter(m -> m.getBody() != null && m.getBody().contains("beach.jpg")).findFirst().get().getBody();
        // The body carries an HTML link, and the first href value is the file's URL.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(link);
        href.find();
        // The bytes fetched from that URL must equal what was written to beach.jpg.
        assertEquals("a photo of a beach", new String(servers.bobsFileRequest(href.group(1), null, null)));
    }
}

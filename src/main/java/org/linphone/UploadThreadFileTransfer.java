/*
 * Uploads a local file or content URI to a file server as a multipart POST on a background thread,
 * then sends it as a chat file message and waits for the XMPP server to acknowledge it. start
 * reads credentials from preferences, arms a watchdog timer and launches a thread that runs
 * processed. processed gets an upload URL from getSrcUrl, then calls startUpload with either a
 * session cookie or a token, and retries once with a fresh token. startUpload stamps lastWriteTime
 * before every write, and the watchdog reads it from its own thread to call restart when writing
 * stalls. clear stops the timer and, unless state is 0, removes the message's URL and thumbnail.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.text.TextUtilsCompat;

import com.belribex.CredentialsInvalidException;
import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.cti.App;
import com.belribex.cti.ChatActivity;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.chat.IChat;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.util.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;

public class UploadThreadFileTransfer extends ThreadFileTransfer {
    private static final String TAG = UploadThreadFileTransfer.class.getSimpleName();
    /**
     * Set by the stanza-acknowledged listener on the XMPP thread and polled by the upload thread;
     * reset to false before each send.
     */
    private boolean isSended = false;
    private IChat chat = null;
    private DataOutputStream output = null;
    private InputStream input = null;
    /**
     * Watchdog timer that polls lastWriteTime; clear cancels it and sets it to null.
     */
    private Timer timeoutTimer = new Timer();
    /**
     * Time in milliseconds of the most recent write to the upload body; 0 makes the watchdog skip
     * its check.
     */
    private long lastWriteTime = 0;
    /**
     * Is 0 for a first attempt; restart relaunches the upload only when it is 0, passing 1, so a
     * relaunched transfer does not launch another one.
     */
    private int attemps = 0;


    public UploadThreadFileTransfer() {
        super();
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void setListenerEvent(TransferThreadEvetns listner) {
        listenerEvent = listner;
    }

    @Override
    public void cancel() {
        // The isCancelled guard lets cancel run repeatedly, for example from restart and from
        // callers, with only the first call doing any work.
        if (isCancelled) {
            return;
        }
        // Setting this flag makes the read loop and the acknowledgement wait in startUpload return
        // 1 at their next check.
        isCancelled = true;

        try {
            clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        PbxHelper.stopLoadThreadFileTransfer(this.srcUrl);
    }

    @Override
    public float getProgress() {
        return this.progress;
    }

    private void restart() {
        try {
            // Runs on the watchdog thread or the upload thread; once this instance is cancelled,
            // further restarts are ignored.
            if (isCancelled) {
                return;
            }
            // The first cancel sets isCancelled and clears the transfer, so any later cancel on
            // this instance returns at once.
            cancel();
            cancel();

            // The relaunch and the finish callback are posted to mHandler so they run on that
            // handler's thread and not on the watchdog or upload thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only a first attempt is relaunched, with attempt count 1; the listener
                        // receives 2 whether or not a relaunch happens.
                        if (attemps == 0)
                            PbxHelper.startUploadTransferFile(srcUrl, listenerEvent, m, chat, mds, 1);

                        if (listenerEvent != null) {
                            listenerEvent.onFinish(2);
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean start(final String srcUrl,  TransferThreadEvetns listenerEvent, Message m,
                         IChat chat, MessagesDataSource mds, int attemps)
    {
        // Returns true once the upload thread is running, and false if the instance was already
        // started, the credentials are missing or setup throws.
        try {
            // Message, data source, chat and attempt count are stored before the started check, so
            // clear and restart can use them even on early exits.
            this.m = m;
            this.mds = mds;
            this.chat = chat;
            this.attemps = attemps;
            this.srcUrl = srcUrl;
            // Calling start again on the same instance clears it and fails, so each transfer
            // object performs at most one upload.
            if (this.isStarted) {
                clear();
                return false;
            }

            Context context = LinphoneManager.getContext();
            SharedPreferences settting = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
            this.username = settting.getString("username", "");
            this.password = settting.getString("password", "");
            this.host = LinphonePreferences.instance().getCurrentHost();
            this.hostport = LinphonePreferences.instance().getCurrentPort();
            this.phpsessied = LinphonePreferences.instance().getFileServerPhpSessid();

            // Only username, host and port are required; an empty password is passed on unchanged.
            if (this.username == null || this.host == null || this.hostport == null ||
                    this.username.isEmpty() || this.host.isEmpty() || this.hostport.isEmpty()) {
                clear();
                return false;
            }

            this.listenerEvent = listenerEvent;
            this.progress = 0;
            isStarted = true;

            // Restarts the transfer when nothing has been written for too long
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    if (lastWriteTime == 0) {
                        return;
                    }
                    // The watchdog checks every 5 seconds, starting after 5 seconds, and restarts
                    // the transfer once no write has happened for more than 15 seconds. A
                    // lastWriteTime of 0 means no write has happened yet or the acknowledgement
                    // wait is running, so neither the connect and file-creation phase nor that
                    // wait is interrupted.
                    if (lastWriteTime + 15000 < System.currentTimeMillis()) {
                        restart();
                    }
                }
            }, 5000, 5000);


            final Thread thread = new Thread(() -> {
                // processed runs the whole upload on this thread. Afterwards the listener gets
                // state (0 after a successful upload), the streams are closed, and the message's
                // save path is cleared and stored whatever the outcome.
                try {
                    processed();

                    if (this.listenerEvent != null) {
                        this.listenerEvent.onFinish(state);
                    }
                    PbxHelper.stopLoadThreadFileTransfer(this.srcUrl);
                    if (input != null) input.close();
                    if (output != null) output.close();
                    m.setFileSavePath("");
                    mds.updateMessageBody(m);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            thread.start();
            return true;
        } catch (Exception e) {
            clear();
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void clear() {
        // Called on every exit of processed and from cancel.
        PbxHelper.stopLoadThreadFileTransfer(srcUrl);
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        timeoutTimer = null;

        // state is set to 0 only at the end of a successful startUpload, so a failed or cancelled
        // transfer loses its URL and thumbnail.
        if (state != 0) {
            m.setUrl(null);
            m.setThumbnail(null);
        }
    }

    // Creates the file entry on the file server and returns its upload URL; retries once with a fresh token
    private String getSrcUrl()
    {
        FileUtils.FileInfo fileInfo = new FileUtils.FileInfo();
        String mimetype = "";

        // Content URIs get their name, size and MIME type from the content resolver. Plain paths
        // get name and size from the file and the MIME type from the extension; for
        // "/sdcard/a.png" the extension is "png".
        if (srcUrl.contains("://")) { // a picked content:// or file:// address
            Uri uriFile = Uri.parse(srcUrl);
            Context context = LinphoneManager.getContext();
            fileInfo = FileUtils.getUriFileInfo(context.getContentResolver(), uriFile);
            mimetype = fileInfo.mimeType;
        }
        else
        {
            File file = new File(srcUrl);
            fileInfo.name = file.getName();
            fileInfo.size = file.length();

            String type = srcUrl.substring( srcUrl.lastIndexOf(".") + 1);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimetype = mimeTypeMap.getMimeTypeFromExtension(type);
        }
        String hexFile;

        // An existing token is reused; a new one is fetched only when none is held.
        if (token == null || token.isEmpty())
            token = getTokenFileTransfer();

        try {
            // A CredentialsInvalidException leads to a second attempt. Any other exception returns
            // null without retrying, and processed then stops.
            hexFile = PbxHelper.createNewFileToFS(fileInfo.name, String.valueOf(fileInfo.size), mimetype, token, phpsessied);
        } catch (CredentialsInvalidException ex) {
            ex.printStackTrace();
            hexFile = null;
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
        if (hexFile != null)
        {
            return hexFile;
        }

        // The second attempt forces a fresh token and drops the session id, so the request is
        // authenticated by the token alone.
        token = getTokenFileTransfer(true);
        phpsessied = null;
        try {
            hexFile = PbxHelper.createNewFileToFS(fileInfo.name, String.valueOf(fileInfo.size), mimetype, token, phpsessied);
        } catch (CredentialsInvalidException ex) {
            ex.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
        // After the retry succeeds, the token is dropped and the stored session id is reloaded, so
        // startUpload tries the cookie first. If that id is null, startUpload returns 1 and
        // processed falls through to its token retry.
        if (hexFile != null)
        {
            token = null;
            phpsessied = LinphonePreferences.instance().getFileServerPhpSessid();
        }
        return hexFile;
    }

    @Override
    protected void processed()
    {
        // A null upload URL ends the transfer at once; the thread then reports the current state
        // to the listener.
        this.dstUrl = getSrcUrl();
        if (dstUrl == null) {
            clear();
            return;
        }

        int res = startUpload();

        // A cookie-based upload that ends with anything other than 401 is not retried with a
        // token. Result 0 clears; any other result, such as 1, restarts the transfer.
        if (phpsessied != null && res != 401)
        {
            if (res != 0)
            {
                restart();
            }
            else
            {
                clear();
            }
            return;
        }

        // A token-based upload that succeeded needs no retry.
        if (token != null && res == 0)
        {
            clear();
            return;
        }

        // Remaining cases are 401 with a cookie, a failed token upload, or no credentials at all.
        // Each gets one more upload with a fresh token and no session id, and a restart if that
        // fails too.
        token = getTokenFileTransfer(true);
        phpsessied = null;

        res = startUpload();
        if ( res != 0)
        {
            restart();
        }
        else {
            clear();
        }
    }

    private int startUpload()
    {
        // Returns 0 on success, 401 when the server rejects the credentials, and 1 for any other
        // failure, including cancellation and a missing acknowledgement.
        HttpURLConnection connection = null;
        URL dstUrl;
        try {

            // With neither a session id nor a token there is nothing to authenticate with.
            if (phpsessied == null && token == null)
                return 1;

            long totalSize = 0;
            int bufferSize = 4096;
            byte[] buffer = null;

            // A token goes into the URL through addTokenToURL and is sent with the User-Agent
            // header; otherwise the session id is sent as a PHPSESSID cookie.
            if ( token != null)
            {
                dstUrl = addTokenToURL(this.dstUrl, token);
                connection = (HttpURLConnection) dstUrl.openConnection();
                connection.setRequestProperty("User-Agent", PbxHelper.getHTTPUserAgent());
            }
            else {
                dstUrl = new URL(this.dstUrl);
                connection = (HttpURLConnection) dstUrl.openConnection();
                connection.setRequestProperty("Cookie", "PHPSESSID="+phpsessied);
            }

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The same boundary opens the file part and, with a trailing "--", closes the body.
            String boundary = "*****";
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
            // Chunk length 0 selects the default chunk size, so the body is streamed without first
            // computing its length.
            connection.setChunkedStreamingMode(0);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);

            // Size and name are read again here; totalSize drives the progress figures.
            String fileName = "";
            if (srcUrl.contains("://")) {
                Uri uriFile = Uri.parse(srcUrl);
                FileUtils.FileInfo fileInfo = FileUtils.getUriFileInfo(LinphoneManager.getContext().getContentResolver(), uriFile);
                totalSize = fileInfo.size;
                fileName = fileInfo.name;
            }
            else
            {
                File file = new File(srcUrl);
                totalSize = file.length();
                fileName = file.getName();
            }

            // Getting the output stream opens the connection, subject to the 30-second connect
            // timeout.
            output = new DataOutputStream(connection.getOutputStream());
            try {
                // URL-encodes the name for the Content-Disposition header, so "my photo.jpg"
                // becomes "my+photo.jpg"; if encoding fails the raw name is kept.
                fileName = URLEncoder.encode(fileName, "utf-8");
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            // Each write is preceded by a timestamp. The first one also arms the watchdog, which
            // skipped its check while the value was 0 during connection setup.
            lastWriteTime = System.currentTimeMillis();
            output.writeBytes("--" + boundary + "\r\n");
            lastWriteTime = System.currentTimeMillis();
            output.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName + "\"\r\n");
            lastWriteTime = System.currentTimeMillis();
            output.writeBytes("\r\n");

            BitmapFactory.Options options;
            ByteArrayOutputStream outputBitmap;
            ExifInterface exif;
            Bitmap bitmap;
            Matrix matrix;
            String defExt = null;
            int rotation = 0;
            input = null;

            // Images above the configured size are downscaled and re-encoded as JPEG when that makes them smaller
            try {
                // A FileInputStream is required because getFD feeds the bounds decode. A content
                // stream of another type throws ClassCastException, which the catch below absorbs,
                // so the file is sent unchanged.
                FileInputStream is;

                if (srcUrl.contains("://"))
                    is = (FileInputStream) LinphoneManager.getContext().getContentResolver().openInputStream(Uri.parse(srcUrl));
                else
                    is = new FileInputStream(srcUrl);

                // A threshold of 0 turns resizing off. For example, a 3 MB image against a 1 MB
                // threshold is resized.
                long thresholdFile = LinphonePreferences.instance().maxImageImageQualityButes();

                if (thresholdFile != 0 && totalSize > thresholdFile) {

                    FileDescriptor fd = is.getFD();

                    options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = true;
                    // Decodes only the dimensions. A width or height of -1 means the file is not a
                    // decodable image, and it is then sent as is.
                    BitmapFactory.decodeFileDescriptor(fd, null, options);

                    if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1) {

                        try {

                            // On Android R and later the EXIF data is read from the open stream,
                            // and on older versions from the path. Any failure leaves the rotation
                            // at 0.
                            if (LinphoneUtils.isAndroidRAndAbove())
                                exif = new ExifInterface(is);
                            else
                                exif = new ExifInterface(srcUrl);

                            int rotationExif = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                            // Only the three pure rotations are honoured; flipped or transposed
                            // orientations map to 0.
                            switch (rotationExif) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    rotation = 90;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    rotation = 180;
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    rotation = 270;
                                    break;
                                default:
                                    rotation = 0;
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        bitmap = BitmapFactory.decodeStream(is, null, options);

                        // Keeps the aspect ratio while targeting a pixel budget: width =
                        // sqrt(pixels·ratio) and height = sqrt(pixels/ratio). At quality 0, a
                        // 4000×3000 image gives ratio 1.333 and a result of 800×600.
                        float sample = (float) options.outWidth / (float) options.outHeight;
                        float imgTotalPixels = 0;
                        switch (LinphonePreferences.instance().getImageQuality())
                        {
                            case 0:
                                imgTotalPixels = 800 * 600;
                                break;

                            case 1:
                                imgTotalPixels = 1920 * 1000;
                                break;
                        }
                        int width = (int) Math.sqrt((imgTotalPixels * sample));
                        int height = (int) Math.sqrt(imgTotalPixels / sample);

                        matrix = new Matrix();
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        // The scale is applied first and the rotation after, so a 90-degree image
                        // scaled to 800×600 comes out as 600×800.
                        matrix.setScale((float) width / (float) bitmapWidth, (float) height / (float) bitmapHeight);
                        matrix.postRotate(rotation);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

                        outputBitmap = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputBitmap);

                        // The re-encoded JPEG replaces the original only when it is smaller, and
                        // defExt then renames the file to .jpg. Either way the message size is
                        // saved and the chat item refreshed.
                        if (totalSize > outputBitmap.size()) {
                            is.close();
                            totalSize = outputBitmap.size();
                            defExt = "jpg";
                            input = new ByteArrayInputStream(outputBitmap.toByteArray());
                        }
                        else
                        {
                            outputBitmap.close();
                        }

                        m.setSize(String.valueOf(totalSize));
                        mds.updateMessageBody(m);
                        if (ChatActivity.getInstance() != null)
                            ChatActivity.getInstance().updateItem(m);
                    }
                }
                is.close();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            buffer = new byte[bufferSize];

            // Unless a resized image was prepared, the original source is reopened from the start
            // for streaming.
            if (input == null) {
                if (srcUrl.contains("://"))
                    input = LinphoneManager.getContext().getContentResolver().openInputStream(Uri.parse(srcUrl));
                else
                    input = new FileInputStream(srcUrl);
            }

            long sampleSize = 0;
            int bytesRead;
            // Cancellation is checked before writing each chunk of up to 4096 bytes; on
            // cancellation both streams are closed and 1 is returned.
            while ((bytesRead = input.read(buffer)) != -1) {

                if (isCancelled())
                {
                    try {
                        input.close();
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 1;
                }

                sampleSize += bytesRead;

                if (totalSize > 0) {
                    // Computed in long arithmetic, so it gives whole percentages; 4096 of 10000
                    // bytes gives 40. It is capped at 99.9 so that 100 is reported only after
                    // acknowledgement.
                    float progress = 100 * sampleSize / totalSize;
                    if (progress >= 99.9f)
                        progress = 99.9f;
                    publishProgress(progress);
                }

                lastWriteTime = System.currentTimeMillis();
                output.write(buffer, 0, bytesRead);
            }

            lastWriteTime = System.currentTimeMillis();
            output.writeBytes("\r\n");
            lastWriteTime = System.currentTimeMillis();
            output.writeBytes("--" + boundary + "--" + "\r\n");

            // Blocks until the server replies, within the 30-second read timeout.
            int respCode = connection.getResponseCode();

            Log.d(TAG, "startUpload respCode: " + respCode);

            try {
                // The response is passed to updatePHPSESSID on every reply, before the status is
                // checked; failures are ignored.
                updatePHPSESSID(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A 401 reply makes processed retry with a fresh token.
            if (respCode == 401)
            {
                try {
                    input.close();
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 401;
            }

            if (respCode != 200)
            {
                return 1;
            }

            try {
                input.close();
                output.flush();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isCancelled())
            {
                return 1;
            }

            ObserverService observerService = App.getInstance().getObserverService();
            // Sending the file message requires a bound and connected XMPP service; otherwise
            // returning 1 leads to a restart.
            if (!observerService.isXMPPServiceBounded() || !observerService.isXmppConnected())
            {
                return 1;
            }

            this.isSended = false;
            // The listener, keyed by message id, is registered before sendFile so that an early
            // acknowledgement is not missed.
            mds.xmppConnection.addStanzaIdAcknowledgedListener(m.getId(), new StanzaListener() {
                @Override
                public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {
                    isSended = true;
                }
            });

            // Defaults used when the response lacks fields: the URL is the upload URL and the
            // thumbnail is its "thumbnail/" subpath, for example ".../abc" becomes
            // ".../abc/thumbnail/".
            m.setSize(String.valueOf(totalSize));
            m.setUrl(this.dstUrl);
            m.setThumbnail(this.dstUrl.endsWith("/") ? this.dstUrl + "thumbnail/" : this.dstUrl + "/thumbnail/");

            try {
                // The response body is read only after a 200 reply; if it is missing or
                // unparsable, the defaults above are kept.
                String response = readResponse(connection);

                Log.d(TAG, "startUpload response: " + response);

                if (response != null) {
                    parseResponseAndFillMessage(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mds.updateMessageBody(m);

            String fileNNname = m.getFileNname();

            // When the image was re-encoded, the last extension is replaced, so "photo.png" is
            // sent as "photo.jpg".
            if (defExt != null)
            {
                try {
                    String[] parts = fileNNname.split("\\.");

                    fileNNname = "";
                    for (int x = 0; x < parts.length - 1; x++)
                    {
                        fileNNname += parts[x];
                    }

                    fileNNname += "."+defExt;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mds.sendFile(this.chat, m, fileNNname);

            // Waits up to 30 seconds for the server to acknowledge the file message
            if (UserDetails.getJid() != null) {
                lastWriteTime = 0;
                // Polls up to 60 times at 500 ms, about 30 seconds. Cancellation or no
                // acknowledgement returns 1, and processed then restarts the transfer.
                for (int x = 0; x < 60; x++) {
                    if (this.isSended)
                        break;

                    if (isCancelled())
                    {
                        return 1;
                    }

                    Thread.sleep(500);
                }

                if (!this.isSended)
                    return 1;
            }

            try {
                mds.updateMessageBody(m);
                if (ChatActivity.getInstance() != null)
                    ChatActivity.getInstance().updateItem(m);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Setting state to 0 here is what makes clear keep the URL and thumbnail.
            publishProgress(100);
            state = 0;
            return 0;
        }
        catch (Exception e) {

            try {
                if (output != null)
                    output.close();

                if (input != null)
                    input.close();
            }
            catch (Exception e1){
                e1.printStackTrace();
            }

            try {
                // A 401 that surfaces as an exception still yields 401, so processed retries with
                // a token. If the connection was never opened, this call throws and is ignored.
                if (connection.getResponseCode() == 401)
                    return 401;
            }catch (Exception e1){
                e1.printStackTrace();
            }

            e.printStackTrace();
            return 1;
        }
    }

    private void parseResponseAndFillMessage(String response) {
        try {
            // Expects an object with a "result" member holding url, thumbnail and size. Missing
            // keys give empty strings and are skipped, and a missing "result" leaves the message
            // unchanged.
            JSONObject json = new JSONObject(response);
            JSONObject jsonResult = json.getJSONObject("result");

            String url = jsonResult.optString("url");
            String thumbnail = jsonResult.optString("thumbnail");
            String size = jsonResult.optString("size");

            // The URL and thumbnail are HTML-escaped before they are stored on the message.
            if (!url.isEmpty())
                m.setUrl(TextUtilsCompat.htmlEncode(url));

            if (!size.isEmpty())
                m.setSize(size);

            if (!thumbnail.isEmpty())
                m.setThumbnail(TextUtilsCompat.htmlEncode(thumbnail));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private String readResponse(HttpURLConnection connection) {
        // Joins the lines of the body without their line breaks; an IOException returns null.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

            return response.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

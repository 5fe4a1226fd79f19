/*
 * Downloads a remote file into a local path or content URI on a background thread, then records
 * its path, size and type on the chat Message, refreshes the thumbnail and the open chat screen.
 * start checks the stored credentials, marks the instance started and spawns a thread that runs
 * processed. processed calls startDownload once and, on a failure tied to credentials, renews the
 * session or token and tries one more time. startDownload returns 0 on success, 401 when access is
 * refused and 1 otherwise, and sets state to 0 only on success. The thread then reports state to
 * the event listener and, on success, to the FileDownloadListener.
 */
package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.core.SharedPreferencesExtKt;
import com.belribex.cti.App;
import com.belribex.cti.ChatActivity;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.util.ApplicationExtKt;
import com.belribex.cti.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.linphone.ui.AudioPlayer;

public class DownloadThreadFileTransfer extends ThreadFileTransfer {
  /**
   * Weak references, so a queued or running download does not keep the player or the screen
   * listening for it alive; either may be gone by the time the thread finishes.
   */
  private WeakReference<AudioPlayer> audioPlayerRef;
  private WeakReference<DownloadThreadFileTransfer.FileDownloadListener> downloadListenerRef;

  /**
   * Called on the download thread, and only when the transfer ended with state 0.
   */
  public interface FileDownloadListener {
    void onFileDownloadFinished(Message m, AudioPlayer audioPlayer);
  }

  /**
   * MODE_FILE_PBX is 1; only the three-argument start switches to it, otherwise downloads use the
   * file-server path.
   */
  static final int MODE_FILE_TRANSPHER = 0;
  static final int MODE_FILE_PBX = MODE_FILE_TRANSPHER + 1;
  /**
   * Placeholder until a response's Content-Length replaces it; that value is -1 when the server
   * omits it, and then no progress is published.
   */
  private long fileLength = 100000000;
  private String hostPort;
  private final Context context;
  /**
   * Set when any path segment of srcUrl is exactly "v1"; selects the session-cookie connection and
   * the older token request.
   */
  private boolean isPrevApiVersion;
  private String tokenForPrevApiVersion;

  public DownloadThreadFileTransfer(Context context) {
    this.context = context;
  }

  public long getFileLength() {
    return fileLength;
  }

  public boolean isCancelled() {
    return isCancelled;
  }

  /**
   * Cancelling a second time returns at once; the copy loop in startDownload sees the flag between
   * chunks and ends with result 1.
   */
  public void cancel() {
    if (isCancelled) {
      return;
    }
    isCancelled = true;
    try {
      clear();
    } catch (Exception e) {
      e.printStackTrace();
    }
    PbxHelper.stopLoadThreadFileTransfer(srcUrl);
  }

  public float getProgress() {
    return progress;
  }

  private InputStream input = null;
  private OutputStream output = null;
  private int mode = MODE_FILE_TRANSPHER;

  /**
   * Sets PBX mode and the PBX session id before delegating, so the file-server session lookup in
   * the main start is skipped; with no Message or data source, no record is updated afterwards.
   */
  public boolean start(
    String dstUrl,
    String srcUrl,
    TransferThreadEvetns listenerEven
  ) {
    mode = MODE_FILE_PBX;
    phpsessied = LinphonePreferences.instance().getPBXPhpSessid();
    return start(dstUrl, srcUrl, listenerEven, null, null);
  }

  @Override
  public boolean start(
    String dstUrl,
    String srcUrl,
    TransferThreadEvetns listenerEvent,
    Message m,
    MessagesDataSource mds
  ) {
    return start(dstUrl, srcUrl, listenerEvent, m, mds, null, null);
  }

  public boolean start(
    String dstUrl,
    String srcUrl,
    TransferThreadEvetns listenerEvent,
    Message m,
    MessagesDataSource mds,
    AudioPlayer audioPlayer,
    FileDownloadListener downloadListener
  ) {
    try {
      this.m = m;
      this.mds = mds;
      this.dstUrl = dstUrl;
      this.srcUrl = srcUrl;

      if (audioPlayer != null) {
        audioPlayerRef = new WeakReference<>(audioPlayer);
      }
      if (downloadListener != null) {
        downloadListenerRef = new WeakReference<>(downloadListener);
      }

      // Example: ".../api/v1/files/7" contains the segment "v1" and sets the flag, while "v10"
      // would not match because equals is exact.
      String[] urlItems = srcUrl != null ? srcUrl.split("/") : null;
      if (urlItems != null) {
        for (String item : urlItems) {
          if (item.equals("v1")) {
            isPrevApiVersion = true;
            break;
          }
        }
      }

      // A second start on the same instance returns false without spawning another thread.
      if (isStarted) {
        clear();
        return false;
      }
      SharedPreferences settings = LinphoneManager.getContext().getSharedPreferences(
        LinphoneManager.getContext().getString(
          R.string.pref_settings_key
        ), Context.MODE_PRIVATE
      );

      // Missing preferences come back as empty strings and fail the check below; password is read
      // but not checked there.
      username = settings.getString("username", "");
      password = settings.getString("password", "");
      host = LinphonePreferences.instance().getCurrentHost();
      hostport = LinphonePreferences.instance().getCurrentPort();
      this.hostPort = host + ":" + settings.getString("hostport", "443");

      if (mode != MODE_FILE_PBX) {
        phpsessied = LinphonePreferences.instance().getFileServerPhpSessid();
      }

      // Username, host and port must all be non-empty before any network work starts.
      if (username == null || host == null || hostport == null ||
        username.isEmpty() || host.isEmpty() || hostport.isEmpty()
      ) {
        clear();
        return false;
      }
      this.listenerEvent = listenerEvent;
      progress = 0.0f;
      final DownloadThreadFileTransfer that = this;
      // Set before the thread starts, so any later start call on this instance is refused.
      this.isStarted = true;
      new Thread(
        new Runnable() {
          @Override
          public void run() {

            // The whole download, including the retry, runs synchronously here before any listener
            // is told the result.
            that.processed();
            if (that.listenerEvent != null) {
              that.listenerEvent.onFinish(that.state);
            }

            AudioPlayer audioPlayerInner = null;
            if ( that.audioPlayerRef != null ) {
              audioPlayerInner = that.audioPlayerRef.get();
            }
            DownloadThreadFileTransfer.FileDownloadListener downloadListener = null;
            if ( that.downloadListenerRef != null ) {
              downloadListener = that.downloadListenerRef.get();
            }

            // The listener hears only about successful downloads; it may receive a null player if
            // that reference was cleared.
            if ( (that.state == 0) && ( downloadListener != null ) ) {
              downloadListener.onFileDownloadFinished( m, audioPlayerInner );
            }

            PbxHelper.stopLoadThreadFileTransfer(that.srcUrl);
            // The streams may already be closed by startDownload, or still null when no connection
            // got that far; the resulting exception is only printed.
            try {
              input.close();
              output.close();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      ).start();
      return true;

    } catch (Exception e) {
      // Any exception while setting up returns false and deletes a partial file if clear's
      // conditions hold.
      clear();
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Deletes the destination only after a failed transfer (state non-zero) and below Android R,
   * where dstUrl is a plain file path.
   */
  protected void clear() {
    PbxHelper.stopLoadThreadFileTransfer(srcUrl);
    if (state != 0 && !LinphoneUtils.isAndroidRAndAbove()) {
      File f = new File(dstUrl);
      if (f.exists()) {
        f.delete();
      }
    }
  }

  protected void processed() {
    // File-server downloads on the current API fetch a token first, without forcing a refresh.
    if (mode != MODE_FILE_PBX && !isPrevApiVersion) {
      token = getTokenFileDownload(false);
    }

    int sst = startDownload();
    // With a session id the first result is final unless it was 401; only then, or without a
    // session id, does the retry below run.
    if ((phpsessied == null) || (sst == 401)) {
    } else {
      if (sst != 0) {
        clear();
      }
      return;
    }
    // A token-based first attempt that succeeded ends here; a failure, or having no token at all,
    // falls through to retry.
    if (((token == null) && (tokenForPrevApiVersion == null)) || (sst != 0)) {
    } else {
      return;
    }

    // Example: current-API file download with a stored session id gets 401, so a forced fresh
    // token is fetched, the old "token" parameter is stripped from srcUrl, the session id is
    // dropped and the second attempt builds a token URL.
    if (mode != MODE_FILE_PBX) {
      if (isPrevApiVersion) {
        tokenForPrevApiVersion = getTokenFileDownloadForPreviousApiVersion();
      } else {
        token = getTokenFileDownload(true);
      }
      if (sst == HttpURLConnection.HTTP_UNAUTHORIZED) {
        srcUrl = removeTokenFromURL(srcUrl);
      }
    }
    // Clearing the session id steers the second startDownload to the token branch, or in PBX mode
    // to the branch that fetches a new session.
    phpsessied = null;
    sst = startDownload();
    if (sst == 0) {
    } else {
      clear();
    }
    return;
  }

  /**
   * Returns null when the App instance is missing; the retry passes true to force a refresh.
   */
  private String getTokenFileDownload(boolean isNeedForceRefresh) {
    String token = null;
    App app = App.getInstance();
    if (app != null) {
      token = tokenRepository.getFileSharingResourceTokenSync(
        ApplicationExtKt.getAccountCredentials(app),
        isNeedForceRefresh);
    }
    return token;
  }

  /** After the user's insecure-connection consent the PBX's certificate is not checked, as for its API; else the default check holds. */
  private void setHTTPSSetrificate(HttpsURLConnection urlConnection) {
    if (SharedPreferencesExtKt.getCertificateValidationEnabled(LinphonePreferences.instance().getSharedPreferences())) return;
    TrustManager[] trustAllCerts = new TrustManager[]{
      new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
          return null;
        }

        public void checkClientTrusted(
          X509Certificate[] certs, String authType) {
        }

        public void checkServerTrusted(
          X509Certificate[] certs, String authType) {
        }
      }
    };
    urlConnection.setHostnameVerifier(
      new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
          return true;
        }
      }
    );
    try {
      String[] SSLList = new String[]{"TLS", "SSL"};
      for (String SSL : SSLList) {
        SSLContext sc = SSLContext.getInstance(SSL);
        sc.init(null, trustAllCerts, new java.security.SecureRandom());
        urlConnection.setSSLSocketFactory(
          sc.getSocketFactory()
        );
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected int startDownload() {
    HttpURLConnection urlConnection = null;
    try {
      // Without a session id or token, only PBX mode may continue, since it can obtain a session
      // itself below.
      if ((phpsessied != null) ||
        (token != null) ||
        (tokenForPrevApiVersion != null) ||
        (mode == MODE_FILE_PBX)
      ) {
      } else {
        return 1;
      }

      if ((phpsessied != null) &&
        (
          (mode == MODE_FILE_PBX) ||
            isPrevApiVersion)
        ) {
        urlConnection = getConnectionWithPhpSessId();
      } else if ((token == null) &&
        (tokenForPrevApiVersion == null) &&
        (mode != MODE_FILE_PBX)) {
        urlConnection = getConnectionWithPhpSessId();
      } else if (mode == MODE_FILE_TRANSPHER) {
        // The v1 token takes precedence over the current-API token when both are set.
        URL url = tokenForPrevApiVersion != null
          ? addTokenToURL(srcUrl, tokenForPrevApiVersion)
          : addTokenToURL(srcUrl, token);

        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("User-Agent", PbxHelper.getHTTPUserAgent());
        updatePHPSESSID(urlConnection);
      } else if (mode == MODE_FILE_PBX) {
        // fill cookies
        PbxHelper.getCallLogs(1, 0);
        // The recursive call ends quickly: with no stored session it already returned 1, and with
        // one it takes the session branch at the top.
        phpsessied = LinphonePreferences.instance().getPBXPhpSessid();
        if (phpsessied == null) {
          return 1;
        }
        return startDownload();
      } else {
        return 1;
      }
      // 30-second limits for both connecting and each read.
      urlConnection.setConnectTimeout(30000);
      urlConnection.setReadTimeout(30000);
      urlConnection.connect();

      int responseCode = urlConnection.getResponseCode();
      // -1 means no valid HTTP response; it is reported as 401 so processed retries with renewed
      // credentials.
      if (responseCode == -1 || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        urlConnection.disconnect();
        return HttpURLConnection.HTTP_UNAUTHORIZED;
      }

      // The toast for a missing file is posted to the main thread; the 404 still returns 1 through
      // the next check.
      if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            try {
              Context context = LinphoneManager.getContext();
              Toast.makeText(context, context.getString(R.string.failed_no_file), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }

      // Any status other than 200, including other 2xx codes, counts as failure.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        urlConnection.disconnect();
        return 1;
      }

      fileLength = urlConnection.getContentLength();

      input = urlConnection.getInputStream();

      // A "content" URI is written through the ContentResolver; anything else, such as
      // "/sdcard/a.mp3" with no scheme, is a file path whose parent directories are created.
      Uri dstUri = Uri.parse(dstUrl);
      if ("content".equalsIgnoreCase(dstUri.getScheme())) {
        output = context.getContentResolver().openOutputStream(dstUri);
      } else {
        File dstFile = new File(dstUri.getPath());
        dstFile.getParentFile().mkdirs();
        output = new FileOutputStream(dstFile);
      }

      byte data[] = new byte[4096];
      long total = 0;
      int count;
      while ((count = input.read(data)) != -1 && !isCancelled()) {
        if (isCancelled()) {
          try {
            input.close();
            output.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
          return 1;
        }
        total += count;
        if (fileLength > 0) {
          // Example: 2048 bytes received of 8192 publishes 25; the product is computed in long.
          publishProgress(total * 100 / fileLength);
        }
        output.write(data, 0, count);
      }
      try {
        input.close();
        output.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (isCancelled()) {
        return 1;
      }

      // Size is the byte count actually written; the type comes from the ContentResolver for
      // content URIs, else from the text after the last dot, so "clip.m4a" looks up "m4a".
      if (m != null && mds != null) {
        m.setFileSavePath(dstUrl);
        m.setSize(String.valueOf(total));

        if (dstUrl.startsWith("content://")) {
          m.setFileType(context.getContentResolver().getType(Uri.parse(dstUrl)));
        } else {
          String extension = dstUrl.substring(dstUrl.lastIndexOf(".") + 1);
          String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
          m.setFileType(mimeType);
        }

        mds.updateMessageBody(m);
      }

      if (m != null) {
        // Pictures get their thumbnail regenerated even when no data source was given.
        if (m.isPicture()) {
          String thumbnailPath = m.getThumbnail();
          FileUtils.generateAndCacheThumbnail(
            context,
            false,
            dstUrl,
            thumbnailPath,
            true
          );
        }
      }

      // Below Android R the media scanner is asked to index the new file.
      if (!LinphoneUtils.isAndroidRAndAbove()) {
        File dstFile = new File(dstUri.getPath());
        context.sendBroadcast(
          new Intent(
            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
            , Uri.fromFile(dstFile)
          )
        );
      }

      // A failure refreshing the chat screen is only printed, so it cannot turn a finished
      // download into a failure.
      try {
        if ((m != null) && (mds != null) && (ChatActivity.getInstance() != null)) {
          ChatActivity.getInstance().updateItem(m);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // The only place state becomes 0.
      state = 0;
      return 0;

    } catch (Exception e) {
      e.printStackTrace();

      try {
        if (output != null)
          output.close();
      } catch (Exception eq) {
        eq.printStackTrace();
      }
      try {
        // If the exception came before a connection existed, this throws, is printed, and the
        // method returns 1.
        int code = urlConnection.getResponseCode();
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
          return HttpURLConnection.HTTP_UNAUTHORIZED;
        }
      } catch (Exception eq) {
        eq.printStackTrace();
      }
    }

    return 1;
  }

  private String getTokenFileDownloadForPreviousApiVersion() {
    String token = null;
    for (int ri = 0; ri < 10; ++ri) {
      try {
        token = PbxHelper.getFileTransferToken(host, hostport);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return token;
  }

  /**
   * PBX mode applies the helper's connection setup, User-Agent and certificate handling and casts
   * to HttpsURLConnection, so an http URL throws and startDownload returns 1.
   */
  private HttpURLConnection getConnectionWithPhpSessId() throws IOException {
    URL url = new URL(srcUrl);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    if (mode == MODE_FILE_PBX) {
      PbxHelper.httpURLConnectionServe(urlConnection);
      urlConnection.setRequestProperty("User-Agent", PbxHelper.getHTTPUserAgent());
      setHTTPSSetrificate((HttpsURLConnection) urlConnection);
    }
    return urlConnection;
  }

  private String removeTokenFromURL(String url) {
    Uri uri = Uri.parse(url);
    Set<String> names = uri.getQueryParameterNames();
    if (!names.contains("token")) {
      return url;
    }
    Uri.Builder urlBuilder = uri.buildUpon().clearQuery();
    for (String name : names) {
      if (name.equals("token")) {
        continue;
      }
      urlBuilder.appendQueryParameter(
        name,
        uri.getQueryParameter(name)
      );
    }
    return urlBuilder.build().toString();
  }
}

/*
 * Base for chat file transfers. It holds the credentials, URLs, message and listener used by a
 * transfer, passes progress to the listener, and offers helpers that fetch a file-sharing access
 * token, append it to a URL and capture the server's PHPSESSID cookie. Here start returns false,
 * startDownload returns UNKNOWN_ERROR, and cancel, clear and processed do nothing, so the actual
 * transfer logic lives in overrides of these methods.
 */
package org.linphone;

import android.os.Handler;

import com.belribex.cti.App;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.repository.TokenRepository;
import com.belribex.cti.util.ApplicationExtKt;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class ThreadFileTransfer {
    /**
     * Status codes passed to onFinish; UNAUTHORIZED uses the HTTP 401 value.
     */
    public static final int OK = 0;
    public static final int UNKNOWN_ERROR = 1;
    public static final int TIMEOUT = 2;
    public static final int UNAUTHORIZED = 401;

    public interface TransferThreadEvetns {
        void onProgressEvent(float progress);
        void onFinish(final int status);
    }

    protected float progress = 0;
    protected boolean isStarted = false;

    protected String username;
    protected String password;
    protected String token;
    protected String srcUrl;
    protected String dstUrl;
    protected MessagesDataSource mds;
    protected Message m;
    protected TransferThreadEvetns listenerEvent;
    protected String hostport = "443";
    protected String host;

    protected boolean isCancelled = false;
    protected TokenRepository tokenRepository;
    public boolean isCancelled() {
        return isCancelled;
    }

    public ThreadFileTransfer() {
        // Handler() binds to the constructing thread's Looper, so an instance must be built on a
        // thread that has one.
        mHandler = new Handler();
        state = -1;
        tokenRepository = new TokenRepository();
    }

    public boolean start(String dstUrl, String srcUrl, TransferThreadEvetns listener, Message m, MessagesDataSource mds) {
        return false;
    }

    public void cancel() {

    }


    public void setListenerEvent(TransferThreadEvetns listenerEvent) {
        this.listenerEvent = listenerEvent;
    }

    public float getProgress() {
        return progress;
    }

    protected Handler mHandler;

    protected int startDownload() { return UNKNOWN_ERROR; }
    protected int state;


    String getTokenFileTransfer() {
        return getTokenFileTransfer(false);
    }

    /**
     * Makes up to 10 attempts, retrying only when the App instance is missing or the repository
     * throws. The first value returned, even null, ends the loop; isFroce is passed on to the
     * repository unchanged.
     */
    protected String getTokenFileTransfer(boolean isFroce) {
        for (int i = 0; i < 10; i++) {
            try {
                App ctx = App.getInstance();
                if (ctx != null) {
                    return tokenRepository.getFileSharingAccessTokenSync(ApplicationExtKt.getAccountCredentials(ctx), isFroce);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    protected void clear() {
    }

    protected void processed() {
    }

    protected void publishProgress(float progress) {
        // Stores the value before notifying the listener; the listener runs on the calling thread.
        this.progress = progress;
        if (listenerEvent != null) {
            listenerEvent.onProgressEvent(progress);
        }
    }

    public URL addTokenToURL(String decodedURL, String token) throws MalformedURLException {

        URL url = new URL(decodedURL);

        String query = url.getQuery();
        // A URL that already carries a token, at the start of the query or after '&', is returned
        // unchanged.
        if (query != null && (query.startsWith("token=") || query.contains("&token="))) {
            return url;
        }

        if (query != null) {
            return new URL((url.toString()) + "&token=" + token);
        } else {
            if (decodedURL.endsWith("/")) {
                decodedURL = decodedURL.substring(0, decodedURL.length() - 1);
            }
            return new URL(decodedURL + "?v=2&token=" + token);
        }
    }

    protected String phpsessied;

    /**
     * Reads the first Set-Cookie header that starts with PHPSESSID= and takes the value up to ';'
     * or the end. For example, "PHPSESSID=abc; path=/" gives "abc", which is kept in the field and
     * saved to preferences.
     */
    public void updatePHPSESSID(HttpURLConnection connection) {
        List<String> setCookie = connection.getHeaderFields().get("Set-Cookie");
        if (setCookie != null) {
            for (String cookie : setCookie) {
                if (cookie.startsWith("PHPSESSID=")) {
                    int start = cookie.indexOf("PHPSESSID=") + "PHPSESSID=".length();
                    int end = cookie.indexOf(";", start);
                    if (end < 0) {
                        end = cookie.length();
                    }
                    phpsessied = cookie.substring(start, end);
                    LinphonePreferences.instance().setFileServerPhpSessid(phpsessied);
                    break;
                }
            }
        }
    }

}

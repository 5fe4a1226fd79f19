/*
 * Shows the PBX voicemail list for the current account, plays messages from a local file cache and
 * downloads missing files with a progress arc on the matching row. Static methods and a single
 * static cache, mVMCache, let other screens trigger reloads. A background reload compares the
 * server list with the cache, prunes stale files and asks the live fragment to rebuild its
 * adapter. Row checkboxes fill selectMap, which drives the bulk "mark read" and "remove" buttons.
 * Those bulk actions, and the per-row context menu, call the server on a worker thread and then
 * reload the list.
 */
package org.linphone;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.cti.core.ui.ActionSheetDialogBuilder;
import com.belribex.cti.data.analytics.Analytics;
import com.belribex.cti.data.analytics.AnalyticsEvent;
import com.belribex.cti.ui.history.VoicemailMediaPlayer;
import com.belribex.cti.util.PhoneUtilsKt;
import com.belribex.network.http.ForbiddenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.koin.java.KoinJavaComponent;
import org.linphone.oldmediastream.Log;
import org.linphone.ui.ProgressArcView;

/**
 * Fragment listing voicemail
 */
public class VoiceMailFragment extends Fragment implements View.OnClickListener{
    private final static String TAG = "VoiceMailFragment";

    /**
     * Last voicemail list fetched from the server; shared by every instance and replaced wholesale
     * by reloadVM, so adapters built earlier keep the list they were given.
     */
    private static List<VoiceMailItem> mVMCache = null;
    /**
     * Set when the last fetch threw ForbiddenException; updatePostReload uses it to choose the
     * empty-list text.
     */
    private static boolean isAccessNotAllowed = false;
    /**
     * Set in onCreateView and cleared in onDestroy, so the static helpers only reach a fragment
     * whose view exists; null means the static paths skip all UI work.
     */
    private static VoiceMailFragment instance = null;

    /**
     * Pending one-shot reload scheduled by updateFragment; while non-null, openVoicemailTabEvent
     * does not start its own reload.
     */
    private static Timer updateTimer = null;

    /**
     * Handler created on the fragment's thread; used to move progress and list refreshes from
     * worker threads back to the UI thread.
     */
    private Handler mHandler = new Handler();
    private ListView listView = null;

    private TextView message = null;
    private TextView empty = null;

    private MediaPlayer mVoicePlayer = null;
    private VoicemailMediaPlayer voicemailMediaPlayer = null;

    /**
     * Cache path of the file being played, or of the file whose download should start playback
     * once it completes; null once playback finishes.
     */
    private String currentPLayFile = null;

    private CheckBox gCheck = null;
    private TextView gCheck_symbol = null;
    private TextView markRead = null;
    private TextView remove = null;
    private LayoutInflater mInflater = null;

    /**
     * Selection by voicemail id; unchecking keeps the key with false, so readers must test the
     * value rather than the key.
     */
    private Map<String, Boolean> selectMap = new HashMap<String, Boolean>();
    private Analytics analytics;

    /**
     * The one download being tracked; while it is non-null, the play buttons ignore clicks, and
     * any bulk action cancels it.
     */
    private DownloadTask downloadTask = null;

    /**
     * Wall-clock milliseconds of the last successful list request; 0 forces the next tab opening
     * to reload.
     */
    private long lasUpdate = 0;

    /**
     * Resets all shared voicemail state: stops playback, forces the next tab opening to reload by
     * zeroing the timestamp, clears selection and empties the cached list in place, so any adapter
     * still holding that list shows no rows.
     */
    public static void clearFragment (){
        isAccessNotAllowed = false;
        VoiceMailFragment instance = instance();
        if (instance != null){
            instance.stopVoiceMail();
            instance.lasUpdate = 0;
            instance.deSelectAllItem();
        }
        if (mVMCache != null)
            mVMCache.clear();
    }

    public static VoiceMailFragment instance(){
        return instance;
    }

    /**
     * Skips all work when PbxHelper reports no voicemail support; otherwise forwards with selFirst
     * set to true.
     */
    public static void updateFragment (){
        if (PbxHelper.isVoicemailSupport() == false)
            return;

        updateFragment(true);
    }

    /**
     * Cancelling and replacing the timer on each call debounces bursts: three calls within one
     * second end in a single reload, one second after the last call.
     */
    public static void updateFragment (final boolean selFirst) {
        if (PbxHelper.isVoicemailSupport() == false)
            return;

        if (instance() != null)
            instance().hideMessage();

        if (updateTimer != null)
            updateTimer.cancel();
        updateTimer = null;

        updateTimer = new Timer();
        // The task cancels itself on its first run, so the 5000 ms period never repeats; the
        // reload happens exactly once, after the 1000 ms delay.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                this.cancel();
                updateTimer = null;

                reloadVM(false);
            }
        }, 1000, 5000);
    }

    /**
     * Fetches the list on an AsyncTask; the boolean result tells onPostExecute whether the adapter
     * must be rebuilt.
     */
    private static void reloadVM(final boolean selFirst){
        if (PbxHelper.isVoicemailSupport() == false)
            return;

        AsyncTask<Boolean, Void, Boolean> reloadTask = new AsyncTask<Boolean, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Boolean... params) {
                try {
                    boolean needReloadView = false;

                    List<VoiceMailItem> vmlLocal = null;
                    // Cleared before each fetch so a recovered permission is reflected in the next
                    // empty-list text.
                    isAccessNotAllowed = false;

                    try {
                        // While LinphoneManager.isFailover is set, no request is made and vmlLocal
                        // stays null.
                        if (LinphoneManager.isFailover == false) {
                            vmlLocal = PbxHelper.getVoiceMailList();
                            if (instance != null)
                                instance.lasUpdate = System.currentTimeMillis();
                        }
                    } catch (ForbiddenException fe){
                        // A forbidden response is not treated as failure: execution continues with
                        // vmlLocal still null, so the cache is replaced and the view is rebuilt.
                        isAccessNotAllowed = true;
                        fe.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                        // Any other fetch error keeps the current cache and view untouched.
                        return false;
                    }

                    // The view is rebuilt when there was no cache, the new list differs by equals,
                    // or the new list is empty; an unchanged non-empty list skips all UI work.
                    if (mVMCache == null || mVMCache.equals(vmlLocal) == false || vmlLocal.isEmpty()){
                        // need sync Cache and files
                        needReloadView = true;
                        mVMCache = vmlLocal;

                        if (VoiceMailFragment.instance() != null) {
                            // Playback is stopped and cache files are pruned before the adapter is
                            // rebuilt, so no file is deleted while it is being played.
                            VoiceMailFragment.instance().stopVoiceMail();
                            VoiceMailFragment.instance().syncVoiceFile();
                        }
                    }

                    return needReloadView;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An unexpected error inside the sync path still requests a view rebuild.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean updateView) {
                if (updateView == false)
                    return;

                if (VoiceMailFragment.instance() != null) {
                    VoiceMailFragment.instance().updatePostReload();
                }

            }

        };

        reloadTask.execute(selFirst);
    }

    /**
     * Finds the visible row whose voice file name is a suffix of urlId and posts the new
     * percentage to its progress arc. Only the first visible match is updated; if the row is
     * scrolled out of view, nothing happens, and getView later recomputes the arc visibility from
     * downloadTask.
     */
    private void updateProgress (String urlId,final int progressVal){
        int first = listView.getFirstVisiblePosition();
        int last  = listView.getLastVisiblePosition();

        for (int i=first; i<=last; i++){
            Object object;
            try {
                object = listView.getItemAtPosition(i);
            } catch (Exception e){
                Log.d(TAG, "Exception in casting", e);
                return;
            }

            if (object != null && object instanceof  VoiceMailItem) {
                final VoiceMailItem item = (VoiceMailItem) object;

                if (item.getVoiceFile() != null && item.getVoiceFile().isEmpty() == false){

                    if (urlId.endsWith(item.getVoiceFile())== false)
                        continue;

                    // getChildAt is indexed from the first visible row, so position 12 with the
                    // first visible at 10 is child 2.
                    View view = listView.getChildAt(i - first);
                    if (view != null){
                        final ProgressArcView pav = (ProgressArcView)view.findViewById(R.id.progressBar);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pav.setPercentage(progressVal);
                                // 100 means the download finished: the arc stays visible one more
                                // second, then hides and the tracked task is cleared; -1 is the
                                // error signal from onPostExecute and hides it immediately.
                                if (progressVal >= 100){
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadTask = null;
                                            pav.setVisibility(View.GONE);
                                        }
                                    }, 1000);
                                } else if (progressVal == -1){
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadTask = null;
                                            pav.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            };
                        });
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (downloadTask != null){
            downloadTask.cancel(true);
            downloadTask = null;
            try {
                ((VoiceMailAdapter)listView.getAdapter()).notifyDataSetChanged();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        if (id == R.id.remove){
            // The buttons stay clickable while disabled-looking, so isEnabled, set by updatePage,
            // is the real guard against acting with no selection.
            if (remove.isEnabled()) {
                removeSelected();
                analytics.logEvent(new AnalyticsEvent("History_VM_SelectedDeleted"));
            }
        } else if (id == R.id.markRead){
            if (markRead.isEnabled()){
                markReadSelected();
                analytics.logEvent(new AnalyticsEvent("History_VM_SelectedSeen"));
            }
        }

        return;
    }

    @Override
    public void onAttach(Context context) {
        analytics = KoinJavaComponent.get(Analytics.class);
        voicemailMediaPlayer = KoinJavaComponent.get(VoicemailMediaPlayer.class);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Publishing the instance lets the static reload paths update this view.
        instance = this;
        mInflater = inflater;

        View view = inflater.inflate(R.layout.voice_mail_fragment, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        gCheck = (CheckBox) view.findViewById(R.id.gCheck);
        gCheck_symbol = (TextView) view.findViewById(R.id.gCheck_symbol);

        // Tapping the header container flips the checkbox, whose own listener updates the symbol
        // and logs, and then applies select-all or clear-all to every row.
        view.findViewById(R.id.gCheck_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gCheck.setChecked(!gCheck.isChecked());
                if (gCheck.isChecked()) {
                    selectAllItem();
                } else {
                    deSelectAllItem();
                }
            }
        });

        gCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The header symbol string follows the checked state; deSelectAllItem and the
                    // row listener set the same unchecked string directly.
                    gCheck_symbol.setText("\uf046");
                    analytics.logEvent(new AnalyticsEvent("History_VM_Select_All"));
                }
                else {
                    gCheck_symbol.setText("\uf096");
                    analytics.logEvent(new AnalyticsEvent("History_VM_Deselect_All"));
                }
            }
        });

        markRead = (TextView) view.findViewById(R.id.markRead);
        markRead.setOnClickListener(this);

        remove = (TextView) view.findViewById(R.id.remove);
        remove.setOnClickListener(this);

        message = (TextView) view.findViewById(R.id.message);

        empty = (TextView) view.findViewById(R.id.empty);
        return view;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    private void hideMessage(){
        // Checking the visibility first avoids a needless layout pass when the message is already
        // hidden.
        if (message.getVisibility() != View.GONE)
            message.setVisibility(View.GONE);
    }

    /**
     * Only one task is tracked: a new download replaces the reference, and updateProgress and
     * getView then follow the new URL only.
     */
    private void onDownloadVoiceUrl(String url, String outputFile, String voiceMailId){
        downloadTask = new DownloadTask(getActivity());
        downloadTask.execute(url, outputFile, voiceMailId);
    }

    /**
     * Called when the voicemail tab opens: it does nothing while a debounced reload is pending,
     * and reloads only if more than 60000 ms passed since the last fetch (e.g., 61 seconds) or no
     * fetch has happened yet.
     */
    void openVoicemailTabEvent(){
        if (updateTimer != null)
            return;

        if((System.currentTimeMillis() - lasUpdate) > 60000) {
            reloadVM(true);
        }
    }

    /**
     * Rebuilds the list from the current cache and clears the selection, since selected ids may no
     * longer exist; the empty text shows only when the list is empty and the message view is not
     * visible.
     */
    private void updatePostReload(){
        deSelectAllItem();

        // A fresh adapter is required because each VoiceMailAdapter keeps the list reference it
        // was built with.
        LinphoneActivity.instance().updateListAdapter(listView, new VoiceMailAdapter());

        if (isAccessNotAllowed)
            empty.setText(getString(R.string.access_to_voicemail_is_not_allowed));
        else
            empty.setText(getString(R.string.no_messages));

        if (mVMCache == null || mVMCache.isEmpty()) {
            if (message.getVisibility() != View.VISIBLE) {
                if (empty.getVisibility() != View.VISIBLE)
                    empty.setVisibility(View.VISIBLE);
            } else {
                if (empty.getVisibility() != View.GONE)
                    empty.setVisibility(View.GONE);
            }
        } else {
            if (empty.getVisibility() != View.GONE)
                empty.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes cached voice files that no longer match any item in mVMCache. Only files whose path
     * starts with the cache directory plus "voice_mail_" are considered; other files in that
     * directory are kept.
     */
    private void syncVoiceFile(){
        // need remove no actual files
        File voiceDir = PbxHelper.getCacheDirectory(getActivity());
        File files[] = voiceDir.listFiles();

        List<File> removeList = new ArrayList<File>();

        for (File file : files){
            if (file.getPath().startsWith(voiceDir.getPath() + File.separatorChar + "voice_mail_") == false) {
                continue;
            }

            boolean find = false;
            for (VoiceMailItem vmi: mVMCache) {
                if (vmi.getVoiceFile() == null || vmi.getVoiceFile().isEmpty()){
                    continue;
                }
                // Cache names replace slashes with underscores, so an item file "INBOX/msg1.wav"
                // keeps a cache file ending in "INBOX_msg1.wav".
                if (file.getPath().endsWith(vmi.getVoiceFile().replace("/","_"))) {
                    find = true;
                    break;
                }
            }

            // Deletion waits until the scan finishes, so the directory listing is not changed
            // while it is being walked.
            if (!find){
                removeList.add(file);
            }
        }

        for (File file : removeList){
            file.delete();
            Log.i("syncVoiceFile: " + file.getPath());
        }
    }

    /**
     * Plays a cached file; a non-null id marks that message read, locally right away and on the
     * server on a worker thread. Passing null, as callers do for messages outside INBOX, skips
     * marking.
     */
    private void playVoiceMail(final String file, final String id){
        try {
            if (id != null){
                if (mVMCache != null) {
                    for (VoiceMailItem item : mVMCache) {
                        if (id.equals(item.getId())) {
                            // Changing the folder makes getView draw the name in normal weight on
                            // the next refresh, before the server confirms the read.
                            item.setFolder("Old");
                            break;
                        }
                    }
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arr = new ArrayList<String>();
                        arr.add(id);
                        PbxHelper.voiceMailMarkRead(arr);
                    }
                }).start();
            }
            // Stopping first keeps a single active playback; currentPLayFile is then set so
            // getView shows the playing state for this row.
            stopVoiceMail();
            currentPLayFile = file;
            // The completion callback clears the current file and refreshes the rows on the UI
            // thread so the play button leaves its playing state.
            voicemailMediaPlayer.startPlayback(requireContext(), file, () -> {
                currentPLayFile = null;
                mHandler.post(() -> {
                    try {
                        ((VoiceMailAdapter)listView.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });
        } catch (Exception e) {
            Log.e("VoiceMailFragment => start playing voicemail failed " + e);
            stopVoiceMail();
        }
        // This refresh runs on success and on failure so the play button reflects the new state
        // either way.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ((VoiceMailAdapter)listView.getAdapter()).notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        });
    }

    void stopVoiceMail(){
        voicemailMediaPlayer.stopPlayback();
    }

    private boolean isPLayVoiveMail(){
        return voicemailMediaPlayer.isPlaying();
    }

    /**
     * Collects ids whose value is true; order follows the HashMap and is not defined.
     */
    private List<String> getSelectedItem (){
        List<String> selArray = new ArrayList<String>();
        for (String key : selectMap.keySet()) {
            try {
                Boolean isSel = selectMap.get(key);
                if (isSel != null && isSel){
                    selArray.add(key);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return selArray;
    }

    /**
     * Deletes on a worker thread because PbxHelper calls the server, then reloads the list so
     * removed rows disappear.
     */
    private void removeSelected(){
        final List<String> selArray = getSelectedItem();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PbxHelper.voiceMailDelete(selArray);
                reloadVM(true);
            }
        }).start();
    }

    private void markReadSelected(){
        final List<String> selArray = getSelectedItem();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PbxHelper.voiceMailMarkRead(selArray);
                reloadVM(true);
            }
        }).start();
    }

    /**
     * Marks every cached id as selected; a null cache throws inside the loop and is caught,
     * leaving the selection empty.
     */
    private void selectAllItem(){
        selectMap.clear();
        try {
            for (VoiceMailItem item: mVMCache)
                selectMap.put(item.getId(), true);
        } catch (Exception e){
            e.printStackTrace();
        }
        updatePage(true);
    }

    /**
     * Clears the selection and resets the header checkbox and its symbol only when it was checked,
     * which also fires the header listener's deselect-all log.
     */
    private void deSelectAllItem(){
        selectMap.clear();
        if (gCheck.isChecked()){
            gCheck.setChecked(false);
            gCheck_symbol.setText("\uf096");
        }
        updatePage(true);
    }

    /**
     * Disables and greys both action buttons, then re-enables them at the first true entry in
     * selectMap; row changes pass false because the row already shows its new state.
     */
    private void updatePage(boolean updateList){
        if (updateList)
            try {
                ((VoiceMailAdapter)listView.getAdapter()).notifyDataSetChanged();
            } catch (Exception e){

            }

        markRead.setTextColor(getResources().getColor(R.color.text_light_gray));
        markRead.setEnabled(false);
        remove.setTextColor(getResources().getColor(R.color.text_light_gray));
        remove.setEnabled(false);
        for (String key : selectMap.keySet()) {
            try {
                Boolean isSel = selectMap.get(key);
                if (isSel != null && isSel){
                    markRead.setTextColor(getResources().getColor(R.color.text_contrast));
                    markRead.setEnabled(true);
                    remove.setTextColor(getResources().getColor(R.color.text_contrast));
                    remove.setEnabled(true);

                    return;
                }
            } catch (Exception e){
            }
        }
    }

    @Override
    public void onPause() {
        stopVoiceMail();
        super.onPause();
    }

    @Override
    public void onResume() {
        updatePostReload();
        super.onResume();
    }

    /**
     * Async Task to download file from URL
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private String urlId;
        private String id;

        DownloadTask(Context context) {
            this.context = context;
        }

        String getUrlId() {
            return urlId;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // urlId and id are read by getView, updateProgress and onPostExecute, so they are
            // stored before any network work.
            urlId = sUrl[0];
            id = sUrl[2];

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            boolean connected = false;
            boolean downloaded = false;

            try {
                // try the URL as given first
                try {
                    // The first attempt uses the PBX-configured connection; a failure here is only
                    // logged so the second attempt can run.
                    connection = PbxHelper.openPbxConnection(sUrl[0]);
                    connection.connect();
                    connected = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // fall back to plain HTTP
                if (connected == false && sUrl[0].startsWith("https://") == false) {
                    URL url = new URL(sUrl[0].replace("https://", "http://"));
                    connection = (HttpURLConnection)url.openConnection();
                    PbxHelper.httpURLConnectionServe(connection);
                    connection.connect();
                }

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // Writing to the path plus "_tmp" keeps the final name absent until the copy in
                // finally succeeds.
                output = new FileOutputStream(sUrl[1] + "_tmp");

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Cancellation ends the loop early; the isCancelled check in finally then keeps
                // the partial temp file from being copied.
                while ((count = input.read(data)) != -1 && !isCancelled()) {
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // Progress is an integer percentage: 2048 of 8192 bytes gives 25; with an
                    // unknown length (-1 or 0), no progress is published.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                downloaded = true;
            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                try {
                    // The temp file is deleted whether or not it was copied, so failed or
                    // cancelled downloads leave nothing behind.
                    File voiceFileTMP = new File(sUrl[1] + "_tmp");

                    if (isCancelled() == false && downloaded) {
                        copy(voiceFileTMP, new File(sUrl[1]));
                    }

                    voiceFileTMP.delete();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        /**
         * Plain byte copy used in place of a rename; both streams are closed in finally even when
         * a write throws.
         */
        private void copy(File src, File dst) throws IOException {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            updateProgress (this.urlId, progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Clears the tracked task only if no newer download has replaced it.
            if (downloadTask == this)
                downloadTask = null;
            if (result != null) { // error
                updateProgress (this.urlId, -1);
                Toast.makeText(context,"Download error...", Toast.LENGTH_LONG).show();
            } else {
                // On success, playback starts for the file chosen when the button was clicked, and
                // the stored id marks INBOX messages read.
                if (VoiceMailFragment.this.currentPLayFile != null &&
                        VoiceMailFragment.this.currentPLayFile.isEmpty() == false){
                    playVoiceMail(VoiceMailFragment.this.currentPLayFile, this.id);
                }
            }
        }
    }

    // -----------------------------------
    // Voice Mail Adapter by default
    class VoiceMailAdapter extends BaseAdapter {
        /**
         * The list reference is taken once at construction; later reloads assign a new list to
         * mVMCache, and updatePostReload installs a new adapter for it.
         */
        private final List<VoiceMailItem> items = mVMCache;

        @Override
        public int getCount() {
            if (items != null)
                return items.size();

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView != null) {
                view = convertView;
            } else {
                view = mInflater.inflate(R.layout.voice_mail_cell, parent, false);
            }

            CheckBox gCheck = (CheckBox)view.findViewById(R.id.gCheck);
            // Removing the old listener before setChecked stops a recycled row from firing the
            // previous item's listener, which would change its selection and log analytics.
            gCheck.setOnCheckedChangeListener(null);

            final TextView gCheck_symbol = (TextView)view.findViewById(R.id.gCheck_symbol);

            TextView tv = (TextView)view.findViewById(R.id.callerName);
            TextView pb = (TextView)view.findViewById(R.id.playBut);
            TextView date = (TextView)view.findViewById(R.id.date);
            TextView duration = (TextView)view.findViewById(R.id.duration);
            final ProgressArcView ppv = (ProgressArcView)view.findViewById(R.id.progressBar);
            ppv.setBackgrColor(view.getResources().getColor(android.R.color.white));
            ppv.setDrawColor(view.getResources().getColor(R.color.chathams_blue));

            // Tapping the progress arc cancels the running download and hides the arc; the task's
            // finally block deletes the temp file.
            ppv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downloadTask == null)
                        return;

                    // stop download task
                    downloadTask.cancel(true);
                    downloadTask = null;
                    v.setVisibility(View.GONE);
                }
            });

            final VoiceMailItem item;
            try {
                item = (VoiceMailItem) items.get(position);
            } catch (Exception e) {
                e.printStackTrace();
                return view;
            }


            // Only the row whose voice file ends the tracked download URL shows the arc, so a
            // recycled view does not keep another row's progress.
            if (downloadTask == null) {
                if (ppv.getVisibility() != View.GONE)
                    ppv.setVisibility(View.GONE);
            } else {
                if (downloadTask.getUrlId() != null && item.getVoiceFile() != null && item.getVoiceFile().isEmpty() == false &&
                        downloadTask.getUrlId().endsWith(item.getVoiceFile())) {
                    if (ppv.getVisibility() != View.VISIBLE)
                        ppv.setVisibility(View.VISIBLE);
                } else {
                    if (ppv.getVisibility() != View.GONE)
                        ppv.setVisibility(View.GONE);
                }
            }

            Boolean isSel = false;
            try {
                // A missing id yields null, which is treated as unselected below.
                isSel = (Boolean)selectMap.get(item.getId());
            } catch (Exception e){

            }

            gCheck.setChecked(isSel != null ? isSel : false);
            if (isSel != null && isSel)
                gCheck_symbol.setText("\uefd5");
            else
                gCheck_symbol.setText("");

            gCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        gCheck_symbol.setText("\uefd5");
                        analytics.logEvent(new AnalyticsEvent("History_VM_Select"));
                    }
                    else {
                        gCheck_symbol.setText("");
                        analytics.logEvent(new AnalyticsEvent("History_VM_Deselect"));
                    }

                    // The map stores false on uncheck, not removal; getSelectedItem and updatePage
                    // both skip false values.
                    selectMap.put(item.getId(), isChecked);
                    updatePage(false);

                    // Any unchecked row means not everything is selected, so the header checkbox
                    // is cleared too.
                    if (isChecked == false){
                        // clear the header "select all" checkbox
                        VoiceMailFragment.this.gCheck.setChecked(false);
                        VoiceMailFragment.this.gCheck_symbol.setText("\uf096");
                    }
                }

            });

            // Messages still in the INBOX folder are shown in bold as unread.
            if ("INBOX".equals(item.getFolder())){
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            } else {
                tv.setTypeface(tv.getTypeface(), Typeface.NORMAL);
            }

            String caller = item.getCallerid();
            // The caller id is expected as a quoted name followed by a number in angle brackets:
            // "Sales" <100> becomes Sales" <100 after trimming the outer characters, then Sales
            // (100 after the replace, then Sales (100) after the closing bracket.
            String callerName = caller.substring(1, caller.length() -1);
            callerName = callerName.replace("\" <", " (");
            callerName += ")";
            tv.setText(callerName);

            // The item date is in seconds since the epoch, hence the multiply by 1000 for Date.
            Date dateMessage = new Date(item.getDate()*1000L);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
            Calendar anotherCal = Calendar.getInstance();

            try {
                anotherCal.setTime(dateMessage);
            } catch (Exception e){
                e.printStackTrace();
            }
            Calendar now = Calendar.getInstance();

            DateFormat df;

            // The time alone is shown only for messages from the same day of the year that are at
            // most 86400 seconds old; anything else shows the date.
            if (anotherCal.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) || ((System.currentTimeMillis()/1000L - item.getDate()) > 86400L)) {
                df = android.text.format.DateFormat.getDateFormat(getContext());
            } else {
                df = timeFormat;
            }
            date.setText(df.format(dateMessage));

            // The value is split as seconds despite its name: 125 gives min 2 and sec "5", padded
            // to "05", shown as (2:05).
            int millis = item.getDuration();
            StringBuilder ret = new StringBuilder();

            int min = millis / 60;
            ret.append(min).append(":");

            String sec = ""+(millis % 60);
            if (sec.length() == 1)
                sec = "0"+sec;
            ret.append(sec);

            duration.setText(String.format("(%s)", ret));

            String savePath = "";
            try {
                // The cache path uses the voice file with slashes turned into underscores,
                // matching the names kept by syncVoiceFile; a null voice file throws here and the
                // catch clears the button.
                savePath = PbxHelper.getVoiceMailCachePath(item.getVoiceFile().replace("/","_"));
                if (item.getVoiceFile() != null && item.getVoiceFile().isEmpty() == false) {
                    // The button text has three states: playing this file, file already cached, or
                    // file still to download.
                    if (isPLayVoiveMail() && savePath.equals(currentPLayFile)) {
                        pb.setText("\uefd4");
                    }else if (new File(savePath).exists()){
                        pb.setText("\uefd7");
                    } else {
                        pb.setText("\uefdd");
                    }

                    final String f_savePath = savePath;

                    pb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clicks are ignored while any download is running, so at most one
                            // tracked download exists.
                            if (downloadTask != null)
                                return;

                            if (isPLayVoiveMail() && f_savePath.equals(currentPLayFile)){
                                stopVoiceMail();
                                analytics.logEvent(new AnalyticsEvent("History_VM_PlayRecord", "stop"));
                            } else {
                                final String urlVM = PbxHelper.getVoiceMailFileUrl(item.getVoiceFile());
                                // Set before downloading so DownloadTask.onPostExecute knows which
                                // file to play when the download ends.
                                currentPLayFile = f_savePath;

                                if (!new File(f_savePath).exists()){
                                    // trying to download task
                                    ppv.setPercentage(0);
                                    ppv.setVisibility(View.VISIBLE);
                                    // The id is passed only for INBOX messages, so only unread
                                    // messages are marked read when played.
                                    if ("INBOX".equals(item.getFolder()))
                                        onDownloadVoiceUrl(urlVM, f_savePath, item.getId());
                                    else
                                        onDownloadVoiceUrl(urlVM, f_savePath, null);
                                } else {
                                    if ("INBOX".equals(item.getFolder()))
                                        playVoiceMail(f_savePath, item.getId());
                                    else
                                        playVoiceMail(f_savePath, null);
                                }
                                analytics.logEvent(new AnalyticsEvent("History_VM_PlayRecord", "start"));
                            }
                        }
                    });

                } else {
                    pb.setText("");
                }
            }catch (Exception e){
                pb.setText("");
                e.printStackTrace();
            }

            View gCheckContainer = view.findViewById(R.id.gCheck_container);
            // The item is stored as the tag so the listener reads the item this view currently
            // shows after recycling.
            gCheckContainer.setTag(item);
            gCheckContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vu) {
                    try {
                        VoiceMailItem tag = (VoiceMailItem)vu.getTag();

                        final String callerId = tag.getCallerid();
                        // The number is the text between the last "<" and last ">": "Sales" <100>
                        // gives 100.
                        final String callerNumber = callerId.substring(callerId.lastIndexOf("<")+1, callerId.lastIndexOf(">"));
                        // The name ends two characters before "<", dropping the closing quote and
                        // space: "Sales" <100> gives Sales.
                        final String callerName = callerId.substring(1, callerId.indexOf("<") - 2);

                        new ActionSheetDialogBuilder(VoiceMailFragment.this)
                            .title(callerName)
                            .cancelButton()
                            .defaultButton(getString(R.string.call), () -> {
                                PhoneUtilsKt.call(requireContext(), callerNumber);
                                analytics.logEvent(new AnalyticsEvent("History_VM_ContMenuCall"));
                            })
                            .defaultButton(getString(R.string.mark_as_read), () -> {
                                // Mark read and delete reach the server on a worker thread, then
                                // reload without waiting for the debounce timer.
                                new Thread(() -> { PbxHelper.voiceMailMarkRead(Collections.singletonList(tag.getId())); reloadVM(false); }).start();
                                analytics.logEvent(new AnalyticsEvent("History_VM_ContMenuRead"));
                            })
                            .defaultButton(getString(R.string.delete), () -> {
                                new Thread(() -> { PbxHelper.voiceMailDelete(Collections.singletonList(tag.getId())); reloadVM(false); }).start();
                                analytics.logEvent(new AnalyticsEvent("History_VM_ContMenuDeleted"));
                            })
                            .build()
                            .show();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            return view;
        }

    }
}

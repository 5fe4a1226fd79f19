/*
 * Shows a message's audio attachment as a play button, a seek bar and a time label, and plays the
 * attachment with MediaPlayer. setMessage binds a message and measures the file's duration with a
 * temporary player to size the seek bar. It also takes over a player that static fields record as
 * still playing that message, so a newly bound view continues to show progress. startPlay and
 * stopPlay create and tear down the player, and startPlay first stops any player shared through
 * the statics. startPlayProgressUpdater polls the player every 500 ms, and updateMediaButton keeps
 * the button's text and visibility in step with the playback and file state.
 */
package org.linphone.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belribex.R;
import com.belribex.cti.data.Message;
import com.belribex.cti.ui.widget.ProgressPercentageView;
import com.belribex.cti.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;

import org.linphone.LinphoneUtils;

public class AudioPlayer extends RelativeLayout implements View.OnClickListener {
    private String source;
    private Uri sourceUrl;
    private SeekBar seek_bar;
    private TextView media_button;
    private View media_button_container;
    private TextView time_duration;
    private View upload_audio_but;
    private TextView txt_audio_file_name;
    private ProgressPercentageView audio_progress;
    private MediaPlayer mVoicePlayer;
    /**
     * Shared by every AudioPlayer, it holds the player most recently started by any view;
     * mVoicePlayerMesId holds the hashCode of that player's message id, or 0 when there is none.
     */
    private static MediaPlayer mVoicePlayer_;
    private static int mVoicePlayerMesId;
    private Message message;
    /**
     * Playback position in milliseconds, the same unit as the seek bar's progress and maximum; it
     * is divided by 1000 only for the time label.
     */
    private long currentSeekTime = 0;
    /**
     * Created with the constructing thread's looper, so the polling posts in
     * startPlayProgressUpdater run on that thread.
     */
    private Handler mHandler = new Handler();
    private OnClickListener loadMediaButtonListener;

    public AudioPlayer(Context context) {
        super(context);
        initial(context);
    }

    public AudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial(context);
    }

    public AudioPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initial(context);
    }


    public void setLoadMediaButtonListener(OnClickListener loadMediaButtonListener) {
        this.loadMediaButtonListener = loadMediaButtonListener;
    }

    private void initial(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_view, this);
        media_button = view.findViewById(R.id.media_button);
        media_button.setOnClickListener(this);
        media_button_container = view.findViewById(R.id.media_button_container);
        time_duration = view.findViewById(R.id.time_duration);
        upload_audio_but = view.findViewById(R.id.upload_audio_but);
        txt_audio_file_name = view.findViewById(R.id.txt_audio_file_name);
        seek_bar = view.findViewById(R.id.seek_bar);
        seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are handled. The updater's own setProgress calls also
                // land here, with fromUser false, and skipping them avoids seeking the player to
                // its current position.
                if (fromUser) {
                    currentSeekTime = progress;
                    if (mVoicePlayer != null) {
                        try {
                            // Any seek error is ignored, and the label below is still updated.
                            mVoicePlayer.seekTo((int) currentSeekTime);
                        } catch (Exception e) {
                        }
                    }
                    // For example, a progress of 65000 ms is passed as 65 seconds to the
                    // formatter.
                    time_duration.setText(LinphoneUtils.secToStringTime(currentSeekTime / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        audio_progress = view.findViewById(R.id.audio_progress);
        audio_progress.setDrawColorResId(R.color.chathams_blue);
    }

    public void updateMediaButton() {
        // The container is made INVISIBLE rather than GONE, so it keeps its layout space while the
        // upload button or progress view is shown.
        if (upload_audio_but.getVisibility() == View.VISIBLE || audio_progress.getVisibility() == View.VISIBLE) {
            if (media_button_container.getVisibility() != View.INVISIBLE) {
                media_button_container.setVisibility(View.INVISIBLE);
            }
        } else {
            if (media_button_container.getVisibility() != View.VISIBLE) {
                media_button_container.setVisibility(View.VISIBLE);
            }
        }
        // Chooses the button text from three cases: a playing player, an existing local file, or
        // neither. If querying the player throws, the player reference is dropped and the view is
        // reset.
        try {
            if (mVoicePlayer != null && mVoicePlayer.isPlaying()) {
                media_button.setText("\uefd6");
            } else {
                if (message != null && isAudioFileExists(message.getFileSavePath())) {
                    media_button.setText("\uefd7");
                } else {
                    media_button.setText("\uefdd");
                }
            }
        } catch (Exception e) {
            mVoicePlayer = null;
            media_button.setText("\uefd7");
            seek_bar.setProgress(0);
        }
    }

    /**
     * Same duration probe as the String overload, but for a Uri. A value shorter than two
     * characters counts as absent and only resets the label.
     */
    private void setAudioFile(Uri url) {
        this.sourceUrl = url;
        if (url == null || url.toString().length() < 2) {
            time_duration.setText("00:00");
            return;
        }
        try {
            MediaPlayer mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(getContext(), sourceUrl);
            mMediaPlayer.prepare();
            long i = mMediaPlayer.getDuration();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            time_duration.setText(LinphoneUtils.secToStringTime(i / 1000));
            currentSeekTime = 0;
            seek_bar.setProgress(0);
            seek_bar.setMax((int) i);
        } catch (Exception e) {
            e.printStackTrace();
            time_duration.setText("00:00");
        }
    }

    /**
     * Measures the duration by preparing a temporary player and then releasing it. For example,
     * 125400 ms sets the label from 125 seconds and the seek bar maximum to 125400. A null or
     * one-character path only sets the label to 00:00 and leaves the seek bar as it is.
     */
    private void setAudioFile(String url) {
        this.source = url;
        if (url == null || url.length() < 2) {
            time_duration.setText("00:00");
            return;
        }
        MediaPlayer mMediaPlayer = null;
        try {
            mMediaPlayer = new MediaPlayer();
            if (source.startsWith("content://")) {
                mMediaPlayer.setDataSource(getContext(), Uri.parse(source));
            } else {
                FileInputStream fis = new FileInputStream(source);
                try {
                    mMediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            }
            mMediaPlayer.prepare();
            long i = mMediaPlayer.getDuration();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            time_duration.setText(LinphoneUtils.secToStringTime(i / 1000));
            currentSeekTime = 0;
            seek_bar.setProgress(0);
            seek_bar.setMax((int) i);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the temporary player is also released, so no player is left holding the
            // file.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            time_duration.setText("00:00");
        }
    }

    public ProgressPercentageView getProgressView() {
        return audio_progress;
    }

    public View getUploadBut() {
        return upload_audio_but;
    }

    public View getMediaButton() {
        return media_button;
    }

    /**
     * The message must not be null. setAudioFile runs first and resets the seek position. After
     * that, if the shared player belongs to this message's id hash, it is adopted and polling
     * restarts; otherwise the view shows no playback.
     */
    public void setMessage(Message message) {
        txt_audio_file_name.setText(message.getFileNname());
        media_button.setTag(message);
        setAudioFile(message.getFileSavePath());
        this.message = message;
        if (mVoicePlayer_ != null && mVoicePlayerMesId == message.getId().hashCode()) {
            mVoicePlayer = mVoicePlayer_;
            startPlayProgressUpdater();
        } else {
            mVoicePlayer = null;
            seek_bar.setProgress(0);
        }

    }

    public String getAudioFile() {
        return source;
    }

    public Uri getAudioFileUrl() {
        return sourceUrl;
    }

    /**
     * Stops the shared player first, even if another view started it, and clears its record. It
     * then stops this view's own player. When both refer to the same object, the second stop fails
     * and the empty catch absorbs the error.
     */
    public void stopPlay() {
        if (mVoicePlayer_ != null) {
            if (mVoicePlayer_ != null) {
                try {
                    mVoicePlayer_.stop();
                    mVoicePlayer_.reset();
                    mVoicePlayer_.release();
                } catch (Exception e) {
                }
            }
            mVoicePlayer_ = null;
            mVoicePlayerMesId = 0;
        }
        try {
            if (mVoicePlayer == null) {
                return;
            }
            mVoicePlayer.stop();
            mVoicePlayer.reset();
            mVoicePlayer.release();
        } catch (Exception e) {
        }
        mVoicePlayer = null;
        updateMediaButton();
    }

    /**
     * Does nothing if this view already has a player. Otherwise it ends any shared playback before
     * starting a new one, so only the latest start keeps the shared slot.
     */
    public void startPlay() {
        if (mVoicePlayer != null) {
            return;
        }
        stopPlay();
        try {
            mVoicePlayer = new MediaPlayer();
            mVoicePlayerMesId = message.getId().hashCode();
            // The player is published in the statics before it is prepared, so a view bound to the
            // same message can adopt it.
            mVoicePlayer_ = mVoicePlayer;
            if (source.startsWith("content://")) {
                mVoicePlayer.setDataSource(getContext(), Uri.parse(source));
            } else {
                FileInputStream fis = new FileInputStream(source);
                try {
                    mVoicePlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            }
            mVoicePlayer.prepare();
            seek_bar.setMax(mVoicePlayer.getDuration());
            // Resumes from a position the user chose with the seek bar before pressing play.
            if (currentSeekTime > 0) {
                mVoicePlayer.seekTo((int) currentSeekTime);
            }
            mVoicePlayer.start();
            startPlayProgressUpdater();
            updateMediaButton();
        } catch (Exception e) {
            e.printStackTrace();
            if (mVoicePlayer != null) {
                mVoicePlayer.release();
            }
            mVoicePlayer_ = null;
            mVoicePlayerMesId = 0;
            mVoicePlayer = null;
            updateMediaButton();
        }
    }

    /**
     * Reschedules itself every 500 ms while the player reports playing. Once playback has ended,
     * it resets the position to 0 and drops the local player reference. If the player has already
     * been released and throws, the reference is dropped as well.
     */
    public void startPlayProgressUpdater() {
        try {
            if (mVoicePlayer == null) {
                updateMediaButton();
                return;
            }
            seek_bar.setProgress(mVoicePlayer.getCurrentPosition());
            currentSeekTime = mVoicePlayer.getCurrentPosition();
            time_duration.setText(LinphoneUtils.secToStringTime(currentSeekTime / 1000));
            if (mVoicePlayer.isPlaying()) {
                Runnable notification = new Runnable() {
                    public void run() {
                        startPlayProgressUpdater();
                    }
                };
                mHandler.postDelayed(notification, 500);
            } else {
                currentSeekTime = 0;
                seek_bar.setProgress((int) currentSeekTime);
                mVoicePlayer = null;
                updateMediaButton();
            }
        } catch (Exception e) {
            mVoicePlayer = null;
            updateMediaButton();
            e.printStackTrace();
        }
    }

    private boolean isAudioFileExists(Uri url) {
        return url != null && FileUtils.isFileExist(getContext().getContentResolver(), url);
    }

    /**
     * On Android R and above, the path is checked as a content Uri and that answer is returned
     * directly. The File check is reached only below R, or if parsing throws.
     */
    private boolean isAudioFileExists(String url) {
        if (LinphoneUtils.isAndroidRAndAbove()) {
            try {
                return isAudioFileExists(Uri.parse(url));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url != null && new File(url).exists();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.media_button) {
            try {
                // Tapping while this view has a player stops it, whatever the file state.
                if (mVoicePlayer != null) {
                    stopPlay();
                    return;
                }
                if (this.message == null) {
                    return;
                }
                if (!message.isAudioFile()) {
                    return;
                }
                // On Android R and above, the save path is parsed as a Uri. If parsing fails the
                // Uri stays null, which isAudioFileExists reports as missing.
                if (LinphoneUtils.isAndroidRAndAbove()) {
                    Uri uri = null;
                    try {
                        uri = Uri.parse(message.getFileSavePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (isAudioFileExists(uri)) {
                        startPlay();
                    }else{
                        // When the file is missing, any playback is stopped and the tap is passed
                        // to loadMediaButtonListener with the media button as the view.
                        stopPlay();
                        if (loadMediaButtonListener != null) {
                            loadMediaButtonListener.onClick(media_button);
                        }
                    }
                } else {
                    if (isAudioFileExists(message.getFileSavePath())) {
                        startPlay();
                    } else {
                        stopPlay();
                        if (loadMediaButtonListener != null) {
                            loadMediaButtonListener.onClick(media_button);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

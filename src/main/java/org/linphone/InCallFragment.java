/*
 * Runs the in-call screen: a swipeable page per call from GPagerAdapter, a DrawNumpad of call
 * action buttons, and a child audio or video fragment swapped into one container. Call state
 * events from LinphoneManager arrive in onCallStateChanged, which refreshes the buttons, the call
 * pages and the video view, mostly by posting work to mHandler. The static index curCall into
 * LinphoneManager.getCallsLp() is shared by the pager, the buttons and every call action. Pausing,
 * conferencing or transferring while video is on first sends an update that drops video, then
 * retries once the call is back in StreamsRunning, through a one-shot listener or the
 * isPauseOrResume flags read by pauseIfFlag. Static caches keep asserted-identity display names,
 * and Glide timers poll an avatar image URL to show still frames while no real video view is
 * shown.
 */
package org.linphone;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAssignedNumbers;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.belribex.R;
import com.belribex.cti.core.ui.ActionSheetDialogBuilder;
import com.belribex.cti.data.config.Acl;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.callevent.CallInfo;
import com.belribex.cti.ui.incall.CallContinuityActionSheetDialogKt;
import com.belribex.cti.ui.incall.InCallPictureModel;
import com.belribex.cti.ui.incall.InCallViewModel;
import com.belribex.cti.ui.incall.TrasnferActionSheetDialogKt;
import com.belribex.cti.util.ProximityScreenOffManager;
import com.belribex.cti.webrtc.WebRtc;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Pair;

import org.linphone.compatibility.Compatibility;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.Core;
import org.linphone.core.MediaDirection;
import org.linphone.core.RegistrationState;
import org.linphone.core.StreamType;
import org.linphone.gcm.GCMUtils;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.ui.DrawNumpad;
import org.linphone.ui.SlideContainer;

/**
 * Registered as a call state listener in onResume and removed in onPause; numpad clicks arrive
 * through onDIClickEvent and onDILongClickEvent, dialog clicks through onCallClick.
 */
public class InCallFragment extends Fragment implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener,
		LinphoneSimpleListener.LinphoneOnCallEncryptionChangedListener, View.OnClickListener,
		CallTypeDialog.OnDialogClickListener, DrawNumpad.DrawItemClickListener {

	private static final String	TAG = "InCallFragment";

    /**
     * Handler bound to the looper of the thread that built the fragment; used to move core and
     * timer work onto the UI. clearFragment sets it to null, and several methods recreate it when
     * they find it null, while the posting callbacks check it and stop.
     */
    private Handler mHandler = new Handler();
    /**
     * Schedules the delayed hiding of the controls; set to null in clearFragment, after which
     * resetControlsHidingCallBack stops scheduling.
     */
    private Handler mControlsHandler = new Handler();
	/**
	 * Pending task that hides the connecting status view; replaced on each showConnectionStatus
	 * call and removed before a new one is built.
	 */
	private Runnable mDisableConnectNotif;
	/**
	 * Wraps the ViewPager whose children are the per-call pages filled by displayCall.
	 */
	private SlideContainer mContainer;
	/**
	 * Hide-controls task built lazily in resetControlsHidingCallBack and reused across resets; set
	 * to null whenever the controls are forced visible or the fragment pauses, so the next reset
	 * builds a fresh one.
	 */
	private Runnable mControls;

	/**
	 * Mirror the checked state of the speaker and micro buttons; saved and restored through the
	 * instance state bundle.
	 */
	private boolean isSpeakerEnabled = false, isMicMuted = false;

	private boolean isConferenceRunning = false;

	/**
	 * Shows avatar-stream frames; its VISIBLE state is how isShowedImageStream decides that a
	 * still stream is on screen.
	 */
	private ImageView video_picture;
	private View mainView;
	/**
	 * Conference header with a member list and a chronometer, shown only while the core is in a
	 * conference.
	 */
	private View call_preview;
	/**
	 * Debounce task for onPauseCallDelay, built once and re-posted.
	 */
	private Runnable pauseDelayRunnable;
	/**
	 * Pager adapter owning the per-call page views.
	 */
	private GPagerAdapter slidePAdapter;

	private LayoutInflater inflater;
	private LinearLayout callsListScroll;
	/**
	 * Page indicator text rebuilt by setTabNum.
	 */
	private TextView dot_selector;
	/**
	 * Number of cameras found at creation; the switch camera button is only shown when it is above
	 * 1.
	 */
	private int cameraNumber;
	private VideoCallFragment videoCallFragment;
	private AudioCallFragment audioCallFragment;
	/**
	 * Action pad; padContainer and fragmentContainer are brought to front in set orders to layer
	 * the pad over video or the still picture.
	 */
	private DrawNumpad drawNumpad;
	private View padContainer;
	private View fragmentContainer;

	///actions///
	private DrawNumpad.DrawItem pause, video, micro 		,
					 speaker, dialer, hangUp	,
					 audioRoute, conference		,
					 transfer, record;

	/**
	 * Repeating timer polling the avatar image URL; null when no stream is running.
	 */
	private Timer incomingStreamTimer;

	private TextView switchCamera;

	/**
	 * Resource flag: whether the calls list stays visible when legacy video controls are shown.
	 */
	private boolean showCallListInVideo = false;
	/**
	 * True while VideoCallFragment sits in the container; set only by replaceFragmentAudioByVideo
	 * and cleared by replaceFragmentVideoByAudio.
	 */
	private boolean videoViewActive = false;
	/**
	 * Call whose pause or resume had to wait for a video-dropping update; pauseIfFlag retries it
	 * on the next StreamsRunning.
	 */
	private CTICall isPauseOrResumeCall = null;
    /**
     * Same deferral for pauseOrResumeConference.
     */
    private boolean isPauseOrResumeConference = false;

    /**
     * Per-call saved UI state (statistics and dialer shown), keyed by the call id string from
     * LinphoneManager.getCallIdStr.
     */
    private Map<String, CallUiState> callUiState = new HashMap<String, CallUiState>();
	/**
	 * Last created or resumed fragment; cleared by finish.
	 */
	private static InCallFragment instance;
	/**
	 * Speaker choice made during a video call; null means none, and showVideoView then defaults to
	 * speaker on. Reset to null on each video button press.
	 */
	private static Boolean isSpeakerEnabledLastStateDuringVideoCall;
    /**
     * Any matching Bluetooth headset broadcast just refreshes the buttons, which switches between
     * the speaker and audio route buttons; registered in onCreateView and unregistered in
     * clearFragment.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshInCallActions();
        }
    };
    /**
     * Accessibility listeners keyed by view hash code, so each view registers once however often
     * its page is redrawn.
     */
    private Map<Integer,CallConditionListener> callConditionListeners = new HashMap<Integer,CallConditionListener>();

    /**
     * Resolution order: the core's current call; else the stored lastCurrentCall if it is still in
     * the list; else the first call. Example: no current call, list [A, B], lastCurrentCall B
     * gives B; a stale lastCurrentCall gives A; a null list gives null.
     */
    public static CTICall getLastCurCall() {
        CTICall call = LinphoneManager.getInstance().getCurrentCTICall();
        if (call == null) {
            CTICall[] calls = LinphoneManager.getCallsLp();
            if (calls == null) {
                return null;
            }
            if (InCallFragment.lastCurrentCall != null) {
                for (CTICall tcall : calls) {
                    if (InCallFragment.lastCurrentCall == tcall) {
                        call = tcall;
                        break;
                    }
                }
            }
            if ((call == null) && (calls.length > 0)) {
                call = calls[0];
            }
        }
        return call;
    }

	/**
	 * Display names taken from P-Asserted-Identity headers, keyed by username; a memory cache in
	 * front of shared preference entries "pai_name_<user>".
	 */
	private static Map<String,String> PAIName = new HashMap<String,String>();
	/**
	 * Display names keyed by full URI, held in memory only and filled by setContactName from
	 * contact lookups.
	 */
	private static Map<String,String> Displayame = new HashMap<String,String>();
	
	// clear cache
	public static void clearCahce(){
		// Replaces both caches with empty maps, then removes every preference key with the
		// pai_name_ prefix and commits synchronously.
		PAIName = new HashMap<String,String>();
		Displayame = new HashMap<String,String>();
		
        SharedPreferences pref = LinphoneManager.getContext().getSharedPreferences(
                LinphoneManager.getContext().getString(R.string.pref_settings_key),
                LinphoneManager.getContext().MODE_PRIVATE);
        Set<String> keys = pref.getAll().keySet();

        SharedPreferences.Editor edit = pref.edit();
        for (String key : keys) {
            if (key.startsWith("pai_name_")) {
                edit.remove(key);
            }
        }
        edit.commit();
	}
	
	/**
	 * Ignored when the username or value is null or empty, or the value equals the cached one;
	 * otherwise writes the memory cache and the preference with a synchronous commit.
	 */
	public static void putPai(String uriOnly, String val){
		String user = LinphoneUtils.getUsernameFromAddress(uriOnly);
		if(user == null || user.isEmpty()) return;
		if(val==null || val.isEmpty()) return;
		if(val.equals((String)PAIName.get(user))) return;
		
		PAIName.put(user, val);

        SharedPreferences pref = LinphoneManager.getContext().getSharedPreferences(
                LinphoneManager.getContext().getString(R.string.pref_settings_key),
                LinphoneManager.getContext().MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("pai_name_" + user, val);
        edit.commit();
	}
	
	/**
	 * Memory cache first, then preferences; a hit in preferences is copied back into memory so
	 * later lookups skip the disk.
	 */
	public static String getPai(String uriOnly){
		String user = LinphoneUtils.getUsernameFromAddress(uriOnly);
    	String val = (String)PAIName.get(user);
        if (val == null) {
            SharedPreferences pref = LinphoneManager.getContext().getSharedPreferences(
                    LinphoneManager.getContext().getString(R.string.pref_settings_key),
                    LinphoneManager.getContext().MODE_PRIVATE);
            val = pref.getString("pai_name_" + user, null);
            if (val != null) {
                PAIName.put(user, val);
            }
        }
    	return val;
	}

    /**
     * Call chosen by the last onPauseCall; used as a fallback when the indexed slot is empty.
     */
    private static CTICall lastCurrentCall;
    /**
     * Index of the selected page into LinphoneManager.getCallsLp(); static, so shared by all
     * instances. Set by refreshCallList, setTabNum and finishUpdate, and clamped to length - 1 in
     * refreshCallList.
     */
    private static int curCall = 0;
    
	/**
	 * elapsedRealtime when a conference was entered; base of the conference header chronometer.
	 */
	private static long conferenceStartTime = 0;
    /**
     * Last avatar frame; static so a frame survives recreation of the fragment. Cleared when a
     * call ends and when the stream is no longer wanted.
     */
    public static Bitmap video_picture_cache;
    private static long timeUpdateStream = 0; 
	
    /**
     * Milliseconds, not seconds: controls hide 3 seconds after the last interaction.
     */
    private static final int SECONDS_BEFORE_HIDING_CONTROLS = 3000;
    /**
     * Milliseconds: an unanswered remote video request is denied after 30 seconds.
     */
    private static final int SECONDS_BEFORE_DENYING_CALL_UPDATE = 30000;
    private static final int PERMISSIONS_REQUEST_CAMERA = 202;
	/**
	 * Request codes given to requestPermissions and matched in onRequestPermissionsResult to redo
	 * the camera or microphone action.
	 */
	private static final int PERMISSIONS_ENABLED_CAMERA = 203;
    private static final int PERMISSIONS_ENABLED_MIC = 204;

    public static InCallFragment instance() {
		return instance;
	}
	
	public static boolean isInstanciated() {
		return instance != null;
	}
	
	public static boolean disableVideo() {
		return disableVideo(LinphoneManager.getInstance().getCurrentCTICall());
	}
	/** disable video if condition disable video
	 * @return state need update
	 */
	public static boolean disableVideo(final CTICall call) {
		// Returns true only when an update without video was sent; callers then wait for
		// StreamsRunning before their next step. Non-SIP calls or a missing core give false.
		if (!LinphoneManager.isLPCall(call) || LinphoneManager.getLc() == null) {
    		return false;
    	}

        // With WebRTC, send directions decide instead of the plain video flag.
        if (WebRtc.available()) {
            return disableVideoWebRtc(call);
        }

		// Legacy video mode never drops video here.
		if (!LinphoneActivity.isNewVodeoCallMode()) {
			return false;
		}
		
    	try{ 
        	Call.State state =  LinphoneManager.getState(call);
			// Only a call in StreamsRunning can be updated; local or remote video on is enough to
			// send the update.
			if(call!=null && state == Call.State.StreamsRunning ){
				CallParams cp = LinphoneManager.getLc().createCallParams(call.getCallPtr());
				if ( (cp.videoEnabled() || LinphoneManager.getRemoteParam(call).videoEnabled())) {
					cp.enableVideo(false);
					call.update(cp);
					return true;
				}
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return false;
	}

    /**
     * Drops video when either side sends it. Example: local RecvOnly and remote SendRecv, the
     * remote sends, so the update goes out and true is returned; both RecvOnly gives false.
     */
    public static boolean disableVideoWebRtc(final CTICall call) {
        try {
            Call.State state = LinphoneManager.getState(call);
            if (call != null && state == Call.State.StreamsRunning && LinphoneManager.getLc() != null) {
                CallParams cp = LinphoneManager.getLc().createCallParams(call.getCallPtr());
                LinphoneManager.CallParamContainer.CallParams rp = LinphoneManager.getRemoteParam(call);

                boolean isLocalSend =
                        (cp.getVideoDirection() == MediaDirection.SendOnly ||
                        cp.getVideoDirection() == MediaDirection.SendRecv) ? true : false;
                boolean isRemoteSend =
                        (rp.getVideoDirection() == MediaDirection.SendOnly ||
                         rp.getVideoDirection() == MediaDirection.SendRecv)? true : false;

                if (isLocalSend || isRemoteSend) {
                    cp.enableVideo(false);
					call.update(cp);
					return true;
				}
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return false;
    }

    /**
     * Same rules for a raw core Call; there is no SIP-call check, and the core is checked inside.
     */
    public static boolean disableVideo(final Call call) {
        if (WebRtc.available()) {
            return disableVideoWebRtc(call);
        }
		if (!LinphoneActivity.isNewVodeoCallMode()) {
			return false;
		}
		 	 
    	try{ 	
        	Call.State state =  LinphoneManager.getState(call);
			if(call!=null && state == Call.State.StreamsRunning && LinphoneManager.getLc() != null ){
				CallParams cp = LinphoneManager.getLc().createCallParams(call);
				if ( (cp.videoEnabled() || LinphoneManager.getRemoteParam(call).videoEnabled())) {
					cp.enableVideo(false);
			    	call.update(cp);
			    	return true;
				}
			}
        	
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return false;
	}

    /**
     * Raw Call variant of the direction-based rule above.
     */
    public static boolean disableVideoWebRtc(final Call call) {
		 	 
    	try{ 	
        	Call.State state =  LinphoneManager.getState(call);
			if(call != null && state == Call.State.StreamsRunning
                    && LinphoneManager.getLc() != null) {
				CallParams cp = LinphoneManager.getLc().createCallParams(call);
                LinphoneManager.CallParamContainer.CallParams rp = LinphoneManager.getRemoteParam(call);
				
                boolean isLocalSend =
                        (cp.getVideoDirection() == MediaDirection.SendOnly ||
                        cp.getVideoDirection() == MediaDirection.SendRecv) ? true : false;
                boolean isRemoteSend =
                        (rp.getVideoDirection() == MediaDirection.SendOnly ||
                         rp.getVideoDirection() == MediaDirection.SendRecv)? true : false;

                if (isLocalSend || isRemoteSend) {
					cp.enableVideo(false);
			    	call.update(cp);
			    	return true;
				}
			}
        	
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return false;
	}
	
	/**
	 * Records the wall-clock time of the last call state change.
	 */
	public static void updatesStreams(){
		timeUpdateStream = System.currentTimeMillis();
	}
	
	public void updateWindowFlags(){
		// With auto unlock on and a call present, the window shows over the keyguard; otherwise
		// that flag is cleared, and the screen stays on in both cases.
		if (LinphonePreferences.instance() != null && LinphonePreferences.instance().isAutoUnlockScreen() && LinphoneManager.getCallsNbLpC() > 0) {
			getActivity().getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_KEEP_SCREEN_ON);//for show over the keyguard
		}else {
			getActivity().getWindow().clearFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getActivity().getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
 
	/**
	 * Cancels the poll; the cached frame is dropped only when the stream is not wanted, so a
	 * wanted frame survives a pause and reappears at once on resume.
	 */
	private void stopVideoStreamView(){
		if(incomingStreamTimer!=null) incomingStreamTimer.cancel();
		incomingStreamTimer=null;
		if(isNeedStopImageStream()){
			video_picture_cache = null;
		}
	}
	
	/**
	 * True when the stream should stop while a cached frame is still held.
	 */
	private boolean isNeedShowImageStream(){
		return isNeedStopImageStream() && video_picture_cache != null;
	}
	
	private boolean isShowedImageStream() {
		return video_picture != null && video_picture.getVisibility()==View.VISIBLE;
	}
	
	/**
	 * False, meaning keep streaming, only when the current call exists, has a non-empty avatar
	 * URL, is in IncomingReceived, Connected or StreamsRunning, and no video view is active. Any
	 * exception counts as stop.
	 */
	private boolean isNeedStopImageStream() {
		try {
			Call call = LinphoneManager.getInstance().getCurrentCall();
			String image = LinphoneManager.getInstance().getVideoAvatarUrl(call);
        	Call.State state =  LinphoneManager.getState(call);
			return !(call!=null && image!=null && !image.isEmpty() && ( 
					state == Call.State.IncomingReceived 
					|| state == Call.State.Connected
					|| state == Call.State.StreamsRunning )  && !videoViewActive  );
		} catch(Exception e){}
		return true;
	}
	
	
	/**
	 * Period in milliseconds of both avatar polling timers.
	 */
	private static final long AVATAR_VIDEO_RATE = 667;
	
	/**
	 * Restarts the poll from scratch, so repeated calls never leave two timers running.
	 */
	private void startVideoStreamView(){
		stopVideoStreamView();
		
		
		// Shows the cached frame at once instead of waiting for the first download.
		if (!isNeedStopImageStream() && video_picture_cache != null && video_picture.getVisibility() != View.VISIBLE ) {
			video_picture.setVisibility(View.VISIBLE);
			video_picture.setImageBitmap(video_picture_cache);
			resetControlsHidingCallBack();
		}
		
		if(incomingStreamTimer==null){
			// The task keeps its own timer so it can cancel itself, and it clears the field only
			// if the field still points to it.
			final Timer streamTimer = new Timer();
			incomingStreamTimer = streamTimer;
	    	streamTimer.schedule(new TimerTask() {
	    		// Start time of the newest frame shown; a download that started earlier but
	    		// finishes later is dropped.
	    		long lastFrameTime=0;
	    		// Skips ticks while a worker thread is still starting its request, so ticks do not
	    		// pile up threads.
	    		boolean isLoading = false;
	    		@Override public void run() {
	    		try{
	    			final Call mCall = LinphoneManager.getInstance().getCurrentCall();
	    			// Checked on every tick: once the stream is unwanted, the picture is hidden,
	    			// the screen goes back to portrait and the saved dialer and statistics state
	    			// of the call is reapplied.
	    			if(isNeedStopImageStream()) { 
						if(incomingStreamTimer == streamTimer) incomingStreamTimer = null;
						streamTimer.cancel();
						mHandler.post(new Runnable() {
				        	@Override
				        	public void run() {
				        		FragmentActivity activity = getActivity();
				        		if (activity != null && video_picture != null && video_picture.getVisibility()!=View.GONE ) {
									video_picture.setVisibility(View.GONE);
									activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								}
		        				checkCallUiState();
				        	}
				        });

	    				return;
	    			}
	    			
					if(isLoading) return;
					isLoading = true;
					
					// Glide is started from a worker thread per tick; results come back through
					// the CustomTarget.
					new Thread(new Runnable() { 
						long startFrameTime = 0;
						public void run() {
						try{
							if(isNeedStopImageStream()) { return; }
							
							startFrameTime = System.currentTimeMillis();
							// The signature is the current time, so Glide's cache key changes on
							// each tick and the same URL is fetched anew.
							Glide
							  .with(InCallFragment.this.getContext())
							  .asBitmap()
							  .load(LinphoneManager.getInstance().getVideoAvatarUrl(mCall))
					          .signature(new ObjectKey(System.currentTimeMillis()))
							  .into(new CustomTarget<Bitmap>() {
								@Override public void onLoadCleared(@Nullable Drawable placeholder) {  }

								@Override public void onResourceReady(@NonNull final Bitmap image, @Nullable Transition<? super Bitmap> transition) {
									if(mHandler==null) return;

									if (mCall != null) {
										// First frame of a stream: controls are shown, the hide
										// timer starts and the video status is refreshed.
										if (video_picture_cache == null) {
											InCallFragment.this.mHandler.post(new Runnable() {
												@Override
												public void run() {
													setCallControlsVisibleAndRemoveCallbacks();
													resetControlsHidingCallBack();
													updateStatusVideoCall();
												}
											});
										}
										// Stored before the stop check, so the newest frame is
										// ready for the next start.
										video_picture_cache = image;

										if(isNeedStopImageStream()) { return; }

										mHandler.post(new Runnable() {
											@Override public void run() {
												if(isNeedStopImageStream()) { return; }
												// Example: loads started at 1000 and 1667 ms; if the
												// 1667 one lands first, lastFrameTime becomes 1667
												// and the 1000 one is ignored.
												if ( startFrameTime >= lastFrameTime ) {
													Call.State state =  LinphoneManager.getState(mCall);
													if (  (state == Call.State.IncomingReceived || state == Call.State.Connected || state == Call.State.StreamsRunning) && ! videoViewActive ) {
														video_picture.setImageBitmap(image);
														if(video_picture.getVisibility()!=View.VISIBLE){
															video_picture.setVisibility(View.VISIBLE);
															resetControlsHidingCallBack();
														}
														// Keeps the action pad above the picture.
														padContainer.bringToFront();
														lastFrameTime = startFrameTime;
													}
												}
											}
										});
									}
								} });
	    					} catch(Exception e){ e.printStackTrace(); } isLoading = false;
	    				}}).start();
				}catch(Exception e){ e.printStackTrace(); }
	    		}}, 0, AVATAR_VIDEO_RATE );
		}
	}

    /**
     * Clears pending push flags, registers the fragment as instance, builds the UI and restores
     * saved toggles; a failure anywhere in the setup is logged and the view is still returned.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView this: "+this);

        GCMUtils.clearHideStart();
        GCMUtils.declineCallClear();
        GCMUtils.clearAllFlags();
        GCMUtils.clearEventTime();
        GCMUtils.clearNeedShowIncomingPushCall();

		instance = this;
		updateWindowFlags();
		// ViewModel scoped to this fragment; it provides the proximity setting LiveData.
		inCallViewModel = new ViewModelProvider(this).get(InCallViewModel.class);
		mainView = inflater.inflate(R.layout.incall, container, false);
		try{
			showCallListInVideo = getResources().getBoolean(R.bool.show_current_calls_above_video);
			isSpeakerEnabled = LinphonePreferences.instance().isSpeakerOn();

			if (LinphoneManager.isInstanciated() && LinphoneManager.getLc() != null) {
				// Mute state is read from the core, not from preferences.
				isMicMuted = !LinphoneManager.getLc().micEnabled();
			}

			cameraNumber = AndroidCameraConfiguration.retrieveCameras().length;


			if (mainView.findViewById(R.id.fragmentContainer) != null) {
				// initUI returns false on any error, and then the button refresh and state restore
				// are skipped.
				if (initUI(mainView)) {
					Log.i(TAG, "onCreateView getCallsNbLp: "+LinphoneManager.getCallsNbLp());
					// Buttons are enabled only when the first call is already established;
					// otherwise onCallStateChanged enables them later.
					if (LinphoneManager.getCallsNbLp() > 0) {
						if (LinphoneUtils.isCallEstablished(LinphoneManager.getCallsLp()[0])) {
							// We've just attached the fragment to the activity, update buttons appearance
							enableAndRefreshInCallActions();
						}
					}
					// Saved toggles override the preference and core values read above.
					if (savedInstanceState != null) {
						isSpeakerEnabled = savedInstanceState.getBoolean("Speaker");
						isMicMuted = savedInstanceState.getBoolean("Mic");
						refreshInCallActions();
					}
				}
            }

			// Listens for vendor headset events of one company category, the audio manager's
			// Bluetooth state event from Compatibility and adapter connection changes;
			// RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." +
					BluetoothAssignedNumbers.PLANTRONICS);
			intentFilter.addAction(Compatibility.getAudioManagerEventForBluetoothConnectionStateChangedEvent());
			intentFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
			intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
			ContextCompat.registerReceiver(getContext(), mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}catch(Exception e){
			e.printStackTrace();
		}
		
        // Outside the try, so the proximity setting is followed even if the setup failed.
        observeProximitySensorSettings();
 
		return mainView;
	}

    private void observeProximitySensorSettings() {
        // The fragment is the lifecycle owner, so updates stop when it is destroyed.
        inCallViewModel.getProximitySettingsData().observe(
                this,
                this::onProximitySettingsChanged);
    }
	
	public void updateFragmentCallsAsync() {
		// After clearFragment mHandler is null and the update is dropped.
		if(mHandler!=null) mHandler.post(new Runnable() { @Override public void run() {
			try { updateFragmentCalls(); } catch(Exception e){ e.printStackTrace(); }
		}});
	}
	
	public void updateFragmentCalls() {
		updateFragmentCalls(false,true);
	}
	
	/**
	 * Order: rebuild the call pages, update the connection banner (which may call back with
	 * skipConnectionStatus true), refresh buttons and the video fragment, restart the hide timer,
	 * sync the video view, then run any deferred pause.
	 */
	public void updateFragmentCalls(boolean skipConnectionStatus, boolean isResume) {
		refreshCallList(getResources());
		if(!skipConnectionStatus && LinphoneActivity.isInstanciated()){
			updateConnectionStatus(LinphoneActivity.instance().getStatusMessageView(),isResume);
		}
		refreshInCallActions();

		try { if(VideoCallFragment.getInstance()!=null) VideoCallFragment.getInstance().updateFragment(); } catch(Exception e){ e.printStackTrace(); }
		
		resetControlsHidingCallBack();
		
		updateStatusVideoCall(isResume);
		
		try { 
			// Lets a deferred pause or resume run if the current call already reached
			// StreamsRunning.
			if(LinphoneManager.getLc()!=null) pauseIfFlag( LinphoneManager.getState(LinphoneManager.getLc().getCurrentCall()) ); 
		}catch(Exception e){ }
	}

	
	/**
	 * Needs more than one camera; in new video mode the local video direction must also be
	 * SendOnly or SendRecv. A color of -1 keeps the current text color.
	 */
	public void showSwichCamButton(int color){
		if(cameraNumber<=1) return;
		
		if(LinphoneActivity.isNewVodeoCallMode()){
			Call currentCall=null;
			if(LinphoneManager.getLc()!=null)  currentCall = LinphoneManager.getLc().getCurrentCall();
	
			if(currentCall == null) return;
			
			LinphoneManager.CallParamContainer.CallParams lOldParam = LinphoneManager.getLocalParam(currentCall);
			if(lOldParam == null) return;
			
			if (! (lOldParam.getVideoDirection()==MediaDirection.SendOnly  ||  lOldParam.getVideoDirection()==MediaDirection.SendRecv ) ) 
				return;
		}
		
		if(color!=-1) switchCamera.setTextColor(color);
		switchCamera.setVisibility(View.VISIBLE);
	}
	
	public void hideSwichCamButton(){
		switchCamera.setTextColor(getResources().getColor(R.color.chathams_blue));
		switchCamera.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("Speaker", isSpeakerEnabled);
		outState.putBoolean("Mic", isMicMuted);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Finds the views, wires the numpad items and builds the pager; returns false on any
	 * exception.
	 */
	private boolean initUI(View view) {
		try{
			inflater = (LayoutInflater) LayoutInflater.from(getContext());
			call_preview = view.findViewById(R.id.call_preview);

			video_picture = (ImageView) view.findViewById(R.id.video_picture);
			video_picture.setOnClickListener(this);
			
			callsListScroll = (LinearLayout)view.findViewById(R.id.callsScroll);
			padContainer = view.findViewById(R.id.padContainer);
			fragmentContainer =  view.findViewById(R.id.fragmentContainer);
			drawNumpad = (DrawNumpad) view.findViewById(R.id.drawNumpad);
			// Lets the numpad's content description change with the call's active or suspended
			// state.
			addCallConditionListener(new ContentDescriptionResponder(drawNumpad));

			drawNumpad.setMode(0);
			// Starts with the dialler hidden.
			hideDialler();
			
			// Items are found by string id; their ids are later compared in onDIClickEvent.
			pause    		= drawNumpad.getViewById("pause");
			video    		= drawNumpad.getViewById("video");
			micro    		= drawNumpad.getViewById("micro");
			speaker  		= drawNumpad.getViewById("speaker");
			record   		= drawNumpad.getViewById("record");
			transfer 		= drawNumpad.getViewById("transfer");
			hangUp   		= drawNumpad.getViewById("hangUp");
			dialer 	 		= drawNumpad.getViewById("dialer");
			hangUp   		= drawNumpad.getViewById("hangUp");
			conference      = drawNumpad.getViewById("conference");
			// Conference needs at least two active calls.
			if (LinphoneManager.getCallsNbLpActive() > 1)
				conference.setEnabled(true);
			else
				conference.setEnabled(false);

			pause		.setOnClickListener(this);
			video       .setOnClickListener(this);
			micro 		.setOnClickListener(this);
			speaker 	.setOnClickListener(this);
			record		.setOnClickListener(this);
			transfer	.setOnClickListener(this);
			hangUp		.setOnClickListener(this);
			dialer		.setOnClickListener(this);
			hangUp		.setOnClickListener(this);
			conference  .setOnClickListener(this);

			
			try{
			// Missing on some layouts; the NullPointerException is caught and the menu is left
			// out.
			audioRoute 		= drawNumpad.getViewById("audioRoute");
			audioRoute		.setOnClickListener(this);
			}catch(NullPointerException e){ 
				// Only used on smartphones, not on tablets
				org.linphone.oldmediastream.Log.e("Bluetooth: Audio routes menu disabled on tablets for now (1)");
			}
			
	
			
			switchCamera = (TextView) view.findViewById(R.id.switchCamera);
			switchCamera.setOnClickListener(this);
			
			dot_selector = (TextView) view.findViewById(R.id.dot_selector);
			
			// With a Bluetooth headset the audio route menu replaces the speaker toggle.
			if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
				try{
					audioRoute.setVisible(true);
					speaker.setVisible(false);
					updateAudioRouteButton();
				}catch(NullPointerException e){ 
					// Only used on smartphones, not on tablets
					org.linphone.oldmediastream.Log.e("Bluetooth: Audio routes menu disabled on tablets for now (2)");
				}
			} else {
				try{
					audioRoute.setVisible(false);
					speaker.setVisible(true);
				}catch(NullPointerException e){ 
					// Only used on smartphones, not on tablets
					org.linphone.oldmediastream.Log.e("Bluetooth: Audio routes menu disabled on tablets for now (3)");
				}
			}
			
	        mContainer = (SlideContainer) view.findViewById(R.id.pager_container);
			
			
	        slidePAdapter = new GPagerAdapter();
	        ViewPager mPager = mContainer.getViewPager();
	        // Pages are created before the adapter is attached, one per call.
	        slidePAdapter.setCount(LinphoneManager.getCallsNbLp());
	        
	        mPager.setAdapter(slidePAdapter);
	        // Keeps up to 30 pages on each side instantiated, so displayCall can reach pages by
	        // child index.
	        mPager.setOffscreenPageLimit(30);
	        // The first finishUpdate then selects curCall and fills the pages.
	        slidePAdapter.setNeedFinishUpdate();
	        
	        slidePAdapter.notifyDataSetChanged();
	        
			return true;
		}catch(Exception e){ e.printStackTrace(); return false; }
	}
	
	/**
	 * Proximity control runs on the UI thread whatever thread reports the calls.
	 */
	void onNoActiveSipCalls() {
		Log.d(TAG, "onNoActiveSipCalls");
		UIThreadDispatcher.dispatch(new Runnable() {
			@Override
			public void run() {
				stopProximitySensor();
			}
		});
	}
	
	void onActiveSipCallsRunning() {
		Log.d(TAG, "onActiveSipCallsRunning" + " videoViewActive: " + videoViewActive );
		UIThreadDispatcher.dispatch(new Runnable() {
			@Override
			public void run() {
				// Proximity is left off while video is shown.
				if (!videoViewActive) {
					startProximitySensor();
				}
			}
		});
	}
	
	/**
	 * Disabling is immediate; enabling waits 50 ms. A pending enable is removed first, so a
	 * disable right after an enable wins. Example: enable at 0 ms, disable at 20 ms, the button
	 * stays disabled.
	 */
	private void setEnabledVideoButton(final boolean val){
		try{
			if(mHandler==null) mHandler = new Handler();
			
			if(runnableEnableVideo!=null) mHandler.removeCallbacks(runnableEnableVideo);
			if(!val) {
				video.setEnabled(val);
				return;
			}
			mHandler.postDelayed(
				runnableEnableVideo = new Runnable() {
					@Override
					public void run() {
						try{ video.setEnabled(val);
						}catch(Exception e){ e.printStackTrace(); }
					}
				}, 50);
				
		}catch(Exception e){ e.printStackTrace(); }
	}

	private void refreshInCallActions() {
		if(mHandler==null) mHandler = new Handler();
		
		// Any call off the handler's thread is re-posted, so all button changes happen on that
		// thread.
		if (mHandler.getLooper().getThread() != Thread.currentThread()) {
			mHandler.post(new Runnable() {
					@Override
					public void run() {
						refreshInCallActions();
					}
				});
			return;
		}
		try{
			// Out-of-range curCall throws here and the outer catch skips the whole refresh.
			CTICall currentCTICall = LinphoneManager.getCallsLp()[curCall];
			
			Call.State state    =  LinphoneManager.getState(currentCTICall);
            Core lc = LinphoneManager.getLc();

            // A missing core also takes the full branch; with video unsupported or disabled only
            // the video button is turned off.
            if (lc == null || (lc.videoSupported() && lc.videoEnabled())) {
            	
				// Video toggle needs a SIP call in StreamsRunning, no conference and no connection
				// banner.
				if (currentCTICall != null 					&&
						state == Call.State.StreamsRunning  &&
						lc != null && lc.getConferenceSize() == 0 && !LinphoneManager.isXMPPCall(currentCTICall) &&
						!isConnectionStatusMessageVisible())
				{
					setEnabledVideoButton(true);
				} 
				else {
					setEnabledVideoButton(false);
				}
	
				// && binds tighter than ||: this branch runs when the call is in none of the
				// listed states, or when no call is active. Example: OutgoingRinging disables
				// pause, transfer and micro; OutgoingEarlyMedia also lands here but keeps transfer
				// enabled.
				if (currentCTICall != null		&&
				   state != Call.State.StreamsRunning  &&
				   state != Call.State.Paused			&&
				   state != Call.State.PausedByRemote 	&&
				   state != Call.State.Pausing  		&&
				   state != Call.State.Resuming			&&
				   state != Call.State.Updating         &&
				   state != Call.State.UpdatedByRemote   || LinphoneManager.getCallsNbLpActive()<=0 ) {
					
					pause.setEnabled(false);
					if ( state == Call.State.OutgoingEarlyMedia ){
						transfer.setEnabled(!isConnectionStatusMessageVisible());
					}else{
						transfer.setEnabled(false);
					}
					micro.setEnabled(false);
				}else {
					// Paused, running or updating calls get pause and micro unless the banner
					// shows; transfer is off during a conference.
					pause.setEnabled(!isConnectionStatusMessageVisible());
					
					if ( lc != null && ! lc.isInConference() ){
						transfer.setEnabled(!isConnectionStatusMessageVisible());
					}else{
						transfer.setEnabled(false);
					}
					micro.setEnabled(!isConnectionStatusMessageVisible());
				}

				// These three are only re-enabled here; the XMPP branch below turns them off.
				if (!speaker.isEnabled() && !isConnectionStatusMessageVisible()){
					speaker.setEnabled(true);
				}
				
				if (!hangUp.isEnabled() && !isConnectionStatusMessageVisible()){
					hangUp.setEnabled(true);
				}
				
				if (!audioRoute.isEnabled() && !isConnectionStatusMessageVisible()) {
					audioRoute.setEnabled(true);
				}
	
				// XMPP calls have no audio route control; with XMPP connected, micro is enabled
				// only while a non-service call streams, and the micro item switches to its
				// alternate glyph.
				if (LinphoneManager.isXMPPCall(currentCTICall)) {
					if (audioRoute.isEnabled()) {
						audioRoute.setEnabled(false);
					}
	
					if (ObserverService.instance != null && ObserverService.instance.isXmppConnected()) {
						if (speaker.isEnabled()) {
							speaker.setEnabled(false);
						}
						if (currentCTICall.getState() == Call.State.StreamsRunning || currentCTICall.getState() == Call.State.Paused) {
							if (currentCTICall.getState() == Call.State.StreamsRunning && !currentCTICall.getCallInfoPtr().isService()) {
								if (!micro.isEnabled() && !isConnectionStatusMessageVisible()) {
									micro.setEnabled(true);
								}
							}else if (micro.isEnabled()) {
								micro.setEnabled(false);
							}
						}
						// Text and attention mode are only changed when the glyph differs.
						if(!micro.getText().equals("\uf095")){
							micro.setText("\uf095");
							micro.setAttentionMod(true);
						}
						if (transfer.isEnabled()) {
							transfer.setEnabled(false);
						}
					} else {
						transfer.setEnabled(false);
						micro.setEnabled(false);
						speaker.setEnabled(false);
						video.setEnabled(false);
						hangUp.setEnabled(false);
					}
				}else{
					// SIP calls get back the default micro glyph.
					if(!micro.getText().equals("\uefe6")){
						micro.setText("\uefe6");
						micro.setAttentionMod(false);
					}
				}
				
				// Dialler is unusable while paused, released or during the connection banner.
				if (currentCTICall.getState() == Call.State.Paused || currentCTICall.getState() == Call.State.Released || isConnectionStatusMessageVisible()) {
					dialer.setEnabled(false);
					dialer.setAttentionMod(true);
					dialer.setDrawBorder(true);
				}else{
					dialer.setEnabled(true);
					dialer.setAttentionMod(false);
					dialer.setDrawBorder(true);
				}
            } else {
				setEnabledVideoButton(false);
            }
			

            // Blinking pause and accessibility state: an XMPP call counts as suspended when
            // Paused; a SIP call when it is not the core's current call and the core is not in a
            // conference.
            if (LinphoneManager.isXMPPCall(currentCTICall)) {
                if(state == Call.State.Paused) {
                    pause.startBlincAnimation();
                    notifyListenersCallSuspended();
                } else {
                    pause.stopBlincAnimation();
                    notifyListenersCallContinued();
                }
            } else {
                if (LinphoneManager.getInstance().getCurrentCTICall() == currentCTICall 
                            || (lc != null && lc.isInConference())) {
                    pause.stopBlincAnimation();
                    notifyListenersCallContinued();
                } else {
                    pause.startBlincAnimation();
                    notifyListenersCallSuspended();
                }
            }

			
			try{
				// Repeats the speaker or audio route choice, since a headset can connect or
				// disconnect during the call.
				if(BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    try{
                        audioRoute.setVisible(true);
                        speaker.setVisible(false);
                        updateAudioRouteButton();
                    }catch(NullPointerException e){
                        // Only used on smartphones, not on tablets
                        org.linphone.oldmediastream.Log.e("Bluetooth: Audio routes menu disabled on tablets for now (2)");
                    }
                } else {
                    try{
                        audioRoute.setVisible(false);
                        speaker.setVisible(true);
                    }catch(NullPointerException e){
                        // Only used on smartphones, not on tablets
                        org.linphone.oldmediastream.Log.e("Bluetooth: Audio routes menu disabled on tablets for now (3)");
                    }
                }
                if(isSpeakerEnabled) speaker.setCheked(true);
                else speaker.setCheked(false);
			}catch(NullPointerException e){
				// Only used on smartphones, not on tablets
				org.linphone.oldmediastream.Log.e("Bluetooth: Audio routes menu disabled on tablets for now (4)");
			}
		
			if(isMicMuted) micro.setCheked(true);
			else micro.setCheked(false);

			// Conference blinks while the core is in a conference.
			if (LinphoneManager.getCallsNbLpActive()>1 && !isConnectionStatusMessageVisible() )
				conference.setEnabled(true);
			else
				conference.setEnabled(false);
			if (conference.isEnabled() && lc != null && lc.isInConference()) {
				conference.startBlincAnimation();
			}else {
				conference.stopBlincAnimation();
			}

            // Conference header and record button follow the same refresh.
            updateCallPreview();

            if (currentCTICall != null) {
                updateRecordButtonState(currentCTICall);
            }
		}catch(Exception e){ e.printStackTrace(); }
	}

	private void enableAndRefreshInCallActions() {
		if(mHandler==null) mHandler = new Handler();
		
		// Posted; dialer is enabled first and the refresh may turn it off again.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try{
					dialer.setEnabled(true);
					if (LinphoneManager.getCallsNbLpActive()>1)
						conference.setEnabled(true);
					else
						conference.setEnabled(false);
					refreshInCallActions();
				}catch(Exception e){}
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// Any tap restarts the hide timer; numpad actions arrive through onDIClickEvent instead.
		resetControlsHidingCallBack();
		if (id == R.id.switchCamera) {
			if (videoCallFragment != null) {
				videoCallFragment.switchCamera();
			}
		} else if (id == R.id.video_picture) {
			displayVideoCallControlsIfHidden();
		}
	}
	
	public void onPauseCall() {
		try{
		CTICall[] calls = LinphoneManager.getCallsLp();
		// Out-of-range index throws and the catch skips the action; an empty slot falls back to
		// lastCurrentCall if still listed, else the first call.
		CTICall curCall = calls[InCallFragment.curCall];
		if (curCall == null) {
            if (InCallFragment.lastCurrentCall != null) {
                for (CTICall tcall : calls) {
                    if (InCallFragment.lastCurrentCall == tcall) {
                        curCall = tcall;
                        break;
                    }
                }
            }
            if (curCall == null) {
                curCall = calls[0];
            }
        }

        // Remembered as fallback for later pauses and getLastCurCall.
        InCallFragment.lastCurrentCall = curCall;
		pauseOrResumeCall(curCall);
		enableAndRefreshInCallActions();
        refreshCallList(getResources());
	}catch(Exception e){ e.printStackTrace(); }
	}

	public void displayCustomToast(final String message, final int duration) {
		// Posted so it can be called from any thread; the toast uses a custom layout centered on
		// screen.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast,
						null, false);
				TextView toastText = (TextView) layout.findViewById(R.id.toastMessage);
				toastText.setText(message);

				Toast toast = new Toast(getContext());
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(duration);
				toast.setView(layout);
				toast.show();
			}
		});
	}

	/**
	 * Legacy video mode only. Turning off updates the call without video and camera and shows the
	 * audio view; turning on refuses low bandwidth calls with a toast, adds video when local is
	 * the initiator, else enables the camera.
	 */
	private void switchVideo(final boolean displayVideo, final boolean isInitiator) {
		if (getActivity().isFinishing()) {
			return;
		}
		if(LinphoneActivity.isNewVodeoCallMode()) return;
		
		Call currentCall=null;
		if(LinphoneManager.getLc()!=null)  currentCall = LinphoneManager.getLc().getCurrentCall();

		if(currentCall == null) return;
		final Call call = currentCall;
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again because the activity can finish before the post runs.
				if (getActivity().isFinishing()) {
					return;
				}
				if (!displayVideo) {
					try{
						if(LinphoneManager.getLc()!=null) {
							CallParams cp = LinphoneManager.getLc().createCallParams(call);
							cp.enableVideo(false);
							call.enableCamera(false);
							LinphoneManager.getLc().updateCall(call, cp);
						}
					} catch(Exception e){	}
					showAudioView();

				} else {
					if (LinphoneManager.getRemoteParam(call).lowBandwidthEnabled()) {
						displayCustomToast(getString(R.string.error_low_bandwidth), Toast.LENGTH_LONG);
						return;
					}
					try{
						if(isInitiator){
							LinphoneManager.getInstance().addVideo(isInitiator);
						}else{
                            call.enableCamera(true);
                        }
					} catch(Exception e){ }
				
					showVideoView();
				}
			}
		});
	}
	
	private void showAudioView() {
		showAudioView(false);
	}
	
	/**
	 * Returns early unless video was active or the call resumes, so repeated calls only replace
	 * the fragment once.
	 */
	private void showAudioView(boolean isResume) {
        Log.i(TAG, "showAudioView isResume: "+isResume);
		if(!videoViewActive && !isResume) return;
		
		if(mHandler==null) mHandler = new Handler();
		
		if(!LinphoneActivity.isNewVodeoCallMode()) video.setCheked(false);
		
		// Audio view uses the proximity sensor; the video view turns it off.
		startProximitySensor();

		replaceFragmentVideoByAudio();

		if(!LinphoneActivity.isNewVodeoCallMode()){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setCallControlsVisibleAndRemoveCallbacks();
				updateStatusVideoCall();
			}
		});
		}else{
			// Controls stay hidden while a cached avatar frame is still held.
			if(!isNeedShowImageStream()) setCallControlsVisibleAndRemoveCallbacks();
			updateStatusVideoCall();
		}
	}

	private void showVideoView() {
		showVideoView(false);
	}
	
	
	/**
	 * No-op while video is already shown.
	 */
	private void showVideoView(boolean isResume) {
		if (videoViewActive) return;
		
		if(mHandler==null) mHandler = new Handler();
		
		// Without a headset, audio moves to the speaker unless resuming; the flag and button take
		// the last choice made during a video call, or on when none was made.
		if(!BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
			org.linphone.oldmediastream.Log.w("Bluetooth not available, using speaker");
			if (!isResume) {
				LinphoneManager.getInstance().routeAudioToSpeaker();
				isSpeakerEnabled = isSpeakerEnabledLastStateDuringVideoCall != null
						? isSpeakerEnabledLastStateDuringVideoCall
						: true;
				speaker.setCheked( isSpeakerEnabled );
			}
		}
		
		if(!LinphoneActivity.isNewVodeoCallMode()) {
			video.setCheked(true);
			if(cameraNumber>1) showSwichCamButton(-1);
		}	
		stopProximitySensor();

		replaceFragmentAudioByVideo();

		if(!LinphoneActivity.isNewVodeoCallMode()){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callsListScroll.setVisibility(View.INVISIBLE);
				displayVideoCallControlsIfHidden();
				updateStatusVideoCall();
			}
			
		});
		}else{
			displayVideoCallControlsIfHidden();
			updateStatusVideoCall();
		}
	}
	
	/**
	 * videoViewActive is cleared before the stream starts, since isNeedStopImageStream refuses to
	 * stream while video is active.
	 */
	private void replaceFragmentVideoByAudio() {
		videoViewActive = false;
		startVideoStreamView();
    	audioCallFragment = new AudioCallFragment();
       	FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, audioCallFragment);
        try{
	        // Allowing state loss lets the swap happen even after onSaveInstanceState.
	        transaction.commitAllowingStateLoss();
	        
	        // Portrait is forced only when no avatar stream takes the screen.
	        if ( isNeedStopImageStream() ) {
	        	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
        } catch(Exception e){}
    }
	
	private void replaceFragmentAudioByVideo() {
		// Set first so the avatar poll stops on its next tick.
		videoViewActive = true;
		
		if(video_picture.getVisibility()!=View.GONE) video_picture.setVisibility(View.GONE);

		// The video fragment is created once and reused.
		if(videoCallFragment == null){
			videoCallFragment = new VideoCallFragment();
		}
    	FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, videoCallFragment);
        try{
        	transaction.commitAllowingStateLoss();
        } catch(Exception e){}
    }
	
	private void toggleMicro() {
		Core lc = LinphoneManager.getLc();
		// Checked button means muted; the core's mic is set to the opposite.
		isMicMuted = !isMicMuted;
		if(lc!=null) lc.enableMic(!isMicMuted);
		
		if(isMicMuted)  micro.setCheked(true);
		else			micro.setCheked(false);
	}
	
	private void toggleSpeaker() {
		isSpeakerEnabled = !isSpeakerEnabled;

		// Remembered so the next showVideoView restores this choice.
		if (videoViewActive) {
			isSpeakerEnabledLastStateDuringVideoCall = isSpeakerEnabled;
		}

		if (isSpeakerEnabled) {
			LinphoneManager.getInstance().routeAudioToSpeaker();
			speaker.setCheked( true );
			LinphoneManager.getInstance().enableSpeaker( isSpeakerEnabled );
		} else {
			org.linphone.oldmediastream.Log.d("Toggle speaker off, routing back to earpiece");
			LinphoneManager.getInstance().routeAudioToReceiver();
			speaker.setCheked( false );
		}
	}
	
	/**
	 * SIP calls: if the current call still has video, an update without video is sent and a
	 * one-shot listener retries once it is back in StreamsRunning. Otherwise a running call is
	 * paused, and a paused one is resumed after other running calls are paused. XMPP calls just
	 * flip between Paused and StreamsRunning.
	 */
	public void pauseOrResumeCall(final CTICall call) {
		if(call == null)return;
		
		if(LinphoneManager.isLPCall(call)){
			final CTICall curCall = LinphoneManager.getInstance().getCurrentCTICall();
			if (curCall!=null && disableVideo(curCall)) {
				LinphoneManager.addListener(new LinphoneSimpleListener.LinphoneOnCallStateChangedListener () {
					@Override  public void onCallStateChanged(final CTICall call_, Call.State state, String message) {
						try{
						if(call_.equals(curCall) && state == Call.State.StreamsRunning ) {
							LinphoneManager.removeListener(this);
							pauseOrResumeCall(call);
						}
						}catch(Exception e){  e.printStackTrace(); }
					}
				});
			}else{
				// Clears any earlier deferral; the posted work may set it again.
				isPauseOrResumeCall = null;
				mHandler.post(new Runnable(){ @Override public void run() {	
					Core lc = LinphoneManager.getLc();
                    if (call != null && LinphoneUtils.isCallRunning(call)) {
                        // In a conference the call leaves it before pausing; when fewer than one
                        // call remains the conference is closed and every call paused.
                        if(lc != null && lc.isInConference()) {
                            lc.removeFromConference(call.getCallPtr());
                            call.pause();
                            if (lc.getConferenceSize() < 1 ) {
                                lc.leaveConference();
                                lc.pauseAllCalls();
                            }
                        }
                        else {
                            call.pause();
                            // A paused call cannot keep the video view.
                            if (videoViewActive){ 
                                showAudioView();
                            }
                        }
					} else {
                        // Exactly one paused call: that call is resumed when no target was given
                        // or it is the target.
                        List<CTICall> pausedCalls = LinphoneUtils.getCallsInState(Arrays.asList(Call.State.Paused));

                        if ( pausedCalls.size() == 1 ) {
                            if ( call == null || pausedCalls.get(0).equals(call) ) {
                                for (CTICall fcall : LinphoneManager.getCallsLp()) {
                                    if (fcall != null && ! fcall.equals(pausedCalls.get(0)) && LinphoneUtils.isCallRunning(fcall) && lc != null && !lc.isInConference()) {
                                        {
                                            // Pausing a call that has video must wait for its
                                            // update; the target is stored and pauseIfFlag retries
                                            // on StreamsRunning.
                                            if (disableVideo(fcall)) {
                                                isPauseOrResumeCall = call;
                                                return;
                                            } else {
                                                fcall.pause();
                                            }
                                        }
                                    }
                                }

                                // View choice follows the target call's local video setting.
                                Boolean isVideoEnabled = false;
                                if (pausedCalls.get(0) != null) {
                                    isVideoEnabled = LinphoneManager.getVideoEnabledLocal(call);
                                }

                                pausedCalls.get(0).resume();
                                if(isVideoEnabled) {
                                    InCallFragment.this.showVideoView();
                                } else {
                                    InCallFragment.this.showAudioView();
                                }
                            }
                        } else if (call != null) {
                            // Zero or several paused calls: the target itself is resumed after the
                            // other running non-conference calls are paused.
                            CTICall[] lpCalls = LinphoneManager.getCallsLp();
                            for(int i = 0; i < lpCalls.length;i++) {
                                if (lpCalls[i] != null && 
                                        ! lpCalls[i].equals(call) && 
                                        LinphoneUtils.isCallRunning(lpCalls[i]) && lc != null && !lc.isInConference()) {
                                    if (disableVideo(lpCalls[i])) {
                                        isPauseOrResumeCall = call;
                                        return;
                                    } else {
                                        lpCalls[i].pause();
                                    }
                                }
                            }

                            call.resume();

                            boolean isVideoEnabled = false;
                            try { 
                                // Video view needs both local video in the parameters and the
                                // camera on.
                                isVideoEnabled = LinphoneManager.getLocalParam(call).videoEnabled() && call.cameraEnabled();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (isVideoEnabled) {
                                InCallFragment.this.showVideoView();
                            } else {
                                InCallFragment.this.showAudioView();
                            }
                        }
                    }
				}});
			}
			
			
		}else if(LinphoneManager.isXMPPCall(call)){

			// Other XMPP states are left alone.
			Call.State state = LinphoneManager.getState(call);
			if(state == Call.State.Paused ) {
				call.resume();
			}else if(state == Call.State.StreamsRunning) {
				call.pause();
			}
		}
	}
	
	/**
	 * The selected page's call is preferred over the core's current call.
	 */
	private void hangUp() {
		Core lc = LinphoneManager.getLc();
		CTICall currentCall = LinphoneManager.getInstance().getCurrentCTICall();

		try{
		    currentCall = LinphoneManager.getCallsLp()[curCall];
        }catch(Exception e){ e.printStackTrace(); }

		// In a conference the whole conference ends instead of one call.
		if (lc != null && lc.isInConference()) {
			lc.terminateConference();
		} else if (currentCall != null) {
			// With two or more calls the next one is shown with the audio view.
			if (videoViewActive && LinphoneManager.getCallsNbLp() >= 2){
				showAudioView();
			}
			currentCall.terminate();

		} else if (currentCall != null) {
			currentCall.terminate();
		} else if (LinphoneManager.getCallsNbLp() > 1){

			// With no resolvable call and several calls, type 3 of CallTypeDialog asks for
			// confirmation; its onCallClick reply decides.
			confirmationDialog = new CallTypeDialog(getContext(), 3);
			confirmationDialog.setOnDialogClickListener(InCallFragment.this);
			confirmationDialog.show();

		} else if (lc != null) {
			// With no call resolved and at most one call, the core ends all calls.
			lc.terminateAllCalls();
		}
		// Blocks the dialer call button for a second after hangup.
		if (DialerFragment.instance() != null) DialerFragment.instance().disableCallButtonDelay(1000);
	}
	
	/**
	 * Drops video first and retries on StreamsRunning, then leaves the conference, removes every
	 * call from it and pauses all.
	 */
	private void endConference() {

        try{
    		CTICall curCall = LinphoneManager.getInstance().getCurrentCTICall();
            if (curCall!=null && disableVideo(curCall)) {
                LinphoneManager.addListener(new LinphoneSimpleListener.LinphoneOnCallStateChangedListener () {
                    @Override  public void onCallStateChanged(final CTICall call, Call.State state, String message) {
                        try{
                            if(call.equals(curCall) && state == Call.State.StreamsRunning ) {
                                LinphoneManager.removeListener(this);
                                endConference();
                            }
                        }catch(Exception e){  e.printStackTrace(); }
                    }
                });

                return;
            }

            if(LinphoneManager.getLc()==null) return;
            CTICall calls[] = LinphoneManager.getCallsLp();
            LinphoneManager.getLc().leaveConference();
            for (int i=0; i< calls.length; i++) {
                if(calls[i] != null && calls[i].getCallPtr() != null) {
                    LinphoneManager.getLc().removeFromConference(calls[i].getCallPtr());
                }
            }
            LinphoneManager.getLc().pauseAllCalls();
        } catch(Exception e){
            e.printStackTrace();
        }
	}
	
	private void enterConference() {

        // WebRTC has no conference support; a toast is shown instead.
        if (WebRtc.available()) {
            Toast.makeText(
                requireContext(),
                R.string.webrtc_conference_not_implemented_yet,
                Toast.LENGTH_LONG)
                .show();
            return;
        }

        try {
        	CTICall curCall = LinphoneManager.getInstance().getCurrentCTICall();
            // Same video-drop-then-retry pattern as endConference.
            if (curCall!=null && disableVideo(curCall)) {
                LinphoneManager.addListener(new LinphoneSimpleListener.LinphoneOnCallStateChangedListener () {
                    @Override  public void onCallStateChanged(final CTICall call, Call.State state, String message) {
                        try{
                            if(call.equals(curCall) && state == Call.State.StreamsRunning ) {
                                LinphoneManager.removeListener(this);
                                enterConference();
                            }
                        }catch(Exception e){  e.printStackTrace(); }
                    }
                });

                return;
            }
			
			Core lc=LinphoneManager.getLc();
			if(lc==null)return;
			
			// Base for the conference chronometer in updateCallPreview.
			conferenceStartTime = SystemClock.elapsedRealtime();

			Call currentCall = lc.getCurrentCall();
			// With no current call the local side must also join the conference.
			boolean resume_current_call = currentCall==null;

			lc.addAllToConference();
			CTICall[] calls = LinphoneManager.getCallsLp();
			// Calls left paused after adding are resumed so they can hear the conference.
			for(int i = 0; i < calls.length; i++) {
				if(calls[i] != null && ! LinphoneUtils.isCallRunning(calls[i]) && calls[i].getCallPtr() != null) {
					calls[i].resume();
				}
			}
			if (resume_current_call) {
				lc.enterConference();
			}

    	}catch(Exception e){ e.printStackTrace(); }
	}

	/**
	 * Direct resume or pause conference.
	 */
	public void pauseOrResumeConference() {
		// A current call with video is updated first; pauseIfFlag calls back on StreamsRunning.
		// Otherwise the local side leaves a running conference or re-enters one.
		if (disableVideo()) {
			isPauseOrResumeConference = true;
			return;
		}

		isPauseOrResumeConference = false;
		
		mHandler.post(new Runnable() { @Override public void run() {
				Core lc = LinphoneManager.getLc();
				if(lc==null)return;
				
				if(lc.isInConference()) {
					lc.leaveConference();
				} else {
					lc.enterConference();
						
					CTICall[] calls =  LinphoneManager.getCallsLp();
					for(int i = 0; i < calls.length; i++) {
						// Running calls are paused only if entering did not succeed.
						if(calls[i] != null && LinphoneUtils.isCallRunning(calls[i]) && ! lc.isInConference()) {
							calls[i].pause();
						}
					}
				}
				
				refreshCallList(getResources());
		}});
	}
	
	/**
	 * Shows the pad when hidden, and the switch camera button when there are several cameras;
	 * always restarts the hide timer.
	 */
	public void displayVideoCallControlsIfHidden() {
		if (drawNumpad==null) return;
		
		if( drawNumpad.getVisibility() != View.VISIBLE){
			drawNumpad.setVisibility(View.VISIBLE);
			if(!LinphoneActivity.isNewVodeoCallMode()) callsListScroll.setVisibility( (showCallListInVideo)?View.VISIBLE:View.INVISIBLE );
			if(cameraNumber>1) showSwichCamButton(-1);
		}
		resetControlsHidingCallBack();
	}
	
	/**
	 * Cancels the pending hide, shows the pad unless video or the still picture covers the screen,
	 * and schedules a hide only while video or the picture is shown. Example: video on, tap at 0
	 * ms, pad hides at 3000 ms unless tapped again.
	 */
	public void resetControlsHidingCallBack() {
		if (mControlsHandler!=null && mControls!=null) mControlsHandler.removeCallbacks(mControls);
		
		if(drawNumpad!=null && !isShowWideoView() && !isShowedImageStream()) drawNumpad.setVisibility( View.VISIBLE );
		
		if((!videoViewActive && !isShowedImageStream()) || mControlsHandler==null) return;
		
		if(mControls == null){
			mControls = new Runnable() { @Override public void run() { try{
				// The hide also closes the dialler and, in legacy mode, hides the calls list.
				hideNumpad();
				
				if( isShowWideoView() || isShowedImageStream() ) {
					if(drawNumpad!=null) drawNumpad.setVisibility( View.GONE );
					if(switchCamera!=null) switchCamera.setVisibility(View.INVISIBLE);
				}
				
				if(!LinphoneActivity.isNewVodeoCallMode()){
					if (callsListScroll!=null) callsListScroll.setVisibility(View.INVISIBLE);
					if(switchCamera!=null) switchCamera.setVisibility(View.INVISIBLE);
				}
				hideDialler();
				}catch(Exception e){ org.linphone.oldmediastream.Log.e(e); }
			}};
		}
		mControlsHandler.postDelayed(mControls, SECONDS_BEFORE_HIDING_CONTROLS);
	}
	
	public void setCallControlsVisibleAndRemoveCallbacks() {
		// No-op while the still picture is shown.
		if(isShowedImageStream()) return;
		
		if(mControlsHandler!=null && mControls!=null)
			mControlsHandler.removeCallbacks(mControls);
		// Dropped so the next reset builds a new hide task.
		mControls = null;
		
		if (drawNumpad!=null) drawNumpad.setVisibility(View.VISIBLE);
		if (callsListScroll!=null) callsListScroll.setVisibility(View.VISIBLE);
		if (switchCamera!=null) switchCamera.setVisibility(View.INVISIBLE);
	}
	
	private void hideNumpad() {
		if(drawNumpad!=null && drawNumpad.isDiallerVisuble()) hideDialler();
	}

	/**
	 * In new video mode with video shown, the video container is raised before the pad so the pad
	 * stays on top; otherwise only the pad is raised.
	 */
	private void showDialler() {
		if(LinphoneActivity.isNewVodeoCallMode() && videoViewActive && VideoCallFragment.getInstance()!=null && VideoCallFragment.getInstance().isVideoWiewShow() ){
			fragmentContainer.bringToFront();
			padContainer.bringToFront();
			drawNumpad.showDialler();
		} else {
			padContainer.bringToFront();
			drawNumpad.showDialler();
		}
	}
	
	private boolean isShowWideoView() {
		return VideoCallFragment.getInstance()!=null && VideoCallFragment.getInstance().isVideoWiewShow() ;
	}
	
	public void hideDialler() {
		if(LinphoneActivity.isNewVodeoCallMode() && videoViewActive && VideoCallFragment.getInstance()!=null && VideoCallFragment.getInstance().isVideoWiewShow() ){
			fragmentContainer.bringToFront();
			padContainer.bringToFront();
			drawNumpad.hideDialler();
		} else {
			// With the still picture visible only the pad is raised; otherwise the calls list is
			// raised and the pad on top of it.
			if(video_picture.getVisibility() == View.VISIBLE) {
				padContainer.bringToFront();
				drawNumpad.hideDialler();
			}else {
				drawNumpad.hideDialler();
				callsListScroll.bringToFront();
				padContainer.bringToFront();
			}
		}
	}
	
	/**
	 * Saves the dialler state under the current call id so checkCallUiState can restore it.
	 */
	private void onDialerClick() {
		boolean isShow = hideOrDisplayNumpad();
		saveCallUiState(getCurrentCallUiStateOrNewUiState()
				.setDialerShown(isShow)
		);
	}

	/**
	 * Returns the new shown state: false when it hid the dialler, true when it showed it.
	 */
	private boolean hideOrDisplayNumpad() {
		if(drawNumpad==null) return false;
		
		if(drawNumpad.isDiallerVisuble()){
			hideNumpad();
			return false;
		}else{
			showDialler();
			return true;
		}
	}
	
	
	/**
	 * Clears the instance first, closes the incoming call activity, stops the proximity sensor and
	 * asks the main activity to close the in-call screen.
	 */
	public void finish() {
		Log.d(TAG, "finish()");

		instance = null;
		try{
			if(IncomingCallActivity.getInstanceAlt() != null) {
				IncomingCallActivity.getInstanceAlt().finish();
			}
		}catch(Exception e){ e.printStackTrace(); }
			try{
				
				stopProximitySensor();
				LinphoneActivity.instance().setIncallHide(true);
			} catch(Exception e){ e.printStackTrace(); }
			
			if(LinphoneActivity.isInstanciated()) {
				LinphoneActivity.instance().finishInCallScreen();
			}
	}
	
	public void goBackToDialer() {
		Log.d(TAG, "goBackToDialer()");
		if(mHandler==null) mHandler = new Handler();
		// Posted; the main activity gets the time of leaving the call screen.
		mHandler.post(new Runnable(){ @Override public void run(){
			LinphoneActivity.lastIncalActivityBack = System.currentTimeMillis();
			finish();
		}});
	}
	
	private void goBackToDialerAndDisplayTransferButton() {
		// Device opens a forced continuity dialog; contact and number pause the call and then open
		// the dialer for transfer.
		TrasnferActionSheetDialogKt.buildTransferActionSheetDialog(this)
				.defaultButton(
						getString(R.string.device),
						() -> showCallContinuityDialog(true, false))
				.defaultButton(
						getString(R.string.contact),
						() -> goToPauseAndTransfer(true))
				.defaultButton(
						getString(R.string.number),
						() -> goToPauseAndTransfer(false))
				.build()
				.show();
	}

	private void onSoundSourceDialog() {
		// Sound source codes as used here: 1 speaker, 0 Bluetooth, 2 phone; one of two glyphs
		// marks the current source.
		int curSoundSource = LinphoneManager.getInstance().getSoundSource();
		new ActionSheetDialogBuilder(this)
				.title("Audio Device")
				.cancelButton()
				.defaultButton(
						"Speaker",
						curSoundSource == 1 ? "\uf192" : "\uf10c",
						() -> {
					// Each choice first forgets the connected Bluetooth device in preferences;
					// Bluetooth adds it back after routing.
					removeActiveBTDevice();
					LinphoneManager.getInstance().routeAudioToSpeaker();
					isSpeakerEnabled = true;
					updateAudioRouteButton();
				})
				.defaultButton(
						"Bluetooth",
						curSoundSource == 0 ? "\uf192" : "\uf10c",
						() -> {
					String macAddress = removeActiveBTDevice();
					if(LinphoneManager.isInstanciated()) {
						LinphoneManager.getInstance().routeAudioToBluetoothAsync();
					}
					if (!TextUtils.isEmpty(macAddress)) {
						LinphonePreferences.instance().addActiveBTDevice(macAddress);
					}
					isSpeakerEnabled = false;
					updateAudioRouteButton();
				})
				.defaultButton(
						"Phone",
						curSoundSource == 2 ? "\uf192" : "\uf10c",
						() -> {
					removeActiveBTDevice();
					LinphoneManager.getInstance().routeAudioToReceiver();
					isSpeakerEnabled = false;
					updateAudioRouteButton();
				})
				.build()
				.show();
	}

	/**
	 * Returns the connected device address, possibly empty, after removing it from the active
	 * list.
	 */
	private String removeActiveBTDevice() {
		String macAddress = BluetoothManager.getInstance().getConnectedBTDeviceMacAddress();
		if (!TextUtils.isEmpty(macAddress)) {
			LinphonePreferences.instance().removeActiveBTDevice(macAddress);
		}
		return macAddress;
	}

	/**
	 * Switches the main activity to the dialer, passes the transfer extras through
	 * setActivityResult with codes 19 and 1 when the activity exists or starts it otherwise, then
	 * closes the call screen.
	 */
	private void goToTransfer(boolean isGoToContact) {
		Log.d(TAG, "goToTransfer() isContact: " + isGoToContact);
		if(LinphoneActivity.isInstanciated())
			LinphoneActivity.instance().goToDialer();

		Intent intent = new Intent(getContext(), LinphoneActivity.class);
		intent.putExtra("Transfer", true);
		intent.putExtra("Contact",isGoToContact);

        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().setActivityResult(
                    19,
                    1,
                    intent);
        } else {
            startActivity(intent);
        }
		finish();
	}

	/**
	 * Pauses the selected call, then polls the core call every 50 ms up to 200 times, about 10
	 * seconds, and transfers on the handler whether or not Paused was reached.
	 */
	private void goToPauseAndTransfer(final boolean isGoToContact) {	
		try {
			Call curCall = null;
			if(LinphoneManager.getLc()!=null) curCall = LinphoneManager.getLc().getCurrentCall();
			Log.d(TAG, "goToPauseAndTransfer() isContact: "+isGoToContact+", curCall: "+curCall);
			
			if (curCall!=null) {
				onPauseCall();
				final Call paramCurCall = curCall;
				new Thread(new Runnable() {
					public void run() {
						try {
							for (int i=0; i<200; i++ ) {
								if( LinphoneManager.getState(paramCurCall) == Call.State.Paused ) {
									break;
								}
								Thread.sleep(50);
							}
							
							mHandler.post(new Runnable() {
								public void run() {
									try{
										goToTransfer(isGoToContact);
									}catch(Exception e){ e.printStackTrace(); }
								}
							});
							
						}catch(Exception e){ e.printStackTrace(); }
					}
				}).start();
			} else {
				goToTransfer(isGoToContact);
			}
		} catch(Exception e){ e.printStackTrace(); }
	}

	@Override
	public void onClickEvent(int type, int event) {
	}
	
	/* calltype - type, callTo - number*/
	@Override
	public void onCallClick(int calltype, String callTo) {
		// Type 5 ends every call.
		if( calltype == 5 ) {
			try{
				Core lc=LinphoneManager.getLc();
				if(lc!=null) lc.terminateAllCalls();
			}catch(Exception e){ e.printStackTrace(); }
		}
	}

	private void acceptCallUpdate(boolean accept) {
		// Stops the auto-deny countdown and closes the dialog before answering.
		if(timer!=null) timer.cancel();
		try{if(callUpdateDialog!=null) callUpdateDialog.dismiss();}catch(Exception e){e.printStackTrace();}

		
		Call currentCall=null;
		if(LinphoneManager.getLc()!=null)  currentCall = LinphoneManager.getLc().getCurrentCall();

		if(currentCall == null) return;
		
		// Accept turns the camera on and sends an update with video; deny sends one without video.
		// The view then follows through switchVideo.
		if (accept) {
			try{
				currentCall.enableCamera(true);
				CallParams cp = LinphoneManager.getLc().createCallParams(currentCall);
				cp.enableVideo(true);
				LinphoneManager.getLc().updateCall(currentCall, cp);
			}catch(Exception e){ e.printStackTrace(); }
			
			switchVideo(true, false);
		} else {
			try{
				CallParams cp = LinphoneManager.getLc().createCallParams(currentCall);
				cp.enableVideo(false);
				LinphoneManager.getLc().updateCall(currentCall, cp);
			}catch(Exception e){ e.printStackTrace(); }
			
			switchVideo(false, true);
		}
	}
	
	public void startIncomingCallActivity() {
        // With the connection service on, the system shows incoming calls instead.
        if (!LinphonePreferences.isConnectionServiceOn()) {
            LinphoneService.instance().onIncomingReceived();
        }
	}
	
	/**
	 * Translucent dialog for a remote video request; a tap on the background counts as deny.
	 */
	class AcceptCallUpdateDialog extends Dialog {
		
        public AcceptCallUpdateDialog(Context context) {
            super(context, android.R.style.Theme_Translucent);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        	 setContentView(R.layout.accept_call_update_dialog);

             TextView title = (TextView) findViewById(R.id.title);
             title.setText(R.string.call_update_title);

             findViewById(R.id.backGroundFon).setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                	 org.linphone.oldmediastream.Log.d("Call Update Denied");
                     acceptCallUpdate(false);
                 }
             });
             
             findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					org.linphone.oldmediastream.Log.d("Call Update Accepted");
					acceptCallUpdate(true);
				}
			});

             findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					org.linphone.oldmediastream.Log.d("Call Update Denied");
					acceptCallUpdate(false);
				}
			});
        }
    }
	
	/**
	 * Countdown that denies the video request after SECONDS_BEFORE_DENYING_CALL_UPDATE.
	 */
	private CountDownTimer timer;
	private AcceptCallUpdateDialog callUpdateDialog;

	private InCallViewModel inCallViewModel;

	/**
	 * Activity-scoped picture loader, created in onActivityCreated; displayCall observes it and
	 * displayOrHideContactPicture asks it to load.
	 */
	private InCallPictureModel inCallPictureModel;
	private CallTypeDialog confirmationDialog;
	private CallTypeDialog soundSourceDialog;
	private CallTypeDialog transferDialog;
	/**
	 * Pending delayed enable of the video button, removed before each new state.
	 */
	private Runnable runnableEnableVideo;
	
	
	private void onProximitySettingsChanged(boolean isProximityEnabled) {
		Log.i(TAG, "onProximitySettingsChanged isProximityEnabled: "+isProximityEnabled);
		if (isProximityEnabled) {
			startProximitySensor();
		}else {
			stopProximitySensor();
		}
	}
	
	/**
	 * No calls, SIP disabled mode, or no real SIP call active.
	 */
	private boolean canNotStartProximitySensor() {
        return LinphoneManager.getCallsNbLp() == 0
                || LinphonePreferences.instance().isSipDisableMode()
                || !LinphoneManager.isAnyRealLinphoneCallActive();
	}
	
	private void startProximitySensor() {
		Log.i(TAG, "startProximitySensor canNotStartProximitySensor: "+canNotStartProximitySensor()+", CallsNbLp: "+LinphoneManager.getCallsNbLp()+", CallsNbLpC: "+LinphoneManager.getCallsNbLpC());
        if (canNotStartProximitySensor()) {
            return;
        }
        try {
            // Errors from the sensor manager are logged and the call goes on.
            ProximityScreenOffManager.enableProximitySensor(getActivity());
        }catch(Exception e) {
            e.printStackTrace();
        }
	}
	
	private void stopProximitySensor() {
		stopProximitySensor(false);
	}
	
	/**
	 * onPause passes true, and the flag goes unchanged to ProximityScreenOffManager.
	 */
	private void stopProximitySensor(boolean onlyForVersionLessThenLollipop) {
        Log.i(TAG, "stopProximitySensor onlyForVersionLessThenLollipop: "+onlyForVersionLessThenLollipop);
		try {
            ProximityScreenOffManager.disableProximitySensor(getActivity(), onlyForVersionLessThenLollipop);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume this: "+this);

		try {
			instance = this;

			for (CTICall cticall : LinphoneManager.getCallsList()) {
				LinphoneManager.getInstance().addCallShown(cticall.toString());
			}
			
			LinphoneManager.addListener(this);
		} catch(Exception e){	e.printStackTrace(); 	}
		
		if(LinphoneManager.getCallsNbLp()==0) goBackToDialer();
		
		try{
			// Restarts the avatar poll and redraws everything with isResume true.
			startVideoStreamView();
			updateFragmentCalls();
		} catch(Exception e){}
		
		// Dialer layout reset is delayed 500 ms.
		mHandler.postDelayed( new Runnable(){ @Override
		public void run() { 
			if(DialerFragment.instance()!=null) DialerFragment.instance().resetLayout(false); 
		}}, 500);

		if (LinphoneManager.isInstanciated()) {
			// Speaker state is applied again after resume.
			LinphoneManager.getInstance().enableSpeaker(isSpeakerEnabled);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause this: "+this);
		
		stopVideoStreamView();
		if (mControlsHandler!=null && mControls!=null) mControlsHandler.removeCallbacks(mControls);
		mControls = null;
		
		stopProximitySensor(true);
		LinphoneManager.removeListener(this);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy this: "+this);
		clearFragment();
		try{
			super.onDestroy();
			System.gc();
		} catch(Exception e){ e.printStackTrace(); }
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i(TAG, "onDestroyView this: "+this);
		clearFragment();
	}
	
	/**
	 * After this mHandler and mControlsHandler are null, so timers and callbacks that check them
	 * stop.
	 */
	private void clearFragment() {
		Log.i(TAG, "clearFragment this: "+this);
        try {
            stopProximitySensor();
            if (mControlsHandler!=null && mControls!=null) mControlsHandler.removeCallbacks(mControls);
            mControls = null;
            mControlsHandler = null;
            mHandler = null;
            try {
                InCallFragment.this.getContext().unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            unbindDrawables( mainView.findViewById(R.id.topLayout) );
            System.gc();
		} catch(Exception e){ e.printStackTrace(); }
	}

	/**
	 * Walks the view tree depth first, detaching background callbacks and image click listeners,
	 * then removing children. AdapterView is skipped because it does not support removeAllViews.
	 */
	private void unbindDrawables(View view) {
		if (view == null) return;
		
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ImageView) {
	    	view.setOnClickListener(null);
	    }
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}

	/**
	 * Lets VideoCallFragment register itself so the switch camera button reaches it.
	 */
	public void bindVideoFragment(VideoCallFragment vcf) {
		videoCallFragment = vcf;
	}
	
	/**
	 * Fill the pager view at the given position with the call info
	 * @param resources 
	 * @param call call that is displayed in this view 
	 * @param pos position of the view in the pager
	 * @param hasActiveCall if an earlier call in the list is active
	 */
	private void displayCall(Resources resources, CTICall call, int pos, Boolean hasActiveCall) {
		// Quietly returns while the pager has no child at pos yet; a later refresh fills it.
		try {
			if (slidePAdapter == null) {
				return;
			} else
			if (mContainer.getViewPager().getChildCount() <= pos) {
				return;
			}
			
			View callView = mContainer.getViewPager().getChildAt(pos);
			if (callView == null){
				return;
			}

			ImageView pic = (ImageView) callView.findViewById(R.id.contactPicture);
			// The picture observer is added once per ImageView, marked by a tag; it shows a bitmap
			// only when its extension matches the page's tag_extension, so each page shows its own
			// picture.
			if (pic.getTag(R.id.contactPicture) == null) {
			pic.setTag(R.id.contactPicture, Boolean.TRUE);
			inCallPictureModel.getPicture().observe(this, new Observer<Pair<String, Bitmap>>() {
				@Override
				public void onChanged(Pair<String, Bitmap> result) {
					String extension = result.getFirst();
					final Bitmap bitmap = result.getSecond();
					if (bitmap != null && extension != null
							&& extension.equals(pic.getTag(R.id.tag_extension))) {
						pic.setImageBitmap(bitmap);
					}
				}
			});
			}

			if (LinphoneManager.isXMPPCall(call)){
				((TextView)callView.findViewById(R.id.call_quality_value)).setText(" ");
			}
			if(callView.findViewById(R.id.global_view).getVisibility()!=View.VISIBLE) 
				callView.findViewById(R.id.global_view).setVisibility(View.VISIBLE);
            
			// tag the view with its call
			callView.setTag(call);
			
			LinphoneManager.CallParamContainer.Address lAddress=null; String sipUri=null;
            String sCustomImgUrl = null;
            String cameraUrl = null;
			
			// Optional headers: Caller-Image for a picture URL, Camera for a stream URL with the
			// avatar URL as fallback, P-Asserted-Identity for the caller name.
			try{	sCustomImgUrl = LinphoneManager.getRemoteParam(call).getCustomHeader("Caller-Image");	} catch(Exception e){	}
            try{    cameraUrl = LinphoneManager.getRemoteParam(call).getCustomHeader("Camera");    } catch(Exception e){    }
            if(cameraUrl == null) {
                try{    cameraUrl = LinphoneManager.getInstance().getVideoAvatarUrl( call );    } catch(Exception e){    }
            }
			
			String pai = null;
			try{	
				pai = LinphoneManager.getRemoteParam(call).getCustomHeader("P-Asserted-Identity");	
			} catch(Exception e){	}
			
			lAddress = LinphoneManager.getRemoteAddress(call);
			
			try{	sipUri = lAddress.asStringUriOnly();
					String ext = LinphoneManager.getInstance().mDetails.getExtension();
					// Pickup calls carry the local extension in the URI,
					// "sip:pickup*...*<ext>@...", so the number and quoted name come from the last
					// push data instead.
					if(sipUri!=null && sipUri.startsWith("sip:pickup*") && sipUri.contains("*"+ext+"@")){
						sipUri = GCMUtils.getLastNumber();
						pai = "\""+GCMUtils.getLastName()+"\"";
					}
				} catch(Exception e){ e.printStackTrace();	}
			if (sipUri==null && LinphoneManager.isXMPPCall(call)) {
				sipUri = call.getRemoteExtension();
			}

			// Example header "\"Name\" <sip:100@host>": the substring from after < to before the
			// last character gives "sip:100@host".
			if(pai!=null) {
				int a = pai.indexOf("<sip:");
				if (a >= 0) sipUri = pai.substring(a + 1, pai.length() - 1);
			}
			
			// The quoted part, "Name" in the example, is cached by username, stored as the call's
			// user data alongside the URI and used as display name.
			if(pai!=null && pai.startsWith("\"")){
					int e = pai.indexOf("\"", 1);
					
					putPai(LinphoneManager.getRemoteAddress(call).asStringUriOnly(), pai.substring(1, e));
					call.setUserData(sipUri);
					lAddress.setDisplayName(pai.substring(1, e));
			}

			Boolean isPaused = false;
			Call.State state =  LinphoneManager.getState(call);
			
			// Paused, PausedByRemote and Pausing all show the paused status.
			if(state == Call.State.Paused || state == Call.State.PausedByRemote || state == Call.State.Pausing) {
				isPaused = true;
			}

			Uri picture = LinphoneUtils
				.findUriPictureOfContactAndSetDisplayName(
						lAddress != null ? lAddress.asStringUriOnly() : sipUri, callView.getContext().getContentResolver());
			
			// A Caller-Image header replaces the contact lookup result; when it is absent the
			// parse throws and the lookup result stays.
			try{ picture = Uri.parse(sCustomImgUrl); } catch(Exception e){	}
			
			displayOrHideContactPicture(callView, picture, false, lAddress!=null?lAddress.asStringUriOnly():sipUri, call, cameraUrl);

			TextView nameView = (TextView) callView.findViewById(R.id.avatarContactName);
			addCallConditionListener(new ContentDescriptionResponder(nameView));
			
			// Also wires the long press statistics and the quality display for the page.
			registerCallDurationTimer(callView, call);
			
			// A cached asserted name overrides the address display name.
			if(lAddress != null && getPai(LinphoneManager.getRemoteAddress(call).asStringUriOnly())!=null && getPai(LinphoneManager.getRemoteAddress(call).asStringUriOnly())!="") {
				lAddress.setDisplayName(getPai(LinphoneManager.getRemoteAddress(call).asStringUriOnly()));
			}
			
			// The username part becomes the fallback text; on any failure simpleName falls back to
			// the URI.
			String simpleName;
			try{ 
				simpleName = LinphoneUtils.getUsernameFromAddress(LinphoneManager.getRemoteAddress(
					call).asStringUriOnly());
				if(simpleName!=null) sipUri=simpleName;
			}catch(Exception e){	simpleName = sipUri;  }

			setContactName(nameView, lAddress, sipUri, resources);
			
			
			TextView callNumberView = (TextView) callView.findViewById(R.id.avatarContactNumber);
			addCallConditionListener(new ContentDescriptionResponder(callNumberView));
			
			if(simpleName!=null) callNumberView.setText(simpleName);
			else callNumberView.setText(LinphoneUtils.getUsernameFromAddress(sipUri));

			// Number is hidden when it equals the shown name.
			if (nameView.getText().toString().equals(callNumberView.getText().toString())){
				callNumberView.setVisibility(View.INVISIBLE);
			}else{
				callNumberView.setVisibility(View.VISIBLE);
			}

			View callStatus = callView.findViewById(R.id.callStatus);
			addCallConditionListener(new ContentDescriptionResponder(callStatus));

			if(isPaused) {
				if (callStatus.getVisibility() != View.VISIBLE){
					callStatus.setVisibility(View.VISIBLE);
				}
			}else {
				if (callStatus.getVisibility() != View.INVISIBLE){
					callStatus.setVisibility(View.INVISIBLE);
				}
			}

		}catch(Exception e){ e.printStackTrace();}
	}

    /**
     * @param displayNameTextView to display user name if know
     * @param lAddress to extract user name if displayName is null
     * @param sipUri used if on other parameters is not user name or it's simple phone number
     */
	private void setContactName(TextView displayNameTextView, LinphoneManager.CallParamContainer.Address lAddress, String sipUri, Resources resources) {
		// Name order: the address display name; else the per-URI cache; else a contact lookup
		// whose result is cached; then the roster name if still empty. Without an address only the
		// roster name is tried. With no name, the username is shown if the resource flag is set
		// and sipUri is a SIP address, else sipUri itself.
		String sPAddress = null;

		if (lAddress != null) {
			sPAddress = lAddress.getDisplayName();
			if (sPAddress == null || sPAddress.equals("")) {
				String name = null;
				name = Displayame.get(lAddress.asStringUriOnly());
				if(name!=null && !name.isEmpty()){
                    lAddress.setDisplayName(name);
				}else{
                    LinphoneUtils.findUriPictureOfContactAndSetDisplayName(lAddress.asStringUriOnly(), displayNameTextView.getContext().getContentResolver());
                    name = lAddress.getDisplayName();
                    if (name!=null && !name.isEmpty()) {
                        Displayame.put(lAddress.asStringUriOnly(), name);
                    }
				}
			} else {
				lAddress.setDisplayName(sPAddress);
			}
            sPAddress = lAddress.getDisplayName();
            String rosterName = LinphoneManager.getInstance().getRosterName(lAddress.asStringUriOnly());
            if ((sPAddress == null || sPAddress.isEmpty()) && rosterName != null) {
                sPAddress = rosterName;
            }
		} else {
            sPAddress = LinphoneManager.getInstance().getRosterName(sipUri);
        }


		if (sPAddress == null) {
            if (resources.getBoolean(R.bool.only_display_username_if_unknown) 
                        && LinphoneUtils.isSipAddress(sipUri)) {
                displayNameTextView.setText(LinphoneUtils.getUsernameFromAddress(sipUri));
            } else {
                displayNameTextView.setText(sipUri);
            }
		} else {
			displayNameTextView.setText(sPAddress);
		}
	}

	/**
	 * Cancels the page's previous stream timer, resets the picture to the default avatar unless
	 * cached, asks the picture model to load by extension, and starts a stream poll when a URL is
	 * given, the call is ringing, connected or streaming, and no video view is active.
	 */
	private void displayOrHideContactPicture(final View callView, Uri uriPhoto, boolean hide, 
			String sipUri, final CTICall call, final String customUrl) {
		final  String videoUrl = customUrl;
		try{
			final ImageView contactPicture = (ImageView) callView.findViewById(R.id.contactPicture);
			addCallConditionListener(new ContentDescriptionResponder(contactPicture));
        	final Call.State state = LinphoneManager.getState(call);

        	// The plain tag slot holds the page's stream timer; tag_extension is a separate keyed
        	// slot.
        	Object isSet = contactPicture.getTag();
        	if (isSet!=null && isSet instanceof Timer){
        		((Timer) isSet).cancel();
        	}
			
			if (hide) {
					callView.setVisibility(View.INVISIBLE);
			} else {
					callView.setVisibility(View.VISIBLE);
			}

			String extension = LinphoneUtils.getUsernameFromAddress(sipUri);
			if (!inCallPictureModel.isPictureInCache(extension)) {
				contactPicture.setImageResource(R.drawable.avatar);
			}
			// The loader is told whether contacts may be read.
			int contactsPermission = getContext().getPackageManager().checkPermission(
					Manifest.permission.READ_CONTACTS,
					getContext().getPackageName());
			contactPicture.setTag(R.id.tag_extension, extension);
			inCallPictureModel.loadPicture(extension, contactsPermission == PackageManager.PERMISSION_GRANTED);

			// No URI means no extension, so no stream is started.
			if (sipUri == null){
				return;
			}
				if(videoUrl != null && (state == Call.State.IncomingReceived || state == Call.State.Connected
						|| state == Call.State.StreamsRunning) && !videoViewActive) {
					
					Timer timer = new Timer();
					timer.schedule(new TimerTask(){	
						// Captures the page's call so the poll follows that call, not the current
						// one.
						CTICall timerCall = call; 
						
						long lastFrameTime=0;
						@Override public void run() {
						try{
							// Stops itself once the fragment is cleared.
							if(mHandler==null) { timer.cancel(); return; }
							
							mHandler.post(new Runnable() { @Override public void run() {
								// State is checked on the UI thread on every tick; the timer ends
								// when the call leaves those states or video starts.
								Call.State lastState =  LinphoneManager.getState(timerCall);
								if ( lastState != Call.State.IncomingReceived && lastState != Call.State.Connected && lastState != Call.State.StreamsRunning  
					   	    			|| videoViewActive ) {
									timer.cancel();
									return;
								}
								
								new Thread(new Runnable() { 
									long startFrameTime = 0;
									public void run() {
									try{
										startFrameTime = System.currentTimeMillis();
										Glide
										  .with(InCallFragment.this.getContext())
										  .asBitmap()
										  .load(videoUrl)
										  .signature(new ObjectKey(System.currentTimeMillis()))
								          .into(new CustomTarget<Bitmap>() { 
								        	  @Override public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
												if(mHandler==null) return;
												
								        		mHandler.post(new Runnable(){ @Override public void run() {
										    		// Same ordering rule as the main avatar stream: a
										    		// frame that started earlier than the last shown one
										    		// is ignored.
										    		if ( startFrameTime >= lastFrameTime ) {
														Call.State lastState =  LinphoneManager.getState(timerCall);
																	
											   	    	if (  ( lastState == Call.State.IncomingReceived || lastState == Call.State.Connected || lastState == Call.State.StreamsRunning )  
											   	    			&& !videoViewActive  ) {

											   	    		contactPicture.setImageBitmap(resource);
											   	    		lastFrameTime = startFrameTime;
										    			}
									    			}
								        		}});
								        	  }
		
											@Override public void onLoadCleared(@Nullable Drawable placeholder) {  }
								        });
								        
								    } catch(Exception e){ e.printStackTrace(); }
								}}).start();
							}});
						}catch(Exception e){ e.printStackTrace(); }
							
						}}, 0, AVATAR_VIDEO_RATE );
					
					// Stored so the next redraw of this page cancels it.
					contactPicture.setTag(timer);
				}
		}catch(Exception e){	e.printStackTrace();	}
	}
	
	/**
	 * Saves the shown state only when the panel was actually opened.
	 */
	private boolean onShowCallStatisticClick(View callView) {
    	if (showCallStatistic(callView)) {
			saveCallUiState(getCurrentCallUiStateOrNewUiState()
					.setStatisticsShown(true)
			);
    		return true;
    	}
    	return false;
	}

	/**
	 * Opens with an animation; a tap on the panel closes it. Returns false if already visible.
	 */
	private boolean showCallStatistic(View callView) {
		if (callView.getVisibility() != View.VISIBLE) {
			callView.startAnimation(
					AnimationUtils.loadAnimation(getContext(), R.anim.show)
			);
			callView.setVisibility(View.VISIBLE);
			callView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHideCallStatisticClick(v);
				}
			});
			return true;
		}
		return false;
	}

	private void onHideCallStatisticClick(View view) {
		hideCallStatistic(view);
		saveCallUiState(getCurrentCallUiStateOrNewUiState()
				.setStatisticsShown(false)
		);
	}

	private void hideCallStatistic(View view) {
		if (view.getVisibility() != View.GONE) {
			view.startAnimation(
					AnimationUtils.loadAnimation(getContext(), R.anim.hide)
			);
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Debounce: repeated calls within 250 ms give a single onPauseCall. Example: taps at 0 and 100
	 * ms pause once, at about 350 ms.
	 */
	public void onPauseCallDelay() {
		if(pauseDelayRunnable==null)pauseDelayRunnable =  new Runnable() { @Override public void run() {
		try{
			onPauseCall();
		}catch(Exception e){	e.printStackTrace();}
	}};
	
	mHandler.removeCallbacks(pauseDelayRunnable);
	mHandler.postDelayed(pauseDelayRunnable, 250);
	}

	/**
	 * Non-streaming calls get their saved UI state back; SIP pages get a long press statistics
	 * panel.
	 */
	private void registerCallDurationTimer(View v, final CTICall call) {
        if(LinphoneManager.getState(call) != Call.State.StreamsRunning) {
            checkCallUiState(call);
        }

		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(LinphoneManager.isLPCall(call)){
					return onShowCallStatisticClick(v.findViewById(R.id.call_statistic));
				}
				return false;
			}
		});
		
		int callDuration = call.getDuration();
		Chronometer callTimer = (Chronometer)v.findViewById( R.id.callTimer);
		
		// The exception is caught by displayCall's try, leaving the page partly filled.
		if (callTimer == null) {
			throw new IllegalArgumentException("no callee_duration view found");
		}
				
		// Non-SIP calls have no quality data, so the area is hidden and the timer centered.
		if (!LinphoneManager.isLPCall(call)) {
			v.findViewById(R.id.call_quality_container).setVisibility(View.GONE);
			callTimer.setGravity(Gravity.CENTER);
		} else {
			v.findViewById(R.id.call_quality_container).setVisibility(View.VISIBLE);
			callTimer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		
		if (callDuration > 0 || LinphoneManager.getState(call) == Call.State.StreamsRunning) {
			if (callTimer.getVisibility() != View.VISIBLE){
				callTimer.setVisibility(View.VISIBLE);
			}
            callTimer.setOnChronometerTickListener(new ChronometerListener(v, call));	
			TextView call_quality_value = (TextView)v.findViewById(R.id.call_quality_value);
			addCallConditionListener(new ContentDescriptionResponder(call_quality_value));
			// Base in the past by the call duration. Example: 65 s gives a chronometer showing
			// 01:05.
			callTimer.setBase(SystemClock.elapsedRealtime() - 1000 * callDuration);
			callTimer.start();
		} 
	}

	/* Update number tabs 	 * Reload panel if tabs number has changed	 * */
	public void refreshCallList(Resources resources) {
		// Resizes the adapter to the call count, takes the selected page, fills each non-ignored
		// page, and picks a just-started call as current; the pager and buttons then follow
		// curCall.
		ViewPager vpager = null;
		
		try {
			vpager = mContainer.getViewPager();
            boolean pauseActive = false;
			CTICall[] calls = LinphoneManager.getCallsLp();
            int nbTabs = calls.length;

            if (slidePAdapter.getCount()!=nbTabs){
                slidePAdapter.setCount(nbTabs);
                slidePAdapter.notifyDataSetChanged();
            }
            if (slidePAdapter != null && vpager.getChildCount()>0) {
                // The user's swipe sets the selection before the loop can override it.
                curCall = vpager.getCurrentItem();
            }

			int pos=0;
			for(CTICall call : calls){
			    if (!LinphoneManager.isIgnoreCall(call)) {
				    displayCall(resources, call, pos, pauseActive);
			    }
				Call.State state =  LinphoneManager.getState(call);
				// A running or outgoing call under 3 s old becomes the selection. Example: [A
				// running 120 s, B outgoing 1 s] gives curCall 1.
				if (call!=null && ( (LinphoneUtils.isCallRunning(call) || state == Call.State.OutgoingRinging || state == Call.State.OutgoingProgress || state == Call.State.OutgoingInit )) ) {
                    pauseActive = true;
                    if (call.getDuration()<3) {
                        curCall = pos;
                    }
				}
				pos++;
			}
			
			// Keeps curCall inside the list after calls end.
			if(calls.length <= curCall) {
				curCall = calls.length - 1;
			}

		} catch(Exception e) { e.printStackTrace(); return; }
		
		try{ 
			// setTabNum also refreshes the buttons for the selection.
			if(vpager.getCurrentItem()!=curCall ) {
				vpager.setCurrentItem(curCall);
			}
			
			setTabNum(curCall);
		}catch(Exception e){   }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    /**
     * New video mode cycles directions: not in video goes to SendRecv; in video, RecvOnly goes to
     * SendRecv, SendOnly turns video off, anything else goes to RecvOnly. Legacy mode toggles the
     * whole video view.
     */
    private void onCamera(Call call) {
        if (call == null) return;

        if (LinphoneActivity.isNewVodeoCallMode()) {
            CallParams cp = null;
            if (LinphoneManager.getLc() != null) {
                cp = LinphoneManager.getLc().createCallParams(call);
            }

            if (cp == null) return;

            if (videoViewActive && cp.getVideoDirection() == MediaDirection.RecvOnly) {
                // enable from opposite side
                try {
                    CallParams lCallParams = LinphoneManager.getLc().createCallParams(call);
                    lCallParams.enableVideo(true);
                    lCallParams.setVideoDirection(MediaDirection.SendRecv);
                    LinphoneManager.getLc().updateCall(call, lCallParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (videoViewActive) {
                // currently video mode active
                try {
                   	if (cp.getVideoDirection() == MediaDirection.SendOnly) {
                        cp.enableVideo(false);
                   	} else {
                        cp = LinphoneManager.getLc().createCallParams(call);
   	                    cp.enableVideo(true);
   	                    cp.setVideoDirection(MediaDirection.RecvOnly);
                   	}
                   	LinphoneManager.getLc().updateCall(call, cp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // launch video mode
                CallParams lCallParams = LinphoneManager.getLc().createCallParams(call);
                lCallParams.enableVideo(true);
                lCallParams.setVideoDirection(MediaDirection.SendRecv);
                LinphoneManager.getLc().updateCall(call, lCallParams);
            }
        } else {
            switchVideo(!videoViewActive, true);
        }
    }
	
    @Override
    public void onDILongClickEvent(String id) {
    	if (id.equals(micro.getId())) {
            try {
                if (!micro.isEnabled()) return;
                
                showCallContinuityDialog(false, true);
            } catch(Exception e) { e.printStackTrace(); }
        }
    }

    @Override
	public void onDIClickEvent(String id) {
		Call currentCall = null;
		if (LinphoneManager.getLc() != null) {
            currentCall = LinphoneManager.getLc().getCurrentCall();
        }

        try{
            // Any pad click shows hidden video controls while video is received and no conference
            // runs.
            MediaDirection curCallVideoMode = LinphoneManager.getCurCallVideoMode();
			if( (curCallVideoMode == MediaDirection.RecvOnly || curCallVideoMode == MediaDirection.SendRecv) && currentCall !=null && LinphoneManager.getLc().getConferenceSize()==0) {
                    displayVideoCallControlsIfHidden();
			} 
		} catch (Exception e){
		}
		
		if (id == null) return;
		
		// Dispatch compares the clicked item id with each item's string id.
		if (id.equals(hangUp.getId())) {
            hangUp();
        } else if(id.equals(record.getId())) {
            onRecordClick();
        } else if (id.equals(dialer.getId())) {
			onDialerClick();
		} else if (id.equals(pause.getId())) {
			// During a conference the pause item pauses or resumes the conference instead.
			if(LinphoneManager.getLc() != null && LinphoneManager.getLc().getConferenceSize() > 0){
				pauseOrResumeConference();
			}else{
				onPauseCall();
			}
		} else if (id.equals(transfer.getId())) {
			goBackToDialerAndDisplayTransferButton();
		} else if (id.equals(video.getId())) {
			// New video session: the speaker falls back to its default.
			isSpeakerEnabledLastStateDuringVideoCall = null;
			if( currentCall!=null && LinphoneManager.getLc().getConferenceSize()==0 ) {
                int camPermission = getContext().getPackageManager().checkPermission(
                        Manifest.permission.CAMERA,
                        getContext().getPackageName());
                org.linphone.oldmediastream.Log.i(
                        "[Permission] Camera permission is "
                        + (camPermission != PackageManager.PERMISSION_GRANTED
                            ? "denied" : "granted"));
                // Without camera permission it is asked first; onRequestPermissionsResult then
                // calls onCamera.
                if (camPermission != PackageManager.PERMISSION_GRANTED) {
                    checkAndRequestPermission(
                            Manifest.permission.CAMERA,
                            PERMISSIONS_ENABLED_CAMERA);

                } else {
                    onCamera(currentCall);
                }
            }
		} else if (id.equals(micro.getId())) {
			try {
                if (!micro.isEnabled()) return ;
                
                int recordAudioPermission = getContext().getPackageManager().checkPermission(
                        Manifest.permission.RECORD_AUDIO,
                        getContext().getPackageName());
                org.linphone.oldmediastream.Log.i(
                        "[Permission] Record audio permission is "
                        + (recordAudioPermission != PackageManager.PERMISSION_GRANTED
                            ? "denied" : "granted"));
                if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
                    checkAndRequestPermission(
                            Manifest.permission.RECORD_AUDIO,
                            PERMISSIONS_ENABLED_MIC);
                } else {
                    // An XMPP call takes over the call instead of muting.
                    if (!takeTheCall()) {
                        toggleMicro();
                    }
                }
                    
            } catch(Exception e) { e.printStackTrace(); }
		} else if (id.equals(speaker.getId())) {
			toggleSpeaker();
		} else if (id.equals(audioRoute.getId())) {
			onSoundSourceDialog();
		} else if (id.equals(conference.getId())) {
			if (LinphoneManager.getLc() == null){
				return;
			}
			if(LinphoneManager.getLc().isInConference()){
				endConference();
			}else{
				enterConference();
			}
		}
	}
	
	/**
	 * For an XMPP call: with SIP disabled, opens the continuity dialog; otherwise disables micro
	 * and sends a continuity event with this device's id. Returns true when handled, so the mic is
	 * not toggled.
	 */
	private boolean takeTheCall() {
        CTICall curCallLp = LinphoneManager.getCallsLp()[curCall];
        if (LinphoneManager.isXMPPCall(curCallLp)) {
            if (LinphonePreferences.instance().isSipDisableMode()) {
                showCallContinuityDialog(false, false);
                return true;
            } else {
            	try {
	                micro.setEnabled(false);
	                if (ObserverService.instance != null) {
	                    ObserverService.instance.sendContinuityCallWithDeviceIdEvent(
	                        LinphoneManager.getInstance().getCurrentDeviceId());
	                }
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
                return true;
            }
        }
        return false;
    }

    private void onRecordClick() {
        // Recording toggles on the selected page's call and its CallInfo flag together.
        CTICall call = getCurrentCall();
        if(call == null) return;

        CallInfo info = call.getCallInfoPtr();
        if(info == null) return;

        if (info.isRecordingCall()) {
            call.stopRecording();
            info.setRecordingCall(false);
        } else {
            call.startRecording();
            info.setRecordingCall(true);
        }
        updateRecordButtonState(call);
    }

    /**
     * Red while recording. Enabled only when XMPP is connected, the call is not paused, ringing, a
     * service call or in early media, the ACL allows personal recording and no banner shows.
     * Missing CallInfo counts as ringing.
     */
    private void updateRecordButtonState(CTICall call) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        CallInfo info = call.getCallInfoPtr();
        if(info != null) {
            record.setTextColor(info.isRecordingCall()
                    ? ContextCompat.getColor(context, R.color.red)
                    : record.defaultTextColor);
        }

        Call.State state = LinphoneManager.getState(call);

        Acl acl = Acl.retrieve();

        boolean isConnected = ObserverService.instance != null && ObserverService.instance.isXmppConnected();
        boolean isPaused = state == Call.State.Paused;
        boolean isRinging = (info != null) ? call.isRingingCall() : true;
        boolean isService = (info != null) ? info.isService() : false;
        boolean isEarlyMedia = state == Call.State.IncomingEarlyMedia
                || state == Call.State.OutgoingEarlyMedia;
        boolean isRecordAllowed = acl != null ? acl.canUse(Acl.CanUse.PERSONALRECORD) : false;

        if(isConnected && !isPaused && !isRinging && !isService && !isEarlyMedia && isRecordAllowed && !isConnectionStatusMessageVisible()) {
            record.setEnabled(true);
        } else {
            record.setEnabled(false);
        }
    }

    public void updateAudioRouteButton() {
        int source = LinphoneManager.getInstance().getSoundSource();

        // Source 0 or an available Bluetooth route shows the first glyph unchecked; 2 shows the
        // second unchecked; 1 shows it checked; other codes leave the button as is.
        if (source == 0
                || LinphoneManager.getInstance().canRouteAudioToBluetooth()) {
            audioRoute.setCheked(false);
            audioRoute.setText("\uf609");
        } else {
            switch (source) {
                case 2:
                    audioRoute.setCheked(false);
                    audioRoute.setText("\uefe5");
                    break;
                case 1:
                    audioRoute.setText("\uefe5");
                    audioRoute.setCheked(true);
                    break;
            }
        }
    }

    private void showCallContinuityDialog(boolean isForce, boolean showCurrentDevice) {
        CTICall[] lpCalls = LinphoneManager.getCallsLp();
        if(lpCalls == null) return;

        CTICall activeCall = lpCalls[curCall];

        // Unless forced, only XMPP calls get the dialog.
        if (!isForce && !LinphoneManager.isXMPPCall(activeCall)) {
            return;
        }

        CallContinuityActionSheetDialogKt
                .buildCallContinuityActionSheetDialog(
                        this,
                        activeCall,
                        showCurrentDevice)
                .onDismiss(isLaunchedAction -> {
                        // Closing without an action leaves micro disabled.
                        if (isLaunchedAction) return;
                        micro.setEnabled(false);
                    })
                .build()
                .show();
    }

    public CTICall getSelectedCall() {
        // Null when the index is out of range.
        try{
            CTICall[] calls =  LinphoneManager.getCallsLp();
            return calls[curCall];
        }catch(Exception e){ e.printStackTrace(); return null; }
    }

    public void checkAndRequestPermission(final String permission, final int result) {
        // Posted; the request goes out only when not yet granted, and the answer arrives in
        // onRequestPermissionsResult.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int status =
                        getContext().getPackageManager().checkPermission(
                                permission,
                                getContext().getPackageName());
                org.linphone.oldmediastream.Log.i(
                        "[Permission] " + permission
                        + " is " + (status == PackageManager.PERMISSION_GRANTED
                            ? "granted" : "denied"));
                if (status != PackageManager.PERMISSION_GRANTED) {
                    org.linphone.oldmediastream.Log.i("[Permission] Asking for " + permission);
                    requestPermissions(
                            new String[]{ permission },
                            result);
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // Grants re-run the blocked action on the UI thread; an empty result array for the camera
        // throws inside the try and is logged.
        switch (requestCode) {
            case PERMISSIONS_ENABLED_CAMERA:
                UIThreadDispatcher.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    if (LinphoneManager.getLc() != null) {
                                        onCamera(LinphoneManager.getLc().getCurrentCall());
                                    }
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                        }
                });
                break;
            case PERMISSIONS_ENABLED_MIC:
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            if (!takeTheCall())
                                toggleMicro();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }
    
	/**
	 * Stores the selection, marks its call as last active, refreshes the buttons and rebuilds the
	 * dots.
	 */
	public void setTabNum(final int curCall_) {
		curCall = curCall_;
		try{
			CTICall call = LinphoneManager.getCallsLp()[curCall];
			LinphoneManager.getInstance().setLastActiveCall(call);
		}catch(Exception e){
			e.printStackTrace();
		}

		refreshInCallActions();

		final int nbTabs = LinphoneManager.getCallsNbLp();
		if (nbTabs <= 1) {
			dot_selector.setText( "" );
		} else {
			// One glyph per call with the selected one different. Example: 3 calls, index 1: a
			// space, then three glyph-and-space pairs with the second one marked.
			String dots = " "; 
			for (int i = 0; i < nbTabs; i++) {
				if ( i == curCall_ ) dots += ("\uf111 ");
				else dots += ("\uf10c ");
			}
			dot_selector.setText( dots );
		}
	}
	
	private void updateCallPreview() {
		Core lc = LinphoneManager.getLc();
		if ( lc == null ) return;
		final Chronometer timer = (Chronometer) call_preview.findViewById(R.id.callTimer);
		
		// In a conference the header joins all page names with " & " and runs a chronometer from
		// conferenceStartTime; the dots are hidden meanwhile.
		if (lc.isInConference()) {
			call_preview.setVisibility(View.VISIBLE);
			dot_selector.setVisibility( View.INVISIBLE  );
			TextView title = (TextView)call_preview.findViewById(R.id.avatarContactName);
			title.setText(R.string.conference);
			String members = "";
			
			try {
				for (int i = 0; i < mContainer.getViewPager().getChildCount();i++) {
					View pager = mContainer.getViewPager().getChildAt( i );
					if (!members.isEmpty()) {
						members += " & ";
					}
					members += (((TextView)pager.findViewById(R.id.avatarContactName)).getText());
				}
			}catch(Exception e){ e.printStackTrace(); }
			
			((TextView)call_preview.findViewById(R.id.avatarContactNumber)).setText( members );
			if(timer != null){
				timer.setBase(conferenceStartTime);
				timer.start();
			}
			
		} else {
			call_preview.setVisibility(View.GONE);
			dot_selector.setVisibility( View.VISIBLE );
			
			if(timer != null){
				timer.stop();
			}
		}
	}

    /**
     * Keeps the view's original content description: active replaces the word "call" with the
     * active prefix or appends it; suspended restores the original. The view is held weakly so the
     * listener does not keep removed pages alive. The view needs a content description when
     * created.
     */
    private static class ContentDescriptionResponder implements CallConditionListener {
        final int id;
        final String contentDescription;
        WeakReference<View> reference;

        ContentDescriptionResponder(View v) {
            id = v.hashCode();
            contentDescription = v.getContentDescription().toString();
            reference = new WeakReference<View>(v);
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public void onCallContinued() {
            View view = reference.get();
            if (view != null) {
                String desc = contentDescription;
                view.setContentDescription(desc.contains("call")
                        ? desc.replace("call",
                            view.getResources().getString(R.string.prefix_active))
                        : desc + " " + view.getResources().getString(R.string.prefix_active));
            }
        }

        @Override
        public void onCallSuspended() {
            View view = reference.get();
            if (view != null) {
                view.setContentDescription(contentDescription);
            }
        }

        static int count = 1;
    }

	/**
	 * Showing displays "connecting" at once. Hiding waits 1500 ms if visible, or updates at once
	 * if already hidden; both update with skipConnectionStatus true so this method is not entered
	 * again.
	 */
	private void showConnectionStatus(boolean show, final TextView statusView, final boolean isResume) {
		try{
			if (mDisableConnectNotif != null) {
				mHandler.removeCallbacks(mDisableConnectNotif);
			}
			
			mDisableConnectNotif = new Runnable() { @Override public void run() { 
			try{
				if(getActivity().isFinishing()) return;
				
				if(statusView.getVisibility() != View.GONE) {
					statusView.setVisibility(View.GONE);
					updateFragmentCalls(true, isResume);
				}
			}catch(Exception e){ e.printStackTrace(); }
			}};
			
			statusView.setText(R.string.connecting);
			if (show) {
				statusView.setVisibility(View.VISIBLE);
			} else {
				if (statusView.getVisibility() == View.VISIBLE) {
					mHandler.postDelayed(mDisableConnectNotif, 1500);
				} else {
					updateFragmentCalls(true, isResume);
				}
			}
		} catch (Exception e) { e.printStackTrace(); };		
	}
	public void updateConnectionStatus(TextView statusView, boolean isResume) {
		// Only while the call screen is shown.
		if (statusView == null || !LinphoneActivity.instance().isCallShowing()) return;
		
		boolean regOk = false, xmppOk = false;
		
		boolean haveSipCall = false, haveXmppCall = false;
		// Stops scanning once both call kinds are found.
		for (CTICall call: LinphoneManager.getCallsList()) {
			if (!haveSipCall) haveSipCall = LinphoneManager.isLPCall(call);
			if (!haveXmppCall) haveXmppCall = LinphoneManager.isXMPPCall(call);
			if (haveSipCall && haveXmppCall) break;
		}
		
		RegistrationState state = LinphoneManager.getInstance().getCurState();
		regOk = (state == RegistrationState.Ok) ? true : false;
		xmppOk = (ObserverService.instance != null && ObserverService.instance.isXmppConnected()) ? true : false;
		
		// SIP-only calls need registration, XMPP-only calls need the XMPP link, and mixed or no
		// calls need both.
		if (haveSipCall && !haveXmppCall) showConnectionStatus(!regOk, statusView, isResume);
		else if (!haveSipCall && haveXmppCall) showConnectionStatus(!xmppOk, statusView, isResume);
		else showConnectionStatus((!regOk || !xmppOk), statusView, isResume);
	}
	
	/**
	 * False when the main activity or its status view is missing.
	 */
	private boolean isConnectionStatusMessageVisible() {
		try {
			return LinphoneActivity.isInstanciated() && (LinphoneActivity.instance().getStatusMessageView().getVisibility() == View.VISIBLE);
		} catch (Exception e) { e.printStackTrace(); }
		return false;
	}

	@Override
	public void onCallStateChanged(final CTICall call, Call.State state, String message) {	
		Log.d(TAG, "onCallStateChanged CallsNbLp: "+LinphoneManager.getCallsNbLp()+", getCallsNbLpC: "+LinphoneManager.getCallsNbLpC());
		if (LinphoneManager.getCallsNbLp() == 0){
			goBackToDialer();
			return;
		} else {
			updatesStreams();
		}

		// An error leaves the call screen but the rest still runs.
		if (state == Call.State.Error && LinphoneManager.getCallsNbLp()>0) {
			goBackToDialer();
		}

		// Incoming calls are shown elsewhere; nothing else is refreshed here.
		if (state == Call.State.IncomingReceived) {
			startIncomingCallActivity();
			return;
		}

		if (state == Call.State.StreamsRunning) {
			if(!LinphoneActivity.isNewVodeoCallMode()){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
				try{
					// Legacy mode: video view only when both sides have video, audio view only
					// when neither; one-sided video keeps the current view.
					boolean isRemoteVideo=LinphoneManager.getRemoteParam(call).videoEnabled();
					boolean isLocalVideo=LinphoneManager.getVideoEnabledLocal(call);
					
					if (!isRemoteVideo && !isLocalVideo) {
						if (videoViewActive) showAudioView();
					} else if ( isLocalVideo && isRemoteVideo ) {
						if (!videoViewActive) showVideoView();
					}
				}catch(Exception e){ e.printStackTrace(); }
				}
	        });
			}
			
            // Speaker and mute are synced with the core once media flows.
            LinphoneManager.getInstance().enableSpeaker(isSpeakerEnabled);
            if(LinphoneManager.getLc() != null)
                isMicMuted = !LinphoneManager.getLc().micEnabled();
            else
                isMicMuted = true;
            enableAndRefreshInCallActions();
		}

		if(!LinphoneActivity.isNewVodeoCallMode()){
			// Legacy mode: remote dropped video and local has none, so the audio view returns.
			if (state == Call.State.UpdatedByRemote ) {
				boolean remoteVideo=LinphoneManager.getRemoteParam(call).videoEnabled();
				boolean localVideo=LinphoneManager.getVideoEnabledLocal(call);

				if (!remoteVideo && !localVideo && videoViewActive) {
					mHandler.post( new Runnable() {
						@Override
						public void run() {
							showAudioView();
						}
					});
				} 	

				boolean autoAcceptCameraPolicy = LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests();
				// Remote asks for video, local has none, auto-accept off and no conference: the
				// dialog shows and the countdown denies after 30 seconds.
				if (remoteVideo && !localVideo && !autoAcceptCameraPolicy && !LinphoneManager.getLc().isInConference()) {
					mHandler.post( new Runnable() {
						@Override
						public void run() {
							showAcceptCallUpdateDialog();
							timer = new CountDownTimer(SECONDS_BEFORE_DENYING_CALL_UPDATE, 1000) {
								public void onTick(long millisUntilFinished) {
								}
		
								public void onFinish() {
									acceptCallUpdate(false);
								}
							}.start();
						}
					});
				} else if (!remoteVideo && localVideo) {
					// Remote dropped video while local still has it: local video is turned off
					// too.
					switchVideo(false, false);
				}
			}
		}
		
		// Ending states drop the cached frame and close any open video request dialog.
		if (state == Call.State.Error || state == Call.State.End || state == Call.State.Released){
			video_picture_cache = null;
			if(callUpdateDialog!=null){
				try{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(callUpdateDialog!=null)callUpdateDialog.dismiss();
						}
					});
				}catch(Exception e){ e.printStackTrace(); }
			}
		}

		refreshInCallActions();
		
		if(LinphoneActivity.isNewVodeoCallMode() ) {
			// New video mode redraws pages on these states; the view mode follows only on
			// StreamsRunning, Paused and Released.
			if (state == Call.State.StreamsRunning || state == Call.State.Paused 
					|| state == Call.State.OutgoingInit || state == Call.State.Released
					|| state == Call.State.IncomingReceived
					|| state == Call.State.OutgoingRinging
					|| state == Call.State.OutgoingProgress 
					|| state == Call.State.UpdatedByRemote ){
				mHandler.post(new Runnable() { @Override public void run() {
					if(InCallFragment.this.isAdded()) refreshCallList(getResources());
					try{ if(VideoCallFragment.getInstance()!=null) VideoCallFragment.getInstance().updateFragment(); }catch(Exception e){ e.printStackTrace(); }
					
					resetControlsHidingCallBack();
				}});
			}
			
			if (state == Call.State.StreamsRunning || state == Call.State.Paused || state == Call.State.Released ) {
				mHandler.post(new Runnable() { @Override public void run() {
					if(InCallFragment.this.isAdded()) updateStatusVideoCall();
				}});
			}
			// A call back in StreamsRunning can now run a deferred pause or resume.
			pauseIfFlag(state);	
		}else{
			mHandler.post(new Runnable() { @Override public void run() { 
			try{ refreshCallList(getResources()); }catch(Exception e){ e.printStackTrace(); }
			}});
		}

		// Restarts the avatar poll, which stops itself if not wanted.
		startVideoStreamView();

		checkCallUiState(call);
	}
	
	private void updateStatusVideoCall() {
		updateStatusVideoCall(false);
	}
	
	private void updateStatusVideoCall(boolean isResume){
		// New video mode: video view only when local and remote video are on and the call streams;
		// the video item is checked when local sends (SendOnly or SendRecv).
		try {if(LinphoneActivity.isNewVodeoCallMode() ){
	    	Call call=null;
			if(LinphoneManager.getLc()!=null)  call = LinphoneManager.getLc().getCurrentCall();
	    	
			if(call==null) {
				showAudioView(isResume);
				video.setCheked(false);
				switchCamera.setVisibility(View.INVISIBLE);
			} else {
				boolean localVideo = LinphoneManager.getVideoEnabledLocal(call);
				boolean remoteVideo = false;
				try{ LinphoneManager.CallParamContainer.CallParams param = LinphoneManager.getRemoteParam(call); remoteVideo = param!=null && param.videoEnabled(); }catch(Exception e){ e.printStackTrace(); }
				
				if (! (localVideo && remoteVideo && LinphoneManager.getState(call) == Call.State.StreamsRunning) ) { 
					showAudioView(isResume);
					video.setCheked(false);
					switchCamera.setVisibility(View.INVISIBLE);
				} else {
					if (! videoViewActive)  showVideoView(isResume);
					
					MediaDirection dir = LinphoneManager.getLocalParam(call).getVideoDirection();
					if (dir == MediaDirection.SendOnly || dir == MediaDirection.SendRecv ) {
		        		video.setCheked(true);
		        		if(cameraNumber>1) showSwichCamButton(-1);
		        	}else{
		        		video.setCheked(false);
		        		switchCamera.setVisibility(View.INVISIBLE);
		        	}
				}
			}
			checkCallUiState();
		}else{
    		// Legacy mode uses the core's video setting as the local side.
    		Call call=null;
    		if(LinphoneManager.getLc()!=null) call = LinphoneManager.getLc().getCurrentCall();
    		if (call != null) {
    			boolean localVideo = LinphoneManager.getLc().videoEnabled();
    			boolean remoteVideo = false;
    			try{ remoteVideo = LinphoneManager.getRemoteParam(call).videoEnabled();
    			}catch(Exception e){ e.printStackTrace(); }
    			
	    	if( localVideo && remoteVideo && LinphoneManager.getState(call) == Call.State.StreamsRunning ) {
	    		if (!videoViewActive) showVideoView(isResume);
		    } else {
		    	showAudioView(isResume);
		    }
    		}
			checkCallUiState();
		}}catch(Exception e){ e.printStackTrace(); }
	}
	
	private void pauseIfFlag(Call.State state) {
		// On StreamsRunning a deferred call action runs before the conference one; StreamsRunning,
		// Error, End and Released then clear both flags.
		if(LinphoneActivity.isNewVodeoCallMode() ) {
			if (state == Call.State.StreamsRunning) {
				if (isPauseOrResumeCall != null) {
					pauseOrResumeCall(isPauseOrResumeCall);
				} else if (isPauseOrResumeConference) {
					pauseOrResumeConference();
				}
			}
			
			if (state == Call.State.StreamsRunning || state == Call.State.Error || state == Call.State.End || state == Call.State.Released) {
				isPauseOrResumeCall = null;
				isPauseOrResumeConference = false;
			}
		}
	}
	
	private void showAcceptCallUpdateDialog() {
		// The dialog can show over the lock screen.
		callUpdateDialog = new AcceptCallUpdateDialog(getContext());
		callUpdateDialog.getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        callUpdateDialog.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity != null) {
			// Scoped to the activity, so the picture cache lives across recreation of this
			// fragment.
			inCallPictureModel = new ViewModelProvider(activity).get(
					InCallPictureModel.class
			);
        }
	}

    /**
     * On each tick for a SIP call, redraws quality and audio statistics on its page.
     */
    class ChronometerListener implements Chronometer.OnChronometerTickListener {
    	View v;CTICall call;
    	ChronometerListener(View v, CTICall call){ this.v=v; this.call=call; }
		
    	@Override
	    public void onChronometerTick(Chronometer cArg) {
    		if (!LinphoneManager.isLPCall(call)) {
    			return;
    		}
    		
    		final TextView quality = (TextView)v.findViewById(R.id.call_quality_value);
            
			// Clamped to 0..100. Buckets: 75 or more, over 50, over 25, over 1, else blank.
			// Example: 60 gives the second glyph; 1 gives blank.
			int qualityRate = call.getCallQuality();
			
			// clamp to 0..100
			if(qualityRate < 0) qualityRate = 0;
			if(qualityRate > 100) qualityRate = 100;

			String qualityView = null;
			if (qualityRate >= 75 ) qualityView = "\uefd2";
	        else if (qualityRate > 50 ) qualityView = "\uefd1";
		 	else if (qualityRate > 25) qualityView = "\uefd0";
		 	else if (qualityRate > 1) qualityView = "\uefcf";
		 	else qualityView = " ";

			if(quality.getVisibility() != View.VISIBLE) {
               	quality.setVisibility(View.VISIBLE);
   				v.findViewById(R.id.call_quality_value_background).setVisibility( View.VISIBLE );
            }

			quality.setText( qualityView );
			
			TextView callQuality = (TextView) v.findViewById(R.id.quality);
			TextView codec = (TextView) v.findViewById(R.id.codec);
			
			TextView upload = (TextView) v.findViewById(R.id.upload);
			TextView download = (TextView) v.findViewById(R.id.download);
			
			TextView localLateRate = (TextView) v.findViewById(R.id.local_late_rate);
			TextView localLossRate = (TextView) v.findViewById(R.id.local_loss_rate);
			TextView hdState = (TextView) v.findViewById(R.id.hd_state);

			try {
				// Any failure reading the statistics leaves the old values.
				callQuality.setText(getString(R.string.callquality) + " " + qualityRate + " %");
				String mimeLp = LinphoneManager.getLocalParam(call).getMimeType();
				if(mimeLp!=null){
					codec.setText(getString(R.string.codec) + " " + mimeLp);
				}
				
				CallStats stats = null;
				
				stats = call.getStats(StreamType.Audio);
				if(stats!=null){
					// One decimal; a comma decimal separator is turned into a dot.
					upload.setText(getString(R.string.upload) + " " + String.format("%.1f",stats.getUploadBandwidth()).replace(",", ".") + " kbits");
					download.setText(getString(R.string.download) + " " + String.format("%.1f",stats.getDownloadBandwidth()).replace(",", ".") + " kbits");
					localLateRate.setText(getString(R.string.local_late_rate) + " " + String.format("%.1f",stats.getLocalLateRate()).replace(",", ".") + " %");
					localLossRate.setText(getString(R.string.local_loss_rate) + " " + String.format("%.1f",stats.getLocalLossRate()).replace(",", ".") + " %");
				}
				
                // g722 and opus show the HD badge.
                if (mimeLp != null && ("g722".equals(mimeLp.toLowerCase()) || "opus".equals(mimeLp.toLowerCase()))  ) {
					if (hdState.getVisibility() != View.VISIBLE) {
						hdState.setVisibility(View.VISIBLE);
					}
				} else {
					if (hdState.getVisibility() == View.VISIBLE) {
						hdState.setVisibility(View.GONE);
					}
				}	
			}catch(Exception e){	}
    	}
    }
	
	/**
	 * Keeps its own list of page views; all are attached to the pager container and never detached
	 * by destroyItem, so child index equals call index.
	 */
	private class GPagerAdapter extends PagerAdapter {
		ViewGroup gContainer = null;
		
		/**
		 * Views removed from the list report POSITION_NONE so the pager drops them.
		 */
		@Override public int getItemPosition(Object object) {
			int index = views.indexOf(object);
			if (index == -1) 
				 return POSITION_NONE;
			else return index;
		}
		
		@Override public Object instantiateItem(ViewGroup container, int position) {
			// Attaches every unattached view, then returns the child at position.
			gContainer = container;
			
			for(View view : views){
				if (view.getParent() == null) container.addView(view);
			}
	        return container.getChildAt(position);
		}

		/**
		 * Keeps the view attached; only the container reference is kept.
		 */
		@Override public void destroyItem(ViewGroup container, int position, Object object) {
			gContainer = container;
		}
		
		@Override public int getCount() {
			return views.size();
		}
		
		public void setCount(int newSize){
			// Growing inflates new pages. Shrinking removes pages from the end, but only once a
			// container is known. Example: 3 pages to 1 removes two and hides the last one.
			if (views.size() < newSize) {
				int newViews =	newSize - views.size();

				for (int i = 0; i < newViews; i++) {
					View view = inflater.inflate(R.layout.active_call_slide_tab, null ,false);

					views.add(view);
					notifyDataSetChanged();
				}
			} else if (views.size() > newSize && gContainer != null) { 
				int oldViews = views.size() - newSize;
				
				if (oldViews > 0) {
					views.get( views.size() - 1 )
						.findViewById( R.id.global_view)
						.setVisibility( View.INVISIBLE );
				}

				for (int i = 0; i < oldViews; i++) {
					View lastView = views.get( views.size() - 1 );
					lastView.setVisibility(View.INVISIBLE);
					gContainer.removeView( lastView );
					views.remove( views.size() - 1 );
					
					
					notifyDataSetChanged();
				}
			}
			
			// The last page starts GONE until displayCall makes its content visible.
			if (views.size() > 0) {
				views.get( views.size() - 1 )
					.findViewById(R.id.global_view)
					.setVisibility(View.GONE);
			}
		}
		
		private ArrayList<View> views = new ArrayList<View>();
		public int addView(View v)                  { return addView(v, views.size()); }
		public int addView(View v, int position)    { views.add(position, v); notifyDataSetChanged(); return position; }
		public View getView(int position)    { return views.get(position); }

		/**
		 * Runs once after setNeedFinishUpdate: clamps curCall to the child count, selects it and
		 * fills the pages. The flag is cleared first, so the refresh below does not loop.
		 */
		@Override public void finishUpdate(ViewGroup container) {
			
			gContainer = container;
			
			if(isFinishUpdate) {
				isFinishUpdate = false;
				
				ViewPager vpager = mContainer.getViewPager();
				if (vpager.getChildCount() <= curCall) {
					curCall = vpager.getChildCount() - 1;
				}
				
				mContainer.getViewPager().setCurrentItem(curCall);

				refreshCallList(getResources());
			}
			
			isFinishUpdate = false;
			super.finishUpdate(container);
		}

	    @Override public boolean isViewFromObject(View view, Object o) {
	        return view == o;
	    }
		 
		boolean isFinishUpdate = false;
		public void setNeedFinishUpdate() {
			isFinishUpdate = true;
		}
	}

    private static class CallUiState {
        /**
         * Static, so the dialler flag is shared by every CallUiState, while the statistics flag
         * belongs to each state.
         */
        private static boolean isDialerShown;
        boolean isDialerShown() {
            return isDialerShown;
        }

        CallUiState setDialerShown(boolean dialerShown) {
            InCallFragment.CallUiState.isDialerShown = dialerShown;
            return this;
        }

        private boolean isStatisticsShown;

        boolean isStatisticsShown() {
            return isStatisticsShown;
        }

        CallUiState setStatisticsShown(boolean statisticsShown) {
            isStatisticsShown = statisticsShown;
            return this;
        }
    }

	/**
	 * A new state is not stored until saveCallUiState.
	 */
	private CallUiState getCurrentCallUiStateOrNewUiState() {
		CallUiState callUiState = getCurrentCallUiStateOrNull();
		if (callUiState == null) {
			return new CallUiState();
		}
		return callUiState;
	}

	private CallUiState getCallUiStateOrNewUiState(CTICall call) {
		CallUiState callUiState = getCallUiStateOrNull(call);
		if (callUiState == null) {
			return new CallUiState();
		}
		return callUiState;
	}

	private CallUiState getCurrentCallUiStateOrNull() {
		try {
			String currentCallId = getCurrentCallIdStr();
			// An out-of-range index gives an empty id, which is still looked up.
			return currentCallId != null ? callUiState.get(currentCallId) : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private CallUiState getCallUiStateOrNull(CTICall call) {
		try {
			String callId = getCallIdStr(call);
			CallUiState callUiState = null;
			// Empty ids are not looked up.
			if (!TextUtils.isEmpty(callId)) {
				callUiState = InCallFragment.this.callUiState.get(callId);
			}
			return callUiState;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns an empty string when there is no call at curCall.
	 */
	private String getCurrentCallIdStr() {
		try {
			CTICall[] calls = LinphoneManager.getCallsLp();
			if (calls != null && calls.length > curCall) {
				return LinphoneManager.getCallIdStr(calls[curCall]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private CTICall getCurrentCall() {
		try {
			CTICall[] calls = LinphoneManager.getCallsLp();
			if (calls != null && calls.length > curCall) {
				return calls[curCall];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String getCallIdStr(CTICall call) {
		try {
			return LinphoneManager.getCallIdStr(call);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Stored under the current call id, which is empty when no call is selected.
	 */
	private void saveCallUiState(CallUiState callUiState) {
		String callId = getCurrentCallIdStr();
		this.callUiState.put(callId, callUiState);
	}

	/**
	 * Without a saved state nothing changes; otherwise the statistics panel of the call's page and
	 * the dialler follow the saved flags.
	 */
	private void checkCallUiState(CTICall call) {
		CallUiState callUiState = getCallUiStateOrNull(call);
		if (callUiState == null) {
			return;
		}

		View callView = getViewPagerChildViewFor(call);

		if (callView != null) {
			if (callUiState.isStatisticsShown()) {
                showCallStatistic(callView.findViewById(R.id.call_statistic));
            } else {
                hideCallStatistic(callView.findViewById(R.id.call_statistic));
            }
		}

		if (callUiState.isDialerShown()) {
			showDialler();
		} else {
			hideDialler();
		}
	}

	private void checkCallUiState() {
		CTICall call = getCurrentCall();
		if (call != null) {
			checkCallUiState(call);
		}
	}

	/**
	 * Pages are matched by the call id of the call tagged in displayCall.
	 */
	private View getViewPagerChildViewFor(CTICall call) {
		for (int i = 0; i < mContainer.getViewPager().getChildCount(); i++) {
			View pager = mContainer.getViewPager().getChildAt(i);
			if (pager.getTag() instanceof CTICall) {
				CTICall ctiCall = (CTICall) pager.getTag();
				if (getCallIdStr(ctiCall).equals(getCallIdStr(call))) {
					return pager;
				}
			}
		}
		return null;
	}

	private void notifyListenersCallSuspended() {
        for(CallConditionListener listener : callConditionListeners.values()) {
            listener.onCallSuspended();
        }
    }

    private void notifyListenersCallContinued() {
        for(CallConditionListener listener : callConditionListeners.values()) {
            listener.onCallContinued();
        }
    }

    /**
     * The first listener for a given id is kept; later ones are ignored.
     */
    private void addCallConditionListener(CallConditionListener c) {
        int id = c.getId();
        if (!callConditionListeners.containsKey(id)) {
            callConditionListeners.put(id,c);
        }
    }

    interface CallConditionListener {
        int getId();
        void onCallSuspended();
        void onCallContinued();
    }

    @Override
    public void onCallEncryptionChanged(Call call, boolean encrypted, String authenticationToken) {

    }
}

/*
 * Entry activity that starts or reconnects to the app's service and hands off to LinphoneActivity.
 * onCreate records the start time and honours an isHide extra by moving the task back. It turns a
 * data URI into a call or a stored offline number. Then it either finishes, calls onServiceReady
 * directly, or starts the service and polls until it is ready. onServiceReady starts the PBX and,
 * after 100 ms, opens LinphoneActivity and relaunches any pending push call. A 10-second fallback
 * opens LinphoneActivity if it is still absent, then finishes.
 */
package org.linphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.cti.App;
import com.belribex.cti.ChatActivity;
import com.belribex.cti.util.LogsManager;
import com.belribex.cti.util.PhoneUtilsKt;

import java.net.URLDecoder;

import org.linphone.gcm.GCMUtils;
import org.linphone.oldmediastream.Log;

public class LauncherActivityBase extends AppCompatActivity {
	private static LauncherActivityBase instance;
	/**
	 * Wall-clock milliseconds of the latest onCreate; clear() resets it to 0.
	 */
	private static long lastStartTime=0;
	public boolean isPaused=false;

	private Handler mHandler;
	private ServiceWaitThread mThread;
	public static long getLastStartTime() {
		return lastStartTime;
	}

	public static void clear() {
		lastStartTime = 0;
	}

	public static LauncherActivityBase getInstance(){
		return instance;
	}
	@Override
	public void finish() {
		super.finish();
		Log.d("LinphoneLauncherActivity finish()");
		// The static reference is dropped in finish, not in onDestroy.
		instance=null;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogsManager.enableWritingLogsToFileDependingOnUserPreferences();
		instance = this;
		Log.d("LinphoneLauncherActivity->onCreate()");
		lastStartTime=System.currentTimeMillis();

		// The hide flag is reset on each launch and set again only from a true isHide extra.
		GCMUtils.clearHideStart();
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.getBoolean("isHide", false)) {
				GCMUtils.setHideStart(true);
			}
		}

		// A hidden start goes to the background with no animation, unless an incoming push call
		// has to be shown.
		if(GCMUtils.isHideStart() && !GCMUtils.isNeedShowIncomingPushCall()) {
			Log.d("LinphoneLauncherActivity HideStart");
			overridePendingTransition(0, 0);
			moveTaskToBack(true);
		}

		Uri uri = getIntent().getData();
		if (uri != null) {
			if(ChatActivity.getInstance()!=null){
				ChatActivity.getInstance().finish();
			}
				String address = uri.getEncodedSchemeSpecificPart();
				try {
					// URLDecoder turns a literal '+' into a space, so it is escaped first: "+123"
					// becomes "%2B123", which decodes back to "+123". Decoding errors keep the raw
					// address.
					address = address.replace("+", "%2B");
					address = URLDecoder.decode(address, "UTF-8");
				} catch (Exception e) {
				}
				if (address != null) {
					String addr = LinphoneUtils.getUsernameFromAddress(address);
					String addr2 = PbxHelper.normalizeNumber(addr);
					// The call is placed at once only when the main activity and the core both
					// exist. Otherwise the number is stored through setNumberOffline.
					if (LinphoneActivity.isInstanciated()
							&& LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
						try {
							PhoneUtilsKt.call(this, LinphoneUtils.getUsernameFromAddress(addr2), addr2, LinphoneUtils.getUsernameFromAddress(addr));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						GCMUtils.setNumberOffline(addr2);
					}
				}
		}

		// Passing null means no saved instance state is restored.
		super.onCreate(null);
		new Log(getResources().getString(R.string.app_name),!getResources().getBoolean(R.bool.disable_every_log));

		try{
			if (LinphoneActivity.isInstanciated()){
				LinphoneActivity.instance();
				LinphoneActivity.newIntent(getIntent(), 0);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		try{
			// When the service is ready but the main activity is not running, the launcher opens
			// it and returns early. This skips the fallback timer and the observer-service start.
			if (LinphoneService.isReady() && LinphoneManager.isInstanciated() && !LinphoneActivity.isInstanciated()){
				startActivity(new Intent(this,LinphoneActivity.class));
				finish();
				return;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		mHandler=new Handler();
		// Fallback that runs after 10000 ms. It opens LinphoneActivity only if the launcher is not
		// paused and that activity is absent, and it finishes the launcher in every case.
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				try{
					if (!isPaused && !LinphoneActivity.isInstanciated()){
						startActivity(new Intent(LauncherActivityBase.this,LinphoneActivity.class));
					}

				}catch (Exception e){
					try{
					e.printStackTrace();}catch (Exception t){
						t.printStackTrace();
					}
				}
				try{
					finish();
				}catch (Exception e){
					e.printStackTrace();
				}
			}}, 10000);
		// Three paths: the main activity exists, so finish; only the service is ready, so continue
		// at once; neither, or a restart is flagged, so start the service and wait.
		if(!GCMUtils.isRestartAPP() && (LinphoneActivity.isInstanciated() ||  LinphoneService.isReady()) && LinphoneManager.isInstanciated()) {
			android.util.Log.i("GCMTest", "LinphoneLauncherActivity 000");
			if(LinphoneActivity.isInstanciated()){
				android.util.Log.i("GCMTest", "LinphoneLauncherActivity 001");
				if(GCMUtils.isNeedStartIncomingPushCall()){
					IncomingCallFragment.startPushIncomingCall(this);
				}
				finish();
			}else {
				android.util.Log.i("GCMTest", "LinphoneLauncherActivity 002");
				if(GCMUtils.isNeedStartIncomingPushCall()){
					IncomingCallFragment.startPushIncomingCall(this);
				}
				onServiceReady();
			}
		}else {
				android.util.Log.i("GCMTest", "LinphoneLauncherActivity 003");
			if(GCMUtils.isNeedStartIncomingPushCall()){
				IncomingCallFragment.startPushIncomingCall(this);
			}
			try{
				if (!LinphoneService.isReady()) {
					LinphoneService.start(this);
				}
			}catch (Exception e){
				e.printStackTrace();
				finish();
		return;
			}
			mThread = new ServiceWaitThread();
			mThread.start();
		}
		if(!App.getInstance().isObserverServiceReady()){
			App.getInstance().startObserverService();
		}
	}


	/**
	 * mHandler is created in onCreate before any path reaches this method.
	 */
	protected void onServiceReady() {
		try{
			if(LinphoneManager.isInstanciated()){
				LinphoneManager.getInstance().startPBX(false);
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!isPaused) {
						startActivity(new Intent()
							.setClass(LauncherActivityBase.this, LinphoneActivity.class)
							.setData(getIntent().getData())
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
					android.util.Log.i("GCMTest", "LinphoneLauncherActivity 004");
					// Any open IncomingNotifiCallActivity is closed before the push call is
					// started again, so the two screens do not overlap.
					if (GCMUtils.isNeedStartIncomingPushCall()) {
						android.util.Log.i("GCMTest", "onServiceReady: isNeedStartIncomingPushCall");
						if (IncomingNotifiCallActivity.isInstanciated()) {
							IncomingNotifiCallActivity.instance().finish();
						}
						IncomingCallFragment.startPushIncomingCall(LauncherActivityBase.this);
					}
				}}, 100);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		// isPaused stops the delayed runnables from starting activities while the launcher is in
		// the background.
		isPaused=false;
		super.onResume();
	}
	@Override
	protected void onPause() {
		isPaused=true;
		super.onPause();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private class ServiceWaitThread extends Thread {
		public void run() {
			// Polls every 30 ms. An interrupt is turned into a RuntimeException.
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			// Moves back to the thread that created mHandler before calling onServiceReady.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onServiceReady();
				}
			});
			mThread = null;
		}
	}
}

/*
 * Full-screen incoming-call screen for a call announced by push. onCreate closes at once unless
 * GCMUtils reports a pending push call; otherwise it connects the answer and decline items of a
 * DrawNumpad to this activity. onResume fills in the caller's number, name and avatar from
 * GCMUtils. Taps arrive through onDIClickEvent, which stops the ringing and then either answers
 * through GCMUtils and shows a blocking progress dialog, or declines and finishes. A static
 * instance lets other code, such as the launcher, find and close the screen.
 */
package org.linphone;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belribex.R;
import com.belribex.cti.util.glide.GliderExtKt;

import org.linphone.gcm.GCMUtils;
import org.linphone.ui.AvatarWithShadow;
import org.linphone.ui.DrawNumpad;

public class IncomingNotifiCallActivity extends AppCompatActivity implements View.OnClickListener, DrawNumpad.DrawItemClickListener {
	/**
	 * Set in onCreate and onResume. onDestroy clears it only while it still points at this object,
	 * so destroying an older screen does not erase a newer one.
	 */
	private static IncomingNotifiCallActivity instance;

	private DrawNumpad numpad;
	private Handler mHandler=new Handler();
	protected DrawNumpad.DrawItem answerButton, declineButton;
	private TextView mNumberView, mNameView;
	private AvatarWithShadow mPictureView;
	private DrawNumpad.DrawItem answer_button_video;

	public static IncomingNotifiCallActivity instance() {
		return instance;
	}

	public static final boolean isInstanciated() {
		return instance != null;
	}
 
	/**
	 * With auto-unlock on, the window shows over the lock screen. Otherwise show-when-locked is
	 * cleared and the keyguard is asked to dismiss instead. Both paths turn the screen on and keep
	 * it on.
	 */
	public void updateWindowFlags() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (LinphonePreferences.instance() != null && LinphonePreferences.instance().isAutoUnlockScreen()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 	|
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When no push call is pending, the activity finishes before any layout is inflated, so
		// none of the view fields are set.
		if(!GCMUtils.isNeedStartIncomingPushCall()){
			finish();
			return;
		}
		setContentView(R.layout.incoming_notif);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.i("GCMTest", "IncomingNotifiCallActivity: onCreate");
		instance=this;
		numpad = findViewById(R.id.numpad);
		numpad.setMode(2);

		mNameView=findViewById(R.id.incoming_caller_name);
		mNumberView=findViewById(R.id.incoming_caller_number);

		mPictureView = findViewById(R.id.incoming_picture);
		updateWindowFlags();

		answerButton = numpad.getViewById("answerIncoming");
		answerButton.setVisible(true);
		answerButton.setOnClickListener(this);
		declineButton = numpad.getViewById("hangUpIncoming");
		declineButton.setText("\uf00d");
		declineButton.setOnClickListener(this);
		declineButton.setVisible(true);

		answer_button_video = numpad.getViewById("answer_button_video");
		answer_button_video.setOnClickListener(this);
		// The video item stays hidden but still has the listener, and its id is still matched in
		// onDIClickEvent.
		answer_button_video.setVisible(false);
	}
	@Override
	protected void onResume() {
		super.onResume();
		instance=this;
		// Caller details are read from GCMUtils on each resume. When no number was received, the
		// views are left as they are.
		if(GCMUtils.getReceivedNumber()!=null){
			GliderExtKt.loadAvatar(mPictureView.getView(),GCMUtils.getReceivedNumber());
			try{
				mNumberView.setText(GCMUtils.getReceivedNumber());
				mNameView.setText(GCMUtils.getName());
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(isFinishing()){

		}
	}

  @Override
  protected void onDestroy() {
    if (pd != null) {
      pd.dismiss();
      pd = null;
    }
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

	@Override
	public void onClick(View v) {
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Volume-down consumes the key only while ringing, which it silences. Otherwise the
			// key falls through to default handling.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (GCMUtils.isRingin()) {
					GCMUtils.stopRingin();
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_BACK ||keyCode == KeyEvent.KEYCODE_HOME) {
				GCMUtils.clearNeedStartIncomingPushCall();
				GCMUtils.stopRingin();
				GCMUtils.clearAllFlags();
				finish();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return super.onKeyDown(keyCode, event);
	}

	private ProgressDialog pd;
	/**
	 * Returns early when a dialog already exists, so repeated answer taps do not stack dialogs.
	 * The dialog cannot be cancelled and is dismissed in onDestroy.
	 */
	private void showProgress(){
		if(pd!=null){
			return;
		}
		Log.i("GCMTest", "showProgress()");
		pd=new ProgressDialog(this);
		pd.setMessage("Please wait...");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}
	@Override
	public void onDIClickEvent(String id) {
		if(id==null){
			return;
		}
		Log.i("GCMTest", "onDIClickEvent id:"+id);
		// Ringing stops for any non-null id, even one that matches neither button.
		GCMUtils.stopRingin();
		if(id.equals(answerButton.getId())||id.equals(answer_button_video.getId())){
			if(mHandler==null){
				return;
			}
			// Answering is posted to the main-thread handler. The progress dialog is shown even
			// when answerNum throws.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try{
						GCMUtils.answerNum();
					}catch (Exception e){
						e.printStackTrace();
					}
					showProgress();
				}
			});
		}else if(id.equals(declineButton.getId())){
			// Declining tells GCMUtils, resets its flags and closes the screen without a progress
			// dialog.
			GCMUtils.declineNum();
			GCMUtils.clearAllFlags();
			finish();
		}
	}

	@Override
	public void onDILongClickEvent(String id) {

	}
	@Override
	public void finish() {
		Log.i("GCMTest", "finish()");
		super.finish();
	}
}

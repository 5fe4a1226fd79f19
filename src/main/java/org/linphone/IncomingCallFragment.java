package org.linphone;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.belribex.R;
import com.belribex.cti.ChatConnector;
import com.belribex.cti.data.incomming_calls.IncomingCallManager;
import com.belribex.cti.data.incomming_calls.IncomingCallState;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.deviceevent.DeviceInfo;
import com.belribex.cti.service.deviceevent.DeviceInfoKt;
import com.belribex.cti.ui.incomingcall.AnswerDeclineButtonsFragment;
import com.belribex.cti.ui.incomingcall.IncomingCallViewModel;
import com.belribex.cti.ui.incomingcall.OnAnswerListener;
import com.belribex.cti.util.DialogUtilsKt;
import com.belribex.cti.util.PermissionsManager;
import com.belribex.cti.util.glide.GliderExtKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.linphone.core.Call;
import org.linphone.core.MediaDirection;
import org.linphone.core.RegistrationState;
import org.linphone.gcm.GCMUtils;
import org.linphone.oldmediastream.Log;
import org.linphone.ui.LinphoneSliders;

public class IncomingCallFragment extends Fragment implements LinphoneSliders.LinphoneSliderTriggered,  OnAnswerListener {

	private static final String TAG = "IncomingCallFragment";
	private Handler mHandler = new Handler();
	private ImageView mPictureView;
	private TextView mNameView;
	private TextView mNumberView;
	private static IncomingCallFragment instance;
	private CTICall mCall;
	private ImageView video_picture;
	private View progress_bar;
	CompositeDisposable compositeDisposable = new CompositeDisposable();
	private boolean isCallContinuityCallWaiting;
	private boolean isPushIncomingCall = false;


	private Runnable ceRunnable;
	private Runnable finishDelay;

	public static IncomingCallFragment getInstance() {
		return instance;
	}

	public static void start(Context ctx) {
		ctx.startActivity(new Intent().setClass(ctx, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static void startPushIncomingCall(Context ctx) {
		ctx.startActivity(new Intent().setClass(ctx, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("IsPushIncomingCall", true));
	}
	
	public static IncomingCallFragment instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.incoming, container, false);
		return view;
	}

	AnswerDeclineButtonsFragment answerDeclineButtonsFragment;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("IncomingCallFragment->onActivityCreated activity: "+getActivity());
		super.onActivityCreated(savedInstanceState);

		instance = this;

		incomingCallVM = new ViewModelProvider(this).get(IncomingCallViewModel.class);

		Intent data = getActivity().getIntent();
		if (data != null) {
			String action = data.getStringExtra("org.linphone.ANSWER_CALL_ACTION");
			if (action != null) {
				if ("org.linphone.ANSWER_CALL_ACTION".equals(action)) {
					isAutoAnswer = true;
					IncomingCallManager.INSTANCE.answerCurrentCall();
				} else if ("org.linphone.HANGUP_CALL_ACTION".equals(action)) {
					isAutoDecline = true;
				}
			}
		}

		Bundle extra = null;
		if (getActivity().getIntent() != null) {
			extra = getActivity().getIntent().getExtras();
		}
		isPushIncomingCall = (extra != null && extra.containsKey("IsPushIncomingCall"))? extra.getBoolean("IsPushIncomingCall") : GCMUtils.isNeedShowIncomingPushCall();

		Log.d("IncomingCallFragment->onActivityCreated isSipDisableMode: "+ LinphonePreferences.instance().isSipDisableMode()
				+ ", isPushIncomingCall: "+isPushIncomingCall + ", isAutoAnswer: "+isAutoAnswer+", isAutoDecline: "+isAutoDecline);

		View view = getView();

		progress_bar = view.findViewById(R.id.progress_bar);
		ProgressBar progressBar = view.findViewById(R.id.progress_bar_);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#0091ea"), PorterDuff.Mode.SRC_IN);
		mNameView = view.findViewById(R.id.incoming_caller_name);
		mNumberView = view.findViewById(R.id.incoming_caller_number);

		mPictureView = view.findViewById(R.id.incoming_picture);
		video_picture = view.findViewById(R.id.video_picture);

		answerDeclineButtonsFragment = (AnswerDeclineButtonsFragment)getChildFragmentManager().findFragmentById(R.id.answerDeclineFragment);
		answerDeclineButtonsFragment.setOnAnswerListener(this);

		initialize();

		compositeDisposable.add(IncomingCallManager.INSTANCE.getIncomingCallStatePublisher()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((IncomingCallState incomingCallState) -> {
					switch (incomingCallState) {
						case INCOMING_HIDE:
							finish();
							break;
						case INCOMING_WAIT_SIP:
							showProgress();
							break;
						case INCOMING_ACTIVITY_BY_SIP:
							onConnectEvent();
							break;
						default:
							break;
					}
				}, throwable -> {
					Log.e(throwable);
				})
		);
	}

	private boolean isPresentActiveSipCalls() {
		if (LinphoneManager.getLc() == null) return false;
		return LinphoneManager.getLc().getCallsNb() > 0;
	}

	private boolean isSipConnected() {
		if (!LinphoneManager.isInstanciated()) return false;
		return  LinphoneManager.getInstance().getCurState() == RegistrationState.Ok;
	}

	public void onConnectEvent() {
		Log.d("IncomingCallFragment->onConnectEvent");
		if(ceRunnable == null) {
			ceRunnable = new Runnable() {
				@Override
				public void run() {
					onConnect();
				}
			};
		}
		mHandler.removeCallbacks(ceRunnable);
		if (isPresentActiveSipCalls() || LinphoneManager.getXmppCallsCount() > 0) {
			onConnect();
		} else if(isSipConnected() || ChatConnector.isXmppConnected()) {
			mHandler.postDelayed(ceRunnable,1500);
		}
	}

	private void onConnect() {
		Log.d(
				"IncomingCallFragment->onConnect isPushIncomingCall: "+isPushIncomingCall
						+", isSipConnected: "+isSipConnected()
						+", isXmppConnected: "+ChatConnector.isXmppConnected()
		);
		if(!isSipConnected() && !ChatConnector.isXmppConnected()) return;
		if(isPushIncomingCall) {
			isPushIncomingCall = false;
			initialize();
			updateResume();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		updateResume();
		Context context = getContext();
		if (isAnswered && context != null && PermissionsManager.isRecordAudioPermissionGranted(context)) {
			IncomingCallManager.INSTANCE.answerCurrentCall();
		}
	}

	private void initialize() {
		Log.d("IncomingCallFragment->initialize");
		if(finishDelay!=null)mHandler.removeCallbacks(finishDelay);
		Log.d("LinphoneManager.isInstanciated: "+LinphoneManager.isInstanciated());
		if (LinphoneManager.isInstanciated()) {
			Log.d("LinphoneManager.getLastState(): "+LinphoneManager.getInstance().getCurState());
		} else {
			Log.d("LinphoneManager.getLastState(): None");
		}
		if(!isPushIncomingCall) {
			if(LinphoneActivity.isInstanciated()) {
				LinphoneActivity.instance().setIncallHide(false);
			}

			initCallForSipDisabledMode();
			try {
				CTICall call = null;
				if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
					for (CTICall lc : LinphoneUtils.getLinphoneCalls()) {
						if (Call.State.IncomingReceived == LinphoneManager.getState(lc)) {
							call = lc;
							break;
						}
					}
				}

				if(call != null) {
					LinphoneManager.CallParamContainer.CallParams params = LinphoneManager.getRemoteParam(call);
					MediaDirection direction = params.getVideoDirection();

					// video answer only when the remote side can receive our video
					if (params != null && params.videoEnabled() && direction != MediaDirection.RecvOnly && direction != MediaDirection.Inactive && direction != MediaDirection.Invalid) {
						answerDeclineButtonsFragment.setAnswerText("\uefe7");
					} else {
						answerDeclineButtonsFragment.setAnswerText("\uefee");
					}
				}

				try {
					// intercom call: auto-answer after the delay given in the Call-Info header
					LinphoneManager.CallParamContainer.CallParams params = LinphoneManager.getRemoteParam(call);
					String callInfo = params.getCustomHeader("Call-Info");
					if (callInfo != null && callInfo.contains("sip:wildixgw") && callInfo.contains("answer-after") && LinphonePreferences.instance().isAcceptIntercom()) {
						String parts[] = callInfo.split(";");
						long delay = 0;
						for (String part : parts) {
							if (part.contains("answer-after")) {
								delay = Long.parseLong(part.split("=")[1]);
								delay*=1000;
								break;
							}
						}
						if (callInfo.contains("force")) {
							LinphoneManager.getInstance().answerDelay(call, delay, true);
						} else if(!LinphoneManager.isActiveCall()) {
							LinphoneManager.getInstance().answerDelay(call, delay, true);
						}
						return;
					}
				}catch(Exception e){
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (!GCMUtils.isNeedShowIncomingPushCall()) {
				finish();
				return;
			} else {
				initCallForSipDisabledMode();
			}
		}
	}

	private void initCallForSipDisabledMode() {
		if (!LinphonePreferences.instance().isSipDisableMode()) return;
		try {
			Call call = LinphoneManager.getInstance().getCurrentCall();
			mCall = (call instanceof CTICall ? (CTICall)call : null);
			if (mCall == null) {
				// no current call, unfreeze the app
				incomingCallVM.unfreezeApp();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateUi() {
		if (isCallContinuityCallWaiting) {
			progress_bar.setVisibility(View.GONE);
		}
		setEnabledSliders(shouldEnableAnswerButton());
		updateCallContinuityAnswer();
	}

	public void updateCallContinuityAnswer() {
		if (isCallContinuityCallWaiting && getEnabledSliders()) {
			isCallContinuityCallWaiting = false;
			answerCallContinuity();
		}
	}

	private void setEnabledSliders(boolean enabled) {
		answerDeclineButtonsFragment.setEnabled(enabled);
	}

	private boolean getEnabledSliders() {
		return answerDeclineButtonsFragment.getEnabled();
	}

	private boolean shouldEnableAnswerButton() {
		android.util.Log.d(TAG, "shouldEnableAnswerButton(): isProgressShown: "+isProgressShown());
		if (isProgressShown()) return false;
		if (LinphonePreferences.instance().isSipDisableMode()) {
			boolean enableAnswerButton = false;
			if(LinphoneManager.isInstanciated()) {
				List<DeviceInfo> devicesInfo = LinphoneManager.getInstance().getDevicesInfo();
				if(devicesInfo != null && devicesInfo.size() > 0) {
					if (devicesInfo.size() != 1 || !DeviceInfoKt.isCurrentDevice(devicesInfo.get(0))) {
						enableAnswerButton = true;
					}
				}
				android.util.Log.d(TAG, "shouldEnableAnswerButton(): sip disabled, enableAnswerButton: "+enableAnswerButton);
			}
			return enableAnswerButton;
		}
		return true;
	}

	private boolean isProgressShown() {
		return progress_bar != null && progress_bar.getVisibility() == View.VISIBLE;
	}

	private void updateResume() {
		Log.d("IncomingCallFragment->updateResume(isPushIncomingCall): "+isPushIncomingCall);
		if(!isPushIncomingCall) {
			try {
				CTICall call = null;
				if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
					for (CTICall lc : LinphoneUtils.getLinphoneCalls()) {
						if (Call.State.IncomingReceived == LinphoneManager.getState(lc)) {
							call = lc;
							break;
						}
					}
				}
				if (call != null && call != mCall) {
					mCall = call;
				}

				if (mCall == null) {
					initCallForSipDisabledMode();
				}

				if(mCall == null) {
					if (!LinphonePreferences.instance().isSipDisableMode()) {
						Log.e("Couldn't find incoming call");
						if (!LinphoneActivity.isInstanciated()) {
							startActivity(new Intent(getActivity(), LinphoneActivity.class));
						}
						finish();
					}
					return;
				}

				if(lastCall == mCall && incomingStreamImage != null && LinphoneManager.getInstance().getVideoAvatarUrl(mCall) != null){
					video_picture.setImageBitmap(incomingStreamImage);
					if(video_picture.getVisibility() != View.VISIBLE) {
						video_picture.setVisibility(View.VISIBLE);
					}
					if(mPictureView.getVisibility() != View.INVISIBLE) {
						mPictureView.setVisibility(View.INVISIBLE);
					}
				}

				LinphoneManager.CallParamContainer.Address address = LinphoneManager.getRemoteAddress(mCall);
				String wdxContact = LinphoneManager.getInstance().getRosterName(address.asStringUriOnly());
				if (wdxContact != null) {
					address.setDisplayName(wdxContact);
					InCallFragment.putPai(address.asStringUriOnly(), wdxContact);
				} else if (address.getDisplayName() != null && !address.getDisplayName().isEmpty()){
					InCallFragment.putPai(address.asStringUriOnly(), address.getDisplayName());
				}

				if (wdxContact == null && (address.getDisplayName() == null || address.getDisplayName().isEmpty())) {
					String pAi = InCallFragment.getPai(address.asStringUriOnly());
					if (pAi != null && !pAi.isEmpty()) {
						address.setDisplayName(pAi);
					} else {
						LinphoneUtils.findUriPictureOfContactAndSetDisplayName(address.asStringUriOnly(), getActivity().getContentResolver());
						if (address.getDisplayName() != null && !address.getDisplayName().isEmpty()) {
							InCallFragment.putPai(address.asStringUriOnly(), address.getDisplayName());
						}
					}
				}

				GliderExtKt.loadAvatar(mPictureView, LinphoneUtils.getUsernameFromAddress(address.asStringUriOnly()));

				if (wdxContact != null)
					mNameView.setText(wdxContact);
				else
					mNameView.setText(address.getDisplayName());

				String addressString = LinphoneUtils.getUsernameFromAddress(address.asStringUriOnly());
				if (!addressString.contentEquals(mNameView.getText()))
					mNumberView.setText(addressString);

				startVideoStreamView();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			String number = getCallerNumberForPushCall();
			String name = getCallerNameForPushCall();
			if(number != null){
				GliderExtKt.loadAvatar(mPictureView, LinphoneUtils.getUsernameFromAddress(number));

				try {
					mNumberView.setText(number);
					mNameView.setText(name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		updateUi();
	}

	private String getCallerNumberForPushCall() {
		String callNumber = GCMUtils.getReceivedNumber();
		if (TextUtils.isEmpty(callNumber)) callNumber = GCMUtils.getLastNumber();

		if (TextUtils.isEmpty(callNumber)) {
			if(mCall != null) {
				if (mCall.getCallInfoPtr() != null) {
					callNumber = mCall.getCallInfoPtr().getPhoneNumber();
				}
			}
		}
		return callNumber;
	}

	private String getCallerNameForPushCall() {
		String callName = GCMUtils.getName();
		if (TextUtils.isEmpty(callName)) callName = GCMUtils.getLastName();
		if (TextUtils.isEmpty(callName)) {
			if(mCall != null) {
				if (mCall.getCallInfoPtr() != null) {
					callName = mCall.getCallInfoPtr().getName();
				}
			}
		}
		return callName;
	}

	private Timer incomingStreamTimer;
	private void stopVideoStreamView() {
		if(incomingStreamTimer != null) {
			incomingStreamTimer.cancel();
		}
		incomingStreamTimer = null;
	}

	private boolean isNeedStopImageStream(){
		Call call;
		String strVideoUrl;
		try {
			call = LinphoneManager.getInstance().getCurrentCall();
			strVideoUrl = LinphoneManager.getInstance().getVideoAvatarUrl(call);
			if (call != null && (strVideoUrl != null) && !strVideoUrl.isEmpty() && (LinphoneManager.getState(call) == Call.State.IncomingReceived)) {
				return false;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return true;
	}

	private static Bitmap incomingStreamImage;
	private static CTICall lastCall;
	private void startVideoStreamView() {
		if(incomingStreamTimer == null){
			incomingStreamTimer = new Timer();
		}else {
			return;
		}
		final Timer streamTimer = incomingStreamTimer;

		// poll the caller's video avatar as a stream of still frames
		streamTimer.schedule(new TimerTask() {
			boolean isLoading = false;
			long lastFrameTime = 0;
			@Override
			public void run() {
				if(isNeedStopImageStream()){
					if(incomingStreamTimer == streamTimer) incomingStreamTimer = null;
					streamTimer.cancel();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(video_picture.getVisibility() == View.VISIBLE){
								video_picture.setVisibility(View.INVISIBLE);
							}
							if(mPictureView.getVisibility() != View.VISIBLE){
								mPictureView.setVisibility(View.VISIBLE);
							}
						}
					});
				} else if(!isLoading) {
					isLoading = true;
					new Thread(new Runnable() {
						long startFrameTime = 0;
						@Override
						public void run() {
							if (IncomingCallFragment.this.isNeedStopImageStream()) return;
							try {
								startFrameTime = System.currentTimeMillis();
								Glide.with(getContext())
										.asBitmap().load(LinphoneManager.getInstance().getVideoAvatarUrl(mCall))
										.signature(new ObjectKey(System.currentTimeMillis()))
										.into(
												new CustomTarget<Bitmap>() {
													@Override
													public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
														if (mCall != null) {
															incomingStreamImage = resource;
															lastCall = mCall;
															mHandler.post(new Runnable() {
																@Override
																public void run() {
																	// drop frames older than the one already shown
																	if (startFrameTime >= lastFrameTime) {
																		Call.State state = LinphoneManager.getState(mCall);
																		if (state == Call.State.IncomingReceived
																				|| state == Call.State.Connected
																				|| state == Call.State.StreamsRunning) {

																			video_picture.setImageBitmap(resource);
																			if (video_picture.getVisibility() != View.VISIBLE) {
																				video_picture.setVisibility(View.VISIBLE);
																			}
																			if (mPictureView.getVisibility() != View.INVISIBLE) {
																				mPictureView.setVisibility(View.INVISIBLE);
																			}
																			lastFrameTime = startFrameTime;
																		}
																	}
																}
															});
														}
													}

													@Override
													public void onLoadCleared(Drawable placeholder) {

													}
												});
							} catch (Exception e) {
								e.printStackTrace();
							}
							isLoading = false;
						}
					}).start();
				}
			}
		}, 0, 667);
	}

	@Override
	public void onPause() {
		instance = null;

		super.onPause();
		if (LinphoneManager.isInstanciated()) {
			LinphoneManager.getInstance().disableRinging(false);
		}
		if (!isPushIncomingCall) {
			stopVideoStreamView();
		}
		dismissCallContinuityDialog();
		Log.i("onPause IncomingCallFragment");
	}

	@Override
	public void onDestroy() {
		compositeDisposable.dispose();
		super.onDestroy();
	}

	private void dismissCallContinuityDialog() {
		if (callContinuityDialog != null && callContinuityDialog.isShowing()) {
			callContinuityDialog.dismiss();
			callContinuityDialog = null;
		}
	}

	private void decline() {
		try {
			mCall.terminate();
		}
		catch (Exception e){
			e.printStackTrace();
			GCMUtils.declineNum();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionsManager.processPermissionsResult(this, requestCode, permissions, grantResults, new PermissionsManager.OnPermissionGrantedListener() {
			@Override
			public void onRecordAudioPermissionGranted(PermissionsManager.GrantResult result) {
				switch (result) {
					case GRANTED:
						IncomingCallManager.INSTANCE.answerCurrentCall();
						break;
					case DENIED:
						declineAction();
						break;
				}
			}
		});
	}

	@Override
	public void onLeftHandleTriggered() {
		IncomingCallManager.INSTANCE.answerCurrentCall();
	}

	@Override
	public void onRightHandleTriggered() {
		IncomingCallManager.INSTANCE.declineCurrentCall();
	}

	public void finish() {
		if(getActivity() != null && getActivity() instanceof IncomingCallActivity) {
			getActivity().finish();
		}
		else if(LinphoneActivity.instance() != null) {
			LinphoneActivity.instance().finishIncomingCallScreen();
		}
	}

	private void showProgress() {
		setEnabledSliders(false);

		android.util.Log.i("GCMTest", "showProgress()");
		progress_bar.setVisibility(View.VISIBLE);
	}

	private void answerCallContinuity() {
		if (mCall == null) {
			isCallContinuityCallWaiting = true;
			showProgress();
			return;
		}
		String currentDeviceId = LinphonePreferences.instance().getGenerateCallTypeDeviceId();
		try {
			if (LinphonePreferences.instance().getCallTupe() == 6
					&& !TextUtils.isEmpty(currentDeviceId)
					&& LinphoneManager.isInstanciated()
					&& LinphoneManager.getInstance().isCallContinuityDeviceActive(currentDeviceId)) {
				ObserverService.instance.sendAnswerCallEvent(mCall.getCallInfoPtr().getChannel(), currentDeviceId);
			} else {
				showCallContinuityDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Dialog callContinuityDialog;

	private void showCallContinuityDialog() {
		if (LinphoneManager.isInstanciated()
				&& LinphoneManager.getInstance().getDevicesInfo() != null) {
			callContinuityDialog =
					DialogUtilsKt.showCallContinuityChooserDialog(getActivity(), LinphoneManager.getInstance().getDevicesInfo(),
							new Function1<DeviceInfo, Unit>() {
								@Override
								public Unit invoke(DeviceInfo deviceInfo) {
									Log.i("device chosen to answer a call: " + deviceInfo + ", mCall: " + String.valueOf(mCall));
									try {
										if(ObserverService.instance != null && mCall != null) {
											LinphonePreferences.instance().setGenerateCallContinuityDeviceInfo(deviceInfo);
											ObserverService.instance.sendAnswerCallEvent(mCall.getCallInfoPtr().getChannel(), deviceInfo.getId());
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									return null;
								}
							});

		}
	}

	private boolean isCallContinuityMode() {
		return LinphonePreferences.instance().isSipDisableMode();
	}

	private boolean isAnswered = false;
	private boolean isAutoAnswer = false;
	private boolean isAutoDecline = false;
	private IncomingCallViewModel incomingCallVM;

	@Override
	public void answerAction() {
		isAnswered = true;
		if (!isCallContinuityMode()) {
			if (PermissionsManager.checkAndRequestRecordAudio(this)) {
				IncomingCallManager.INSTANCE.answerCurrentCall();
			}
		} else {
			answerCallContinuity();
		}
	}

	@Override
	public void declineAction() {
		IncomingCallManager.INSTANCE.declineCurrentCall();
	}
}

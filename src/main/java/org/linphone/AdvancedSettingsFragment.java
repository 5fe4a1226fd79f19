/*
 * Drives the advanced settings screen. onCreateView inflates the layout, reads LinphonePreferences
 * and the device state into each control, then attaches listeners. Every switch toggle goes
 * through onCheckedChanged and every row click through onClick; both write preferences or
 * AdvancedSettingsRepository and log an analytics event. Switches that need a runtime permission
 * may defer their final state to onRequestPermissionsResult, and telecom screens report back
 * through onActivityResult. The static instance and the echo-calibration listener are tied to the
 * resumed state: onResume sets and registers them, and onPause clears them.
 */
package org.linphone;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.belribex.R;
import com.belribex.cti.callredirection.CallRedirectionRole;
import com.belribex.cti.core.ui.ActionSheetDialogBuilder;
import com.belribex.cti.data.Version;
import com.belribex.cti.data.analytics.Analytics;
import com.belribex.cti.data.analytics.AnalyticsEvent;
import com.belribex.cti.data.config.Acl;
import com.belribex.cti.data.config.AdvancedSettingsRepository;
import com.belribex.cti.data.config.TurnMode;
import com.belribex.cti.ui.feedback.RateDialog;
import com.belribex.cti.ui.settings.advanced.AdvancedSettingsViewModel;
import com.belribex.cti.ui.widget.SwitchButton;
import com.belribex.cti.util.DialogUtilsKt;
import com.belribex.cti.util.LogsManager;
import com.belribex.cti.util.PbxCapabilities;
import com.belribex.cti.webrtc.WebRtc;

import java.util.List;

import kotlin.Unit;

import org.koin.java.KoinJavaComponent;
import org.linphone.core.Core;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.oldmediastream.Log;

public class AdvancedSettingsFragment extends Fragment implements View.OnClickListener, SwitchButton.OnCheckedChangeListener,
													LinphoneManager.EcCalibrationListener {
	/**
	 * Set in onResume and cleared in onPause, so getInstance returns non-null only while this
	 * fragment is resumed.
	 */
	private static AdvancedSettingsFragment instance;
	/**
	 * Assigned in onCreateView and never cleared here, so it can outlive the visible screen,
	 * unlike instance.
	 */
	public static AdvancedSettingsFragment instanceAlt;

	private Analytics analytics;

	/**
	 * Kept as a field because onRequestPermissionsResult must set it once the camera request with
	 * code 216 completes.
	 */
	private SwitchButton initVideoCheckBox;
	private SeekBar mMicGain;
	private TextView micGainVal;
	private SwitchButton enable_echo_cancelation;
	/**
	 * Assigned only when the PBX supports WebRTC and null otherwise, so every use must check for
	 * null.
	 */
	private SwitchButton enableWebRtcSwitch;
	private View send_log_divider, send_log;
	private View notifications;

	private View send_call_status_text_container, send_call_status_status_container;
	private TextView send_call_status_text, send_call_status_status_val;
	private SwitchButton send_call_status;
	private SwitchButton autostart_video;
	private SwitchButton connection_service;
	private SwitchButton call_redirection_service;
	private TextView send_geolocation;
	/**
	 * Assigned only on API 23 and above; onResume and updateSettingsByAcl guard it with the same
	 * condition or a null check.
	 */
	private SwitchButton dndSwitch;
	private TextView compress_send_image_state;
	private TextView turn_mode_state;
	private View dndAccess;
	private AdvancedSettingsViewModel viewModel;
	private View call_redirection_service_container;

	/**
	 * Request code for the system telecom account screen. onActivityResult does not compare
	 * against it and reacts to any result.
	 */
	private int ENABLE_ACCOUNT_REQWEST = 115;

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the fragment. The
	 * log-sending thread posts UI updates back through it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Views hidden while SIP mode is disabled; updateSipModeDependentViews walks this array.
	 */
	private final int[] sipModeDependentViewIds = {
			R.id.rlEchoCancellerContainer,
			R.id.llEchoTestContainer
	};
	/**
	 * Captured once when the fragment is constructed. The null checks in onCreateView, onClick and
	 * onCheckedChanged guard against it being absent.
	 */
	private LinphonePreferences mPrefs = LinphonePreferences.instance();
	
	public static AdvancedSettingsFragment getInstance() {
		return instance;
	}

	@Override
	public void onAttach(Context context) {
		// Resolved before any listener can fire, because almost every handler below logs through
		// this field.
		analytics = KoinJavaComponent.get(Analytics.class);
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.prefs_advanced, container, false);
		instanceAlt = this;
		// Scoped to this fragment, so the ViewModel survives configuration changes but not removal
		// of the fragment.
		viewModel = new ViewModelProvider(this).get(AdvancedSettingsViewModel.class);
		
		final View backgroundSIP_cintainer  = view.findViewById(R.id.backgroundSIP_cintainer);
		view.findViewById(R.id.backToSettings).setOnClickListener(this);
		send_log = view.findViewById(R.id.send_log);
		send_log.setOnClickListener(this);
		send_log_divider = view.findViewById(R.id.send_log_divider);
		
		SwitchButton debugCheckBox = view.findViewById(R.id.debugCheckBox);
		debugCheckBox.setOnCheckedChangeListener(this);
		
		SwitchButton animationCheckBox = view.findViewById(R.id.animationCheckBox);
		animationCheckBox.setOnCheckedChangeListener(this);

		SwitchButton disableSipMode = view.findViewById(R.id.sbDisableSipMode);
		disableSipMode.setOnCheckedChangeListener(this);
		
		// The WebRTC row is shown only when the PBX supports it. The switch starts from the
		// current WebRTC availability.
		if (PbxCapabilities.webRtcSupported()) {
			enableWebRtcSwitch = view.findViewById(R.id.enableWebRtcCheckBox);
			enableWebRtcSwitch.setChecked(WebRtc.available());
			enableWebRtcSwitch.setOnCheckedChangeListener(this);
			view.findViewById(R.id.containerWebRtcPref).setVisibility(View.VISIBLE);

			final List<CTICall> callsList = LinphoneManager.getCallsList();
			// Locks the switch while any call exists, so the media stack cannot change in the
			// middle of a call.
			if(callsList != null && !callsList.isEmpty()) {
				enableWebRtcSwitch.setEnabled(false);
			}
		}

		// With WebRTC active, the echo test, mic gain, DSCP and firewall-bypass rows do not apply
		// and are hidden.
		if (WebRtc.available()) {
			hideLinphonePrefs(view);
		}
		
		initVideoCheckBox = view.findViewById(R.id.initVideoCheckBox);
		initVideoCheckBox.setOnCheckedChangeListener(this);
		
		SwitchButton vibrations = view.findViewById(R.id.vibrations);
		vibrations.setOnCheckedChangeListener(this);

		SwitchButton auto_unlock_screen = view.findViewById(R.id.auto_unlock_screen);
		auto_unlock_screen.setOnCheckedChangeListener(this);

		SwitchButton proximity_sensor = view.findViewById(R.id.proximity_sensor);
		proximity_sensor.setOnCheckedChangeListener(this);

		view.findViewById(R.id.echo_test).setOnClickListener(this);
		view.findViewById(R.id.push_test).setOnClickListener(this);

		view.findViewById(R.id.give_feedback).setOnClickListener(this);

		// Native call integration needs API 23, so the row is removed on older devices; the switch
		// is still looked up below.
		if (Build.VERSION.SDK_INT < 23) {
			view.findViewById(R.id.connection_service_container).setVisibility(View.GONE);
		}

		connection_service = view.findViewById(R.id.connection_service);
		connection_service.setOnCheckedChangeListener(this);

		call_redirection_service = view.findViewById(R.id.call_redirection_service);
		call_redirection_service.setOnCheckedChangeListener(this);

		SwitchButton accept_intercom = view.findViewById(R.id.accept_intercom);
		accept_intercom.setOnCheckedChangeListener(this);

		view.findViewById(R.id.compress_send_image).setOnClickListener(this);
		view.findViewById(R.id.turn_mode).setOnClickListener(this);
		compress_send_image_state = view.findViewById(R.id.compress_send_image_state);
		turn_mode_state = view.findViewById(R.id.turn_mode_state);

		send_call_status_status_container = view.findViewById(R.id.send_call_status_status_container);
		send_call_status_status_container.setOnClickListener(this);

		send_call_status_text_container = view.findViewById(R.id.send_call_status_text_container);
		send_call_status_text = view.findViewById(R.id.send_call_status_text);
		send_call_status_status_val = view.findViewById(R.id.send_call_status_status_val);

		// The call-status rows appear only when the PBX reports HTTP phone status support.
		if (!mPrefs.isHTTPPhoneStatusSupported()) {
			view.findViewById(R.id.send_call_status_container).setVisibility(View.GONE);
		}

		send_call_status = view.findViewById(R.id.send_call_status);
		send_call_status.setOnCheckedChangeListener(this);

		SwitchButton mic_agc = view.findViewById(R.id.mic_agc);
		mic_agc.setOnCheckedChangeListener(this);

		mMicGain = view.findViewById(R.id.micGain);
		// Progress 0 to 10 maps to gain (progress - 2) * 2, which gives -4 to 16 dB in steps of 2.
		mMicGain.setMax(10);
		micGainVal = view.findViewById(R.id.micGainVal);

		SwitchButton backgroundSIP = view.findViewById(R.id.backgroundSIP);
		backgroundSIP.setOnCheckedChangeListener(this);

		autostart_video = view.findViewById(R.id.autostart_video);
		autostart_video.setOnCheckedChangeListener(this);

		SwitchButton function_keys = view.findViewById(R.id.function_keys);
		function_keys.setOnCheckedChangeListener(this);

		view.findViewById(R.id.send_report).setOnClickListener(this);

		SwitchButton enable_connected_status = view.findViewById(R.id.enable_connected_status);
		enable_connected_status.setOnCheckedChangeListener(this);

		
		notifications = view.findViewById(R.id.notifications);
		notifications.setOnClickListener(this);

		enable_echo_cancelation = view.findViewById(R.id.enable_echo_cancelation);
		enable_echo_cancelation.setOnCheckedChangeListener(this);

		// On API 26 and above the connected-status toggle is removed. The notifications row, which
		// opens the system notification settings, is shown in its place.
		if (android.os.Build.VERSION.SDK_INT >= 26){
			view.findViewById(R.id.enable_connected_status_container).setVisibility(View.GONE);
			view.findViewById(R.id.enable_connected_status_separator).setVisibility(View.GONE);
			notifications.setVisibility(View.VISIBLE);
		}
		
		// The DND row is shown only where notification policy access exists, from API 23.
		if (Build.VERSION.SDK_INT >= 23) {
			dndAccess = view.findViewById(R.id.dnd_access);
			dndAccess.setVisibility(View.VISIBLE);

			dndSwitch = view.findViewById(R.id.dnd_switch);
			dndSwitch.setOnCheckedChangeListener(this);
		}

		SwitchButton dscpCheckBox;

		if (mPrefs != null) {
			// Inverse of the slider mapping. A stored gain of 6 gives 6 / 2 + 2 = 5; moving the
			// slider back to 5 gives (5 - 2) * 2 = 6.
			mMicGain.setProgress((int)(mPrefs.getMicGainF() / 2) + 2);
			micGainVal.setText(String.valueOf((int)mPrefs.getMicGainF()));

			// Attached after the initial setProgress, so loading the stored value does not write
			// it back or log an event.
			mMicGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					try {
						// Fires for both user and programmatic changes. Any exception while
						// storing the gain, updating the label or applying it to the core is
						// printed and ignored, so a failure can leave the label and the core out
						// of step.
						int gain = ((seekBar.getProgress() - 2) * 2);
						AdvancedSettingsRepository.setMicGain(gain);
						// The label is read back from preferences rather than from the computed
						// gain, so it shows what was actually stored.
						micGainVal.setText(String.valueOf((int)mPrefs.getMicGainF()));
						LinphoneManager.getLc().setMicGainDb(mPrefs.getMicGainF());
						analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "MicGain", gain));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			dscpCheckBox = view.findViewById(R.id.dscpCheckBox);
			dscpCheckBox.setOnCheckedChangeListener(this);
			
			animationCheckBox.setChecked(mPrefs.areAnimationsEnabled());
			debugCheckBox.setChecked(mPrefs.isDebugEnabled());
			disableSipMode.setChecked(mPrefs.isSipDisableMode());
			updateSipModeDependentViews(view, mPrefs.isSipDisableMode());
			
			// Shown as on only when video calling is enabled as well, even if the initiate-video
			// preference alone is true.
			initVideoCheckBox.setChecked(mPrefs.shouldInitiateVideoCall() && mPrefs.isVideoEnabled());
			vibrations.setChecked(mPrefs.isVibrationOn());
			auto_unlock_screen.setChecked(mPrefs.isAutoUnlockScreen());
			proximity_sensor.setChecked(mPrefs.isProximitySensorEnable());

			boolean isConnectionService = LinphonePreferences.isConnectionServiceOn();
			connection_service.setChecked(isConnectionService);

			call_redirection_service_container = view.findViewById(R.id.call_redirection_service_container);
			// The redirection row needs both native call support and the availability of the
			// system call redirection role.
			call_redirection_service_container.setVisibility(
					isConnectionService
							&& CallRedirectionRole.isCallRedirectionRoleAvailable(requireContext())
							? View.VISIBLE : View.GONE
			);
			// Shown as on only when the app has enabled redirection and still holds the role; a
			// role revoked in system settings shows as off.
			call_redirection_service.setChecked(CallRedirectionRole.isCallRedirectionEnabled(requireContext())
					&& CallRedirectionRole.isCallRedirectionHeld(requireContext()));
			accept_intercom.setChecked(mPrefs.isAcceptIntercom());

			// The run-in-background row is shown only when the new push message mode is active.
			if (LinphonePreferences.isNewPushMessage(getContext())) {
				backgroundSIP_cintainer.setVisibility(View.VISIBLE);
			}
			else {
				backgroundSIP_cintainer.setVisibility(View.GONE);
			}
			
			send_call_status.setChecked(mPrefs.isSendCallStatus());
			// The status picker and text rows follow the switch, matching the logic in
			// onSwichSendStatus.
			if (send_call_status.isChecked()) {
				send_call_status_status_container.setVisibility(View.VISIBLE);
				send_call_status_text_container.setVisibility(View.VISIBLE);
			}
			else {
				send_call_status_status_container.setVisibility(View.GONE);
				send_call_status_text_container.setVisibility(View.GONE);
			}

			send_call_status_text.setText(mPrefs.getSendMobileCallTextStatus());
			send_call_status_status_val.setText(mPrefs.getSendMobileCallStatusString());

			// Persists the status text on every edit. There is no separate save step for this
			// field.
			send_call_status_text.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					mPrefs.setSendMobileCallTextStatus(s.toString());
				}
			});
			
			// The AGC preference is stored as an int, and only the value 1 counts as enabled.
			mic_agc.setChecked(mPrefs.isEnableAutomaticGainControl() == 1);
			
			dscpCheckBox.setChecked(mPrefs.isUseDSCPPBX());

			backgroundSIP.setChecked(AdvancedSettingsRepository.isRunInBackgroundEnabled(requireContext()));
			autostart_video.setChecked(mPrefs.isAutostartIncomingVideo());
			function_keys.setChecked(mPrefs.isFunctionKeysEnabled());

			// DSCP from the PBX needs both SIP and RTP values. If either is null or empty, the row
			// is hidden, by the same test as displayLinphonePrefs.
			if (LinphoneManager.getInstance().mDetails.getSipDscp() == null
					|| LinphoneManager.getInstance().mDetails.getRtpDscp() == null
					|| LinphoneManager.getInstance().mDetails.getSipDscp().isEmpty()
					|| LinphoneManager.getInstance().mDetails.getRtpDscp().isEmpty())
				view.findViewById(R.id.dscpContainer).setVisibility(View.GONE);

			// The listener is attached after setChecked, so loading the saved value does not
			// trigger the logout and re-authorization in onCheckedChanged.
			SwitchButton mUsePbxLanAddressWhenAvailable = view.findViewById(R.id.use_pbx_lan_address_when_available);
			mUsePbxLanAddressWhenAvailable.setChecked(mPrefs.isUsePbxLanAddressWhenAvailable());
			mUsePbxLanAddressWhenAvailable.setOnCheckedChangeListener(this);

			enable_connected_status.setChecked(mPrefs.isEnableConnectedStatus());
		}
		

		// These run after the controls are populated, because updateSettingsByAcl only disables
		// controls whose state has already been set.
		updateImgeQualTextStatus();
		updateTurnTextStatus();
		updateLogButton();
		updateSettingsByAcl(view);
		return view;
	}

	/**
	 * Leaves every control editable when the ACL grants PREDEFINED_ADVANCED_MOBILE_SETTINGS or the
	 * PBX is older than the repository's minimum version. Otherwise it disables a fixed set of
	 * controls without hiding them, and their current values stay visible.
	 */
	private void updateSettingsByAcl(View view) {
		final Acl acl = Acl.retrieve();
		final Version pbxVersion =  Version.parse(LinphonePreferences.instance().getPBXVersion());
		// compareTo > 0 means the minimum version is newer than the parsed PBX version, so the
		// lock applies only to sufficiently new PBXs.
		if(acl.canset(Acl.CanSet.PREDEFINED_ADVANCED_MOBILE_SETTINGS) || AdvancedSettingsRepository.getMinPbxVersion().compareTo(pbxVersion) > 0) {
			return;
		}
		// These switches exist only when WebRTC is supported / on API 23+
		if (enableWebRtcSwitch != null) {
			enableWebRtcSwitch.setEnabled(false);
		}
		send_call_status.setEnabled(false);
		connection_service.setEnabled(false);
		call_redirection_service.setEnabled(false);
		if (dndSwitch != null) {
			dndSwitch.setEnabled(false);
		}
		view.findViewById(R.id.sbDisableSipMode).setEnabled(false);
		view.findViewById(R.id.turn_mode).setEnabled(false);
		view.findViewById(R.id.micGain).setEnabled(false);
		view.findViewById(R.id.backgroundSIP).setEnabled(false);
	}

	
	/**
	 * The send-log row is shown only while debug logging is on, since log files are written only
	 * in that mode.
	 */
	private void updateLogButton()
	{
		if(mPrefs.isDebugEnabled()){
			send_log.setVisibility(View.VISIBLE);
			send_log_divider.setVisibility(View.VISIBLE);
		} else {
			send_log.setVisibility(View.GONE);
			send_log_divider.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stored values are 0 for low, 1 for standard and 2 for high. Any other value leaves the label
	 * unchanged.
	 */
	private void updateImgeQualTextStatus() {
		int q = LinphonePreferences.instance().getImageQuality();
		if (q == 2) {
			compress_send_image_state.setText(R.string.high);
		}
		else if (q == 0) {
			compress_send_image_state.setText(R.string.low);
		}
		else if (q == 1) {
			compress_send_image_state.setText(R.string.standard);
		}
	}
	
	/**
	 * Stored values are 0 for auto, 1 for on and 2 for off. Any other value leaves the label
	 * unchanged.
	 */
	private void updateTurnTextStatus() {
		int mode = LinphonePreferences.instance().getTurnMode();
		if (mode == 0) {
			turn_mode_state.setText(R.string.turn_mode_auto);
		}
		else if (mode == 1) {
			turn_mode_state.setText(R.string.turn_mode_on);
		}
		else if (mode == 2) {
			turn_mode_state.setText(R.string.turn_mode_off);
		}
	}
	
	@Override
	public void onPause() {
		// Cleared first so that other screens stop reaching this fragment through getInstance
		// while it is not visible.
		instance = null;
		if(LinphoneManager.isInstanciated()) {
			// Paired with the registration in onResume so that calibration results are not
			// delivered to a paused fragment.
			LinphoneManager.getInstance().removeEchoTestListener(this);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;

		// Refreshes the ongoing notification on API 26 and above, where its channel settings can
		// be changed from this screen.
		if (Build.VERSION.SDK_INT >= 26 && LinphoneService.isReady())
			LinphoneService.instance().updateNotification(LinphoneActivity.class);

		if(LinphoneManager.isInstanciated()) {
			LinphoneManager.getInstance().addEchoTestListener(this);
		}
		// Re-read on every resume, because echo calibration or another screen can change this
		// preference.
		enable_echo_cancelation.setChecked(LinphonePreferences.instance().isEchoCancellationEnabled());
		if (Build.VERSION.SDK_INT >= 23) {
			final NotificationManager notificationManager = (NotificationManager) requireActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			// If policy access was revoked outside the app, the stored DND flag is cleared so that
			// the preference and the switch agree.
			if (notificationManager == null || !notificationManager.isNotificationPolicyAccessGranted()) {
				mPrefs.setDndAccess(false);
				dndSwitch.setChecked(false);
			} else {
				dndSwitch.setChecked(mPrefs.isDndAccessed());
			}
		}
	}

	public void onBack() {
		try {
			// Pops up to and including the ADVANCED_SETTINGS back-stack entry. Any exception, such
			// as the fragment being detached, is printed and ignored.
			getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.ADVANCED_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// There is no return after this branch, so a back click still runs the checks below and
		// schedules comitFix.
		if (id == R.id.backToSettings) {
			onBack();
		}
		
		if (mPrefs != null) {
			// Clicks on send_log, compress_send_image and turn_mode return early and skip the
			// comitFix post at the end. Every other click schedules it.
			if (id == R.id.send_log) {
				handleSendLogs();
				return;
			}
			if (id == R.id.compress_send_image) {
				onShowImageCompressDialog();
				return;
			}
			if (id == R.id.turn_mode) {
				onShowTurnModeDialog();
				return;
			}
			if (id == R.id.echo_test) {
				LinphoneActivity.instance().startEcCalibration();
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "CalibrateEchocancellation"));
			}
			if (id == R.id.push_test) {
				LinphoneActivity.instance().chackPush(false);
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "TestPushNotifications"));
			}
			if (id == R.id.give_feedback) {
				RateDialog.instance(false).show(getFragmentManager(), RateDialog.TAG);
			}
			if (id == R.id.send_call_status_status_container) {
				// The chosen list position is stored as the status index, and the label is then
				// refreshed from preferences.
				CallTypeDialog dialog = new CallTypeDialog(getContext(), 14);
				dialog.setOnDialogClickListener(new CallTypeDialog.OnDialogClickListener() {
					@Override
					public void onClickEvent(int callType, int position) {
						mPrefs.setSendMobileCallStatus(position);
						send_call_status_status_val.setText(mPrefs.getSendMobileCallStatusString());
					}

					@Override
					public void onCallClick(int callType, String number) { }
				});
				dialog.show();
			}
			if (v.getId() == R.id.send_report) {
				SendReportDialog dialog = new SendReportDialog(getContext());
				// Keeps the soft keyboard hidden when the report dialog opens.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
			if (v.getId() == R.id.notifications) {
				Intent intent = new Intent();
				// Uses the raw action and extra strings to open this app's notification settings
				// page.
				intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
				startActivity(intent);
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "Notifications"));
			}

			// Posted rather than called directly, so comitFix runs after the current click has
			// been handled.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mPrefs.comitFix();
				}
			});
		}
	}

	/**
	 * The Kotlin callback receives the description the user typed and must return Unit.INSTANCE.
	 */
	private void handleSendLogs() {
		DialogUtilsKt.showSendLogsDialog(requireContext(), description -> {
			sendLogs(description);
			return Unit.INSTANCE;
		});
	}

	/**
	 * Disables the button and shows a modal, non-cancellable progress dialog. The upload runs on a
	 * plain thread, and cleanup is posted back through mHandler. Because the upload is wrapped in
	 * its own try, the button is re-enabled and the dialog dismissed even when sending fails.
	 */
	private void sendLogs(String description) {
		send_log.setEnabled(false);
		final ProgressDialog progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getString(R.string.wait));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LogsManager.sendLogsToEmail(description);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								send_log.setEnabled(true);
								progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Dispatches on the switch id. Most branches save a preference, apply it live where possible
	 * and log an analytics event; the mic_agc, function_keys and enable_connected_status branches
	 * log nothing.
	 */
	@Override
	public void onCheckedChanged(SwitchButton view, boolean isChecked) {
    	
		int id = view.getId();
		if (mPrefs != null) {
			if (id == R.id.debugCheckBox) {
				mPrefs.setDebugEnabled(isChecked);
				// Enables writing logs to file together with the preference, then refreshes the
				// parent settings screen and the send-log row.
				LogsManager.enableWritingLogsToFile(isChecked);
				if (SettingsFragment.getInstance() != null) {
					SettingsFragment.getInstance().updateFragment();
				}
				updateLogButton();
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "Debug", isChecked));
			}
			else if (id == R.id.sbDisableSipMode) {
				onDisableSipModeChanged(isChecked);
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "DisableSipMode", isChecked));
			}
			else if (id == R.id.enableWebRtcCheckBox) {
				onEnableWebRtcChanged(isChecked);
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "UseWebRTC", isChecked));
			}
			else if (id == R.id.initVideoCheckBox) {
				// The preference is written here only when checkAndRequestPermission returns
				// false. Otherwise the result for request code 216 in onRequestPermissionsResult
				// sets both the switch and the preference.
				if(isChecked) {
					LinphoneActivity.instance();
					if (!LinphoneActivity.checkAndRequestPermission(Manifest.permission.CAMERA, 216, getActivity())) {
						mPrefs.setInitiateVideoCall(true);
					}
				} else {
					mPrefs.setInitiateVideoCall(false);
				}
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "InitVideo", isChecked));
			}
			else if (id == R.id.animationCheckBox) {
				mPrefs.setAnimationsEnabled(isChecked);
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "Animation", isChecked));
			}
			else if (id == R.id.vibrations) {
				mPrefs.setVibrationOn(isChecked);
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "Vibration", isChecked));
			}
			else if (id == R.id.auto_unlock_screen) {
				mPrefs.setAutoUnlockScreen(isChecked);
				try {
					// Reapplies the activity's window flags immediately, so the unlock behaviour
					// takes effect without a restart. Any exception is printed and ignored.
					LinphoneActivity.instance().updateWindowFlags();
				} catch (Exception e) {
					e.printStackTrace();
				}
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "AutoUnlockScreen", isChecked));
			}
			else if (id == R.id.proximity_sensor) {
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "ProximitySensor", isChecked));
				viewModel.setProximitySensorEnabled(isChecked);
			}
			else if (id == R.id.accept_intercom) {
				mPrefs.setAcceptIntercom(isChecked);
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "AcceptIntercom", isChecked));
			}
			else if (id == R.id.autostart_video) {
				// Same pattern as initVideoCheckBox, using request code 217.
				if(isChecked) {
					LinphoneActivity.instance();
					if (!LinphoneActivity.checkAndRequestPermission(Manifest.permission.CAMERA, 217, getActivity())) {
						mPrefs.setAutostartIncomingVideo(true);
					}
				} else {
					mPrefs.setAutostartIncomingVideo(false);
				}
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "AutostartVideo", isChecked));

			}
			else if (id == R.id.send_call_status) {
				// Turning call status on needs READ_PHONE_STATE. Without it, the method asks for
				// the permission and returns before saving anything or logging.
				if (isChecked) {
					int res = LinphoneManager.getContext().getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE,
							LinphoneManager.getContext().getPackageName());

					Log.i("[Permission] Phone state permission is " + (res != PackageManager.PERMISSION_GRANTED ? "denied" : "granted"));

					if (res != PackageManager.PERMISSION_GRANTED) {
						LinphoneActivity.instance();
						LinphoneActivity.checkAndRequestPhoneStateSendStatus(getActivity());
						return;
					}
				}

				onSwichSendStatus();
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "UserCallStatus", isChecked));

			}
			else if (id == R.id.mic_agc) {
				mPrefs.enableAutomaticGainControl(isChecked ? 1 : 0);
			}
			else if (id == R.id.connection_service) {
				// Native call support needs CALL_PHONE. If it is missing, the method requests it
				// and returns, and the 213 branch of onRequestPermissionsResult finishes the
				// change.
				if (isChecked) {
					int res = LinphoneManager.getContext().getPackageManager().checkPermission(Manifest.permission.CALL_PHONE,
							LinphoneManager.getContext().getPackageName());
					Log.i("[Permission] Phone state permission is " + (res != PackageManager.PERMISSION_GRANTED ? "denied" : "granted"));

					if (res != PackageManager.PERMISSION_GRANTED) {
						LinphoneActivity.instance();
						LinphoneActivity.checkAndRequestPhoneCall(getActivity());
						return;
					}
				} else {
					// Turning native calls off also releases call redirection, on Android Q and
					// above, and hides its row, because redirection depends on it.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						CallRedirectionRole.setCallRedirectionEnabled(requireContext(), false);
					}
					call_redirection_service.setChecked(false);
					call_redirection_service_container.setVisibility(View.GONE);
				}

				// Reached when the switch is turned off, or turned on with the permission granted.
				// requestEnablePhoneAccaunt handles both states.
				requestEnablePhoneAccaunt();
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "NativeCallSupport", isChecked));

			}
			else if (id == R.id.call_redirection_service) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The call redirection role exists only from Android Q, so older devices store
					// nothing.
					AdvancedSettingsRepository.setCallRedirectionEnabled(requireContext(), isChecked);
				}
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "CallViaBelribex", isChecked));
			}
			else if (id == R.id.function_keys) {
				mPrefs.setFunctionKeysEnabled(isChecked);
				// Updates the dialer's function keys at once if it exists; otherwise only the
				// preference changes.
				if (DialerContainer.instance() != null) {
					if (isChecked) DialerContainer.instance().enableFk(); else DialerContainer.instance().disableFk();
				}
			}
			else if (id == R.id.dscpCheckBox) {
				mPrefs.setUseDSCPPBX(isChecked);
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "UseDSCPFromPbx", isChecked));
			}
			else if (id == R.id.backgroundSIP) {
				AdvancedSettingsRepository.setRunInBackground(requireContext(), isChecked);
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "RunInBackground", isChecked));
			}
			else if (id == R.id.use_pbx_lan_address_when_available) {
				mPrefs.setUsePbxLanAddressWhenAvailable(isChecked);
				// Reauthorize to apply new value
				LinphoneManager.getInstance().pbxUpdatedClear();
				final Core lc = LinphoneManager.getLc();
				if (lc != null) {
					lc.logOut();
				}
				new Thread(new Runnable() {
					@Override
					public void  run() {
						try {
							LinphoneManager.getInstance().authorize(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "UsePbxLanAddress", isChecked));
			}
			else if (id == R.id.enable_connected_status){
				mPrefs.setEnableConnectedStatus(isChecked);
				// Rebuilds the ongoing notification when the service is running, so the
				// connected-status change shows at once.
				if (LinphoneService.isReady()) {
					LinphoneService.instance().updateNotification(LinphoneActivity.class);
				}
			}
			else if (id == R.id.enable_echo_cancelation){
				LinphonePreferences.instance().setEchoCancellation(isChecked);
				Core lc = LinphoneManager.getLc();
				if (lc != null) {
					// Applies the value read back from preferences rather than isChecked, so the
					// core matches what was stored.
					lc.enableEchoCancellation(LinphonePreferences.instance().isEchoCancellationEnabled());
				}
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "EchoCancellation", isChecked));
			}
			else if (id == R.id.dnd_switch){
				setDNDAccess(isChecked);
				analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "DndMode", isChecked));
			}
		}
	}

	/**
	 * Stores the mode, then shows or hides the rows that apply only to the non-WebRTC media stack.
	 */
	private void onEnableWebRtcChanged(final boolean active) {
		AdvancedSettingsRepository.setWebRtc(active);

		if(active) {
			hideLinphonePrefs(getView());
		} else {
			displayLinphonePrefs(getView());
		}
	}

	private void displayLinphonePrefs(View view) {
		// Rebuilds row visibility from the current state. The echo test stays hidden while SIP
		// mode is disabled, and DSCP uses the same null-or-empty test as onCreateView.
		view.findViewById(R.id.llEchoTestContainer).setVisibility(mPrefs.isSipDisableMode() ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.mic_gain_container).setVisibility(View.VISIBLE);
		boolean noDscp = LinphoneManager.getInstance().mDetails.getSipDscp() == null
				|| LinphoneManager.getInstance().mDetails.getRtpDscp() == null
				|| LinphoneManager.getInstance().mDetails.getSipDscp().isEmpty()
				|| LinphoneManager.getInstance().mDetails.getRtpDscp().isEmpty();
		view.findViewById(R.id.dscpContainer).setVisibility(noDscp ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.containerFirewallBypassPref).setVisibility(View.VISIBLE);
	}

	private void hideLinphonePrefs(View view) {
		view.findViewById(R.id.llEchoTestContainer).setVisibility(View.GONE);
		view.findViewById(R.id.mic_gain_container).setVisibility(View.GONE);
		view.findViewById(R.id.dscpContainer).setVisibility(View.GONE);
		view.findViewById(R.id.containerFirewallBypassPref).setVisibility(View.GONE);
	}

	private void onDisableSipModeChanged(boolean newValue) {
		AdvancedSettingsRepository.setSipModeDisabled(newValue);

		updateSipModeDependentViews(getView(), newValue);
	}

	/**
	 * Each listed view is hidden when SIP is disabled. The echo test is also hidden whenever
	 * WebRTC is available: with SIP enabled and WebRTC on, the canceller row is shown and the echo
	 * test is hidden. A null view, such as one passed from getView after the view is destroyed,
	 * does nothing.
	 */
	private void updateSipModeDependentViews(@Nullable View view, boolean isSipDisabled) {
		if (view != null) {
			for (int viewId : sipModeDependentViewIds) {
				view.findViewById(viewId).setVisibility(isSipDisabled ? View.GONE : View.VISIBLE);

				if (viewId == R.id.llEchoTestContainer) {
					int echoTestVisibility = view.findViewById(viewId).getVisibility();
					view.findViewById(viewId)
						.setVisibility(WebRtc.available() ? View.GONE : echoTestVisibility);
				}
			}
		}
	}

	/**
	 * Offers three choices, and one glyph marks the stored value. Each button writes its value at
	 * once. When the sheet is not cancelled, onDismiss refreshes the label and logs the stored
	 * quality.
	 */
	private void onShowImageCompressDialog() {
		int active = LinphonePreferences.instance().getImageQuality();
		new ActionSheetDialogBuilder(this)
				.cancelButton()
				.defaultButton(
						getString(R.string.high),
						active == 2 ? "\uf192" : "\uf10c", () -> {
							LinphonePreferences.instance().setImageQuality(2);
						})
				.defaultButton(
						getString(R.string.standard),
						active == 1 ? "\uf192" : "\uf10c", () -> {
							LinphonePreferences.instance().setImageQuality(1);
						})
				.defaultButton(
						getString(R.string.low),
						active == 0 ? "\uf192" : "\uf10c", () -> {
							LinphonePreferences.instance().setImageQuality(0);
						})
				.onDismiss(cancelled -> {
					if (cancelled) return;
					updateImgeQualTextStatus();
					final String imageQuality = getImageQualityText(LinphonePreferences.instance().getImageQuality());
					analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "ChatImageQuality", imageQuality));
				})
				.build()
				.show();
	}

	/**
	 * Converts the stored quality into the analytics label. Unknown values give an empty string.
	 */
	private String getImageQualityText(int mode) {
		switch (mode) {
			case 2:
				return "high";
			case 1:
				return "standard";
			case 0:
				return "low";
			default:
				return "";
		}
	}

	/**
	 * Same pattern as the image-quality sheet, but writes through AdvancedSettingsRepository with
	 * TurnMode values, and 0, 1 and 2 are read back as auto, on and off.
	 */
	private void onShowTurnModeDialog() {
		int active = LinphonePreferences.instance().getTurnMode();
		new ActionSheetDialogBuilder(this)
				.cancelButton()
				.defaultButton(
						getString(R.string.turn_mode_auto),
						active == 0 ? "\uf192" : "\uf10c", () -> {
							AdvancedSettingsRepository.setTurnMode(TurnMode.Auto);
						})
				.defaultButton(
						getString(R.string.turn_mode_on),
						active == 1 ? "\uf192" : "\uf10c", () -> {
							AdvancedSettingsRepository.setTurnMode(TurnMode.On);
						})
				.defaultButton(
						getString(R.string.turn_mode_off),
						active == 2 ? "\uf192" : "\uf10c", () -> {
							AdvancedSettingsRepository.setTurnMode(TurnMode.Off);
						})
				.onDismiss(cancelled -> {
					if (cancelled) return;
					updateTurnTextStatus();
					final String turnMode = getTurnModeText(LinphonePreferences.instance().getTurnMode());
					analytics.logEvent(new AnalyticsEvent("Settings_Advanced", "FirewallBypass", turnMode));
				})
				.build()
				.show();
	}

	/**
	 * Converts the stored turn mode into the analytics label. Unknown values give an empty string.
	 */
	private String getTurnModeText(int mode) {
		switch (mode) {
			case 0:
				return "auto";
			case 1:
				return "on";
			case 2:
				return "off";
			default:
				return "";
		}
	}

	/**
	 * Saves the switch state through the repository and then shows or hides the status rows to
	 * match.
	 */
	private void onSwichSendStatus () {
		AdvancedSettingsRepository.setSetSendCallStatus(requireContext(), send_call_status.isChecked());

		// The labels are refreshed from preferences only when the switch is on but the preference
		// still reads as not sending.
		if (!mPrefs.isSendCallStatus() && send_call_status.isChecked()) {
			send_call_status_text.setText(mPrefs.getSendMobileCallTextStatus());
			send_call_status_status_val.setText(mPrefs.getSendMobileCallStatusString());
		}
		if (send_call_status.isChecked()) {
			send_call_status_status_container.setVisibility(View.VISIBLE);
			send_call_status_text_container.setVisibility(View.VISIBLE);
		}
		else {
			send_call_status_status_container.setVisibility(View.GONE);
			send_call_status_text_container.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles four request codes. An empty grantResults array, which happens when the request is
	 * interrupted, is treated as a denial and reverts the switch.
	 */
	@Override
	public void onRequestPermissionsResult(int	requestCode,
												 String[]	permissions,
												 int[]		grantResults) {
		switch (requestCode) {
			case 213: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requestEnablePhoneAccaunt();
				} else {
					// Unchecks the switch on denial; the connection_service branch of
					// onCheckedChanged then handles the switch being off.
					connection_service.setChecked(false);
				}
				break;
			}
			case 214: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onSwichSendStatus();
				}
				else {
					send_call_status.setChecked(false);
				}
				break;
			}
			case 216: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Sets both the switch and the preference, because the toggle handler skipped
					// the write while the permission was pending.
					initVideoCheckBox.setChecked(true);
					mPrefs.setInitiateVideoCall(true);
				} else {
					initVideoCheckBox.setChecked(false);
					mPrefs.setInitiateVideoCall(false);
				}
				break;
			}
			case 217: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					autostart_video.setChecked(true);
					mPrefs.setAutostartIncomingVideo(true);
				} else {
					autostart_video.setChecked(false);
					mPrefs.setAutostartIncomingVideo(false);
				}
				break;
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any request code. Native call support is re-checked first, because the user may
		// have left the telecom account disabled.
		final Context context = requireContext();
		final int CALL_REDIRECTION_SETTINGS = 221;

		if (LinphonePreferences.isConnectionServiceOn(context)) {
			final boolean isCallRedirectionRoleAvailable =
					CallRedirectionRole.isCallRedirectionRoleAvailable(context);

			call_redirection_service_container.setVisibility(
					isCallRedirectionRoleAvailable ? View.VISIBLE : View.GONE
			);
		} else {
			// With native calls off, redirection is disabled and its row hidden, and the
			// connection switch is unchecked to match.
			CallRedirectionRole.setCallRedirectionEnabled(context, false);
			call_redirection_service.setChecked(false);
			call_redirection_service_container.setVisibility(View.GONE);
			connection_service.setChecked(false);
		}

		// On return from the redirection settings screen (code 221), the enabled flag and the
		// switch follow whether the role is now held.
		if (requestCode == CALL_REDIRECTION_SETTINGS) {
			final boolean isRedirectionHeld = CallRedirectionRole.isCallRedirectionHeld(context);

			CallRedirectionRole.setCallRedirectionEnabled(context, isRedirectionHeld);
			call_redirection_service.setChecked(isRedirectionHeld);
		}
	}

	/**
	 * When the switch is on, initializes the connection service and opens the system telecom
	 * screen for enabling the phone account. If initialization fails, the failure is thrown into
	 * the shared catch: it saves false, shows a toast and unchecks the switch silently 500 ms
	 * later. When the switch is off, it only saves false.
	 */
	private void requestEnablePhoneAccaunt() {
		if (connection_service.isChecked()) {
			try {
				boolean isSupport = LinphoneManager.getInstance().initConnectionService();
				if(!isSupport) {
					throw new Exception(getString(R.string.connection_service_unsupported));
				}
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
				startActivityForResult(intent, ENABLE_ACCOUNT_REQWEST);
			}
			catch (Exception e) {
				mPrefs.setConnectionService(false);
				Toast.makeText(getContext(), getString(R.string.connection_service_unsupported), Toast.LENGTH_SHORT).show();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						connection_service.setCheckedSilently(false);
					}
				}, 500);
				e.printStackTrace();
			}
		}
		else {
			mPrefs.setConnectionService(false);
		}
	}

	/**
	 * Status and delay are ignored. Only the echo cancellation switch is re-synced, since
	 * calibration can change that preference.
	 */
	@Override
	public void onEcCalibrationStatus(EcCalibratorStatus status, int delayMs) {
		enable_echo_cancelation.setChecked(LinphonePreferences.instance().isEchoCancellationEnabled());
	}

	/**
	 * Saves the requested value first. A confirmation dialog appears only when DND is being turned
	 * on and notification policy access has not been granted yet.
	 */
	private void setDNDAccess(final boolean value) {
		mPrefs.setDndAccess(value);
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			final NotificationManager notificationManager = (NotificationManager) requireActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager == null || notificationManager.isNotificationPolicyAccessGranted() || !value)
				return;

			DialogUtilsKt.showConfirmationDialog(
						getContext(),
                        R.string.dnd_access_title,
                        R.string.dnd_access_text,
                        R.string.not_now,
                        R.string.button_settings,
                        false,
                        () -> {
							// Declining reverts the switch. Choosing settings opens the policy
							// access screen, and onResume re-syncs the switch on return.
							dndSwitch.setChecked(false);
							return null;
						},
                        () -> {
							final Intent settingsIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
					        startActivity(settingsIntent);
							return null;
						}
                );
		}
	}
}

package org.linphone;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.cti.App;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.chat.IChat;
import com.belribex.cti.data.config.AdvancedSettingsRepository;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.xmpp.presence.PresenceLocation;
import com.belribex.cti.ui.contactdetail.ContactDetailsFragment;
import com.belribex.cti.ui.contactdetail.HistoryContactDetailsFragment;
import com.belribex.cti.ui.legalnotice.LegalNoticeFragment;
import com.belribex.cti.util.ContextExtKt;
import com.belribex.cti.util.UiUtilsKt;

import java.util.List;

import org.linphone.chat.common.ObserverActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.oldmediastream.Log;
import org.linphone.setup.SetupActivity;

/**
 * The main screen. A bottom menu switches between the dialer (DialerContainer: dialer, function
 * keys and the call pages), the call history (with voicemail and call groups), the chats and the
 * settings. Settings pages, about, legal notice and the detail screens open above them on the back
 * stack, named by their FragmentsAvailable value. With no account stored, or once the PBX answers
 * 401, it opens the login screen (SetupActivity).
 */
public class LinphoneActivity extends ObserverActivity implements View.OnClickListener,
		DialerContainer.DialerContainerCallback, VideoCallFragment.VideoCallFragmentCallback,
		LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	private static final String TAG = "LinphoneActivity";
	private static final int TRANSFER_REQUEST = 19;
	private static final int PERMISSION_READ_PHONE_STATE_SEND_STATUS = 214;
	private static final int PERMISSION_CALL_PHONE = 213;
	private static final long CHECK_PUSH_TIMEOUT_MS = 30000;
	private static final String TEST_PUSH_ID = "test_push_id";

	private static LinphoneActivity instance;

	/**
	 * True when the PBX firmware plays video in the new call screen. Kotlin reads it as a field,
	 * Java through isNewVodeoCallMode().
	 */
	public static boolean isNewVodeoCallMode = false;
	private static boolean alwaysCallVodeo = false;
	/** When the in-call screen was last left for the dialer. */
	public static long lastIncalActivityBack = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private FragmentsAvailable currentFragment;
	private TextView statusMessageView;
	private View menu, menuDialer, menuHistory, menuChat, menuSettings, menuItemDialer, menuItemDialerFk, menuItemDialerCall;
	private TextView missedChats, missedCalls;
	private boolean incallHide = true;
	private long tmpFlagIgnoreError = 0;
	private ProgressDialog progressDialog;
	private String eventNameChackPush;
	private boolean chackPushSilent;
	private final Runnable chackPushTimeout = new Runnable() {
		@Override
		public void run() {
			if (!TEST_PUSH_ID.equals(eventNameChackPush)) {
				NoServiceDialog dialog = new NoServiceDialog(LinphoneActivity.this, null, null, NoServiceDialog.MODE_NOTIFICATIONS_TIMEOUT);
				dialog.setOnDialogClickListener(new NoServiceDialog.OnDialogClickListener() {
					@Override
					public void onCallClick(int res, LinphoneManager.CallParamContainer.Address callTo) {
						if (res == NoServiceDialog.DLG_RES_YES) {
							openNotificationSettings();
						}
					}
				});
				dialog.show();
			}
		}
	};

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static LinphoneActivity instance() {
		return instance;
	}

	public static Handler getmHandler() {
		return instance != null ? instance.mHandler : null;
	}

	/**
	 * Hands an intent that reached another activity (the launcher) to the running main screen,
	 * after delayMs.
	 */
	public static void newIntent(final Intent intent, int delayMs) {
		if (instance == null || intent == null) return;
		instance.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.setIntent(intent);
					instance.handleIntent(intent);
				}
			}
		}, delayMs);
	}

	public static boolean isNewVodeoCallMode() {
		return isNewVodeoCallMode;
	}

	public static void setNewVodeoCallMode(boolean mode) {
		isNewVodeoCallMode = mode;
	}

	public static boolean isAlwaysCallVodeo() {
		return alwaysCallVodeo;
	}

	public static void setAlwaysCallVodeo(boolean always) {
		alwaysCallVodeo = always;
	}

	/** Colours the status and navigation bars of any of the app's activities. */
	public static void setupOSBars(Activity activity) {
		if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.top_bar_background));
		activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.main_menu_background));
	}

	/** Dismisses the "connecting" progress shown while a call is being placed. */
	public static void hideProgress() {
		final LinphoneActivity a = instance;
		if (a == null) return;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (a.progressDialog != null) {
					a.progressDialog.dismiss();
					a.progressDialog = null;
				}
			}
		});
	}

	/**
	 * Requests the permission when it is not granted yet. Returns true when a request was made;
	 * the result then reaches the activity's fragments with requestCode.
	 */
	public static boolean checkAndRequestPermission(String permission, int requestCode, Activity activity) {
		if (activity == null || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
		return true;
	}

	public static void checkAndRequestPhoneStateSendStatus(Activity activity) {
		checkAndRequestPermission(Manifest.permission.READ_PHONE_STATE, PERMISSION_READ_PHONE_STATE_SEND_STATUS, activity);
	}

	public static void checkAndRequestPhoneCall(Activity activity) {
		checkAndRequestPermission(Manifest.permission.CALL_PHONE, PERMISSION_CALL_PHONE, activity);
	}

	// Presence LEDs: an icon-font circle in the colour of the status; a hollow circle when the
	// colleague is only registered.
	private static void paintLed(TextView led, String glyph, int colorRes) {
		if (led == null) return;
		led.setText(glyph);
		led.setTextColor(ContextCompat.getColor(led.getContext(), colorRes));
	}

	public static void presenceOnline(TextView led) {
		paintLed(led, "\uf111", R.color.presence_online);
	}

	public static void presenceOffline(TextView led) {
		paintLed(led, "\uf111", R.color.presence_offline);
	}

	public static void presenceAway(TextView led, boolean available) {
		paintLed(led, available ? "\uf111" : "\uf10c", R.color.presence_away);
	}

	public static void presenceDnd(TextView led, boolean available) {
		paintLed(led, available ? "\uf111" : "\uf10c", R.color.presence_dnd);
	}

	/** In a meeting: shown in the DND colour with the meeting glyph. */
	public static void presenceMur(TextView led, boolean available) {
		paintLed(led, available ? "\uf0c0" : "\uf10c", R.color.presence_dnd);
	}

	public static void presenceRegistered(TextView led, boolean registered) {
		paintLed(led, registered ? "\uf10c" : "\uf111", registered ? R.color.presence_online : R.color.presence_offline);
	}

	public static void presenceTalking(TextView led) {
		paintLed(led, "\uf095", R.color.red);
	}

	public static void presenceIncoming(TextView led) {
		paintLed(led, "\uf111", R.color.red);
	}

	public static void presenceOnlineRed(TextView led) {
		paintLed(led, "\uf111", R.color.red);
	}

	public static void presenceOnlineYellow(TextView led) {
		paintLed(led, "\uf111", R.color.orange);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setupOSBars(this);
		setContentView(R.layout.main);
		AdvancedSettingsRepository.registerPermissionRequestLaunchers(this);

		statusMessageView = findViewById(R.id.tv_status_message);
		menu = findViewById(R.id.menu);
		menuItemDialer = menu.findViewById(R.id.menuItemDialer);
		menuItemDialerFk = menu.findViewById(R.id.menuItemDialerFk);
		menuItemDialerCall = menu.findViewById(R.id.menuItemDialerCall);
		menuDialer = menu.findViewById(R.id.menuDialer);
		menuHistory = menu.findViewById(R.id.history);
		menuChat = menu.findViewById(R.id.chat);
		menuSettings = menu.findViewById(R.id.settings);
		// Both menu buttons carry their counter under the same id.
		missedCalls = menuHistory.findViewById(R.id.missedChats);
		missedChats = menuChat.findViewById(R.id.missedChats);
		for (View item : new View[]{menuDialer, menuHistory, menuChat, menuSettings}) {
			item.setOnClickListener(this);
		}

		if (!LinphoneService.isReady()) {
			LinphoneService.start(this);
		}

		changeCurrentFragment(FragmentsAvailable.DIALER, null);
		handleIntentLater(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntentLater(intent);
	}

	private void handleIntentLater(final Intent intent) {
		// Posted so that the dialer's pages exist before a call page is put on them.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				handleIntent(intent);
			}
		});
	}

	private void handleIntent(Intent intent) {
		if (intent == null || intent.getExtras() == null) return;
		Bundle extras = intent.getExtras();
		if (extras.getBoolean("ShowIncomingCall", false)) {
			changeCurrentFragment(FragmentsAvailable.DIALER, null);
			if (DialerContainer.instance() != null) DialerContainer.instance().displayIncomingCallFragment();
		} else if (extras.getBoolean("GoToCall", false)
				|| (extras.getBoolean("Notification", false) && LinphoneManager.getCallsNbLp() > 0)) {
			changeCurrentFragment(FragmentsAvailable.DIALER, null);
			if (DialerContainer.instance() != null) DialerContainer.instance().displayInCallFragment();
		} else if (extras.getBoolean("Transfer", false)) {
			onActivityResult(TRANSFER_REQUEST, RESULT_OK, intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		ContextExtKt.saveAppVisibilityFlag(this, true);
		LinphoneManager.addListener(this);
		if (LinphoneManager.isInstanciated()) {
			LinphoneManager.getInstance().unfreezeApp();
		}
		if (LinphoneService.isReady()) {
			LinphoneService.instance().updateNotificationOnResume(LinphoneActivity.class);
		}
		updateWindowFlags();
		if (isGUIBlocked()) {
			OnBlockGUI();
		} else {
			AdvancedSettingsRepository.checkPermissions(this);
		}
		updateMissedChatCount();
		updateMissedCallsCount();
	}

	@Override
	protected void onPause() {
		LinphoneManager.removeListener(this);
		ContextExtKt.saveAppVisibilityFlag(this, false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		AdvancedSettingsRepository.unregisterPermissionRequestLaunchers();
		if (instance == this) instance = null;
		super.onDestroy();
	}

	private boolean isGUIBlocked() {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		return prefs.getBoolean("blockIGUI", true);
	}

	/**
	 * Opens the login screen: with no account stored, or when the PBX refused the session (401).
	 * Callable from any thread.
	 */
	public void OnBlockGUI() {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		prefs.edit().putBoolean("blockIGUI", true).apply();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!SetupActivity.isInstantiated() && !isFinishing()) {
					startActivity(new Intent(LinphoneActivity.this, SetupActivity.class));
				}
			}
		});
	}

	/** Leaves the app: stops its services and closes its screens. Callable from any thread. */
	public void closeApp() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (App.getInstance() != null) App.getInstance().stopObserverService();
					stopService(new Intent(LinphoneActivity.this, LinphoneService.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
				finishAffinity();
			}
		});
	}

	// ---- screens

	/**
	 * Shows a screen. The menu screens (dialer, history, chats, settings) are kept and switched by
	 * show/hide; every other screen opens above the current one on the back stack, named by its
	 * value, so that it closes by popping that name.
	 */
	public void changeCurrentFragment(FragmentsAvailable which, Bundle args) {
		FragmentManager fm = getSupportFragmentManager();
		switch (which) {
			case DIALER:
			case HISTORY:
			case CHAT:
			case SETTINGS:
				if (fm.getBackStackEntryCount() > 0 && !fm.isStateSaved()) {
					fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				FragmentTransaction t = fm.beginTransaction();
				for (FragmentsAvailable tab : new FragmentsAvailable[]{FragmentsAvailable.DIALER,
						FragmentsAvailable.HISTORY, FragmentsAvailable.CHAT, FragmentsAvailable.SETTINGS}) {
					Fragment f = fm.findFragmentByTag(tab.toString());
					if (tab == which) {
						if (f == null) {
							t.add(R.id.fragContainer, createFragment(which, args), which.toString());
						} else {
							t.show(f);
						}
					} else if (f != null) {
						t.hide(f);
					}
				}
				t.commitNowAllowingStateLoss();
				currentFragment = which;
				updateMenuSelection();
				if (which == FragmentsAvailable.DIALER) showStatusBar(); else hideStatusBar();
				if (which == FragmentsAvailable.HISTORY) clearMissedHistory();
				break;
			case VOICEMAIL:
				changeCurrentFragment(FragmentsAvailable.HISTORY, null);
				if (HistorySimpleFragment.instance() != null) HistorySimpleFragment.instance().showVoiceMail();
				break;
			case FUNCTION_KEYS:
				changeCurrentFragment(FragmentsAvailable.DIALER, null);
				if (DialerContainer.instance() != null) DialerContainer.instance().changeToFK();
				break;
			default:
				Fragment current = getVisibleFragment();
				FragmentTransaction tr = fm.beginTransaction();
				if (current != null) tr.hide(current);
				tr.add(R.id.fragContainer, createFragment(which, args), which.toString());
				tr.addToBackStack(which.toString());
				tr.commitAllowingStateLoss();
				break;
		}
	}

	private Fragment createFragment(FragmentsAvailable which, Bundle args) {
		Fragment f;
		switch (which) {
			case DIALER: f = DialerContainer.createInstance(LinphoneManager.getCallsNbLp() > 0); break;
			case HISTORY: f = new HistorySimpleFragment(); break;
			case CHAT: f = new MessagingFragment(); break;
			case SETTINGS: f = new SettingsFragment(); break;
			case ABOUT: f = new AboutFragment(); break;
			case ADVANCED_SETTINGS: f = new AdvancedSettingsFragment(); break;
			case BLACKLIST_SETTINGS: f = new BlacklistSettingsFragment(); break;
			case WHITELIST_SETTINGS: f = new WhitelistSettingsFragment(); break;
			case EXTERNAL_SETTINGS: f = new ExternalSettingsFragment(); break;
			case INTERNAL_SETTINGS: f = new InternalSettingsFragment(); break;
			case PERSONAL_SETTINGS: f = new PersonalSettingsFragment(); break;
			case CONTACT_CENTER_SETTINGS: f = new ContactCenterSettingsFragment(); break;
			case CONSOLE_LOG: f = new ConsoleLogFragment(); break;
			case LEGAL_NOTICE: f = new LegalNoticeFragment(); break;
			case HISTORY_DETAIL: f = new HistoryContactDetailsFragment(); break;
			case CONTACT:
			case CONTACT_TRANSFER: f = new ContactDetailsFragment(); break;
			default: throw new IllegalArgumentException("No screen for " + which);
		}
		if (args != null) f.setArguments(args);
		return f;
	}

	private Fragment getVisibleFragment() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (int i = fragments.size() - 1; i >= 0; i--) {
			Fragment f = fragments.get(i);
			if (f.isAdded() && !f.isHidden() && f.getView() != null) return f;
		}
		return null;
	}

	private void updateMenuSelection() {
		menuDialer.setSelected(currentFragment == FragmentsAvailable.DIALER);
		menuHistory.setSelected(currentFragment == FragmentsAvailable.HISTORY);
		menuChat.setSelected(currentFragment == FragmentsAvailable.CHAT);
		menuSettings.setSelected(currentFragment == FragmentsAvailable.SETTINGS);
	}

	@Override
	public void onClick(View v) {
		if (v == menuDialer) {
			onDialerMenuClick();
		} else if (v == menuHistory) {
			changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		} else if (v == menuChat) {
			changeCurrentFragment(FragmentsAvailable.CHAT, null);
		} else if (v == menuSettings) {
			changeCurrentFragment(FragmentsAvailable.SETTINGS, null);
		}
	}

	/**
	 * The dialer item selects the dialer; pressed again it does what its label says: from the call
	 * to the dialer, from the dialer to the function keys (when enabled), and otherwise back to a
	 * running call or between the dialer and the function keys.
	 */
	private void onDialerMenuClick() {
		DialerContainer dc = DialerContainer.instance();
		if (currentFragment != FragmentsAvailable.DIALER || dc == null) {
			changeCurrentFragment(FragmentsAvailable.DIALER, null);
		} else if (dc.isInCallIndexSelected()) {
			dc.changeToDialler();
		} else if (LinphoneManager.getCallsNbLp() > 0
				&& !(dc.isDialerPageSelected() && LinphonePreferences.instance().isFunctionKeysEnabled())) {
			dc.changeToCall();
		} else {
			dc.changePage();
		}
	}

	public void onDialler() {
		changeCurrentFragment(FragmentsAvailable.DIALER, null);
	}

	public void goToDialer() {
		changeCurrentFragment(FragmentsAvailable.DIALER, null);
		if (DialerContainer.instance() != null) DialerContainer.instance().changeToDialler();
	}

	public boolean isDialerSelected() {
		return currentFragment == FragmentsAvailable.DIALER;
	}

	/**
	 * Which label the dialer menu item shows: the dialer (on the function keys page), the function
	 * keys (on the dialer page, when enabled) or the call (on the call page).
	 */
	public void onUpdateDialerMenuItems(boolean fkEnabled, boolean showDialer, boolean showFk, boolean showCall) {
		boolean fk = showFk && fkEnabled;
		menuItemDialerFk.setVisibility(fk ? View.VISIBLE : View.GONE);
		menuItemDialerCall.setVisibility(showCall ? View.VISIBLE : View.GONE);
		menuItemDialer.setVisibility(showDialer || (!fk && !showCall) ? View.VISIBLE : View.GONE);
	}

	public void resetClassicMenuLayoutAndGoBackToCallIfStillRunning() {
		changeCurrentFragment(FragmentsAvailable.DIALER, null);
		menu.setVisibility(View.VISIBLE);
		if (LinphoneManager.getCallsNbLp() > 0 && DialerContainer.instance() != null) {
			DialerContainer.instance().displayInCallFragment();
		}
	}

	public void displayChat(Colleague colleague) {
		startChatActivity(colleague);
	}

	public void updateListAdapter(AbsListView list, ListAdapter adapter) {
		// The first visible row stays in place when the adapter is replaced.
		int position = list.getFirstVisiblePosition();
		list.setAdapter(adapter);
		if (adapter != null && position > 0 && position < adapter.getCount()) {
			list.setSelection(position);
		}
	}

	// ---- call screens

	@Override
	public void onInCallFragmentSwitched(boolean show) {
		if (show) {
			hideProgress();
		} else {
			statusMessageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onVideoFragmentUpdate(boolean viewIsShowed) {
		if (viewIsShowed) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void setIncallHide(boolean hide) {
		incallHide = hide;
	}

	public boolean isCallShowing() {
		return !incallHide && currentFragment == FragmentsAvailable.DIALER
				&& DialerContainer.instance() != null && DialerContainer.instance().isInCallIndexSelected();
	}

	public void finishInCallScreen() {
		if (DialerContainer.instance() != null) DialerContainer.instance().dismissInCallFragment();
	}

	public void finishIncomingCallScreen() {
		if (DialerContainer.instance() != null) DialerContainer.instance().dismissIncomingCallFragment();
	}

	public TextView getStatusMessageView() {
		return statusMessageView;
	}

	public void setTmpFlagIgnoreError(long untilMs) {
		tmpFlagIgnoreError = untilMs;
	}

	/** A failed call is reported, unless errors are being ignored (during a transfer). */
	@Override
	public void onCallStateChanged(final CTICall call, Call.State state, String message) {
		if (state != Call.State.Error || System.currentTimeMillis() < tmpFlagIgnoreError) return;
		final LinphoneManager.CallParamContainer.Address address = LinphoneManager.getRemoteAddress(call);
		final String text = message != null && !message.isEmpty() ? message : getString(R.string.call_failed);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgress();
				NoServiceDialog dialog = new NoServiceDialog(LinphoneActivity.this, text, address, NoServiceDialog.MODE_CALL_FAILED);
				dialog.setOnDialogClickListener(new NoServiceDialog.OnDialogClickListener() {
					@Override
					public void onCallClick(int res, LinphoneManager.CallParamContainer.Address callTo) {
						if (res == NoServiceDialog.DLG_RES_RECALL && callTo != null) {
							String number = LinphoneUtils.getUsernameFromAddress(callTo.asStringUriOnly());
							setAddresGoToDialerAndCall(number, callTo.getDisplayName(), null);
						}
					}
				});
				dialog.show();
			}
		});
	}

	/** A transfer chosen in the call screen continues in the dialer, in transfer mode. */
	public void setActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TRANSFER_REQUEST && data != null && data.getBooleanExtra("Transfer", false)) {
			goToDialer();
			if (DialerFragment.instance() != null) DialerFragment.instance().resetLayout(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Requests made through checkAndRequestPermission come back here; the screens that asked
		// handle them by their request code.
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f.isAdded()) f.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	// ---- placing calls (PhoneUtilsKt.call picks one by the stored call type)

	/** VoIP call: shows the dialer and places the call through the SIP engine. */
	public void setAddresGoToDialerAndCall(String number, String name, Uri pictureUri) {
		goToDialer();
		if (LinphonePreferences.isConnectionServiceOn()) {
			// The call goes through the system telecom service; the call page closes this.
			progressDialog = ProgressDialog.show(this, null, getString(R.string.connecting), true);
		}
		try {
			LinphoneManager.getInstance().newOutgoingCall(number, name != null ? name : number, 2);
		} catch (RuntimeException e) {
			hideProgress();
			throw e;
		}
	}

	/** Call through the mobile network. */
	public void callGSM(String number) {
		LinphonePreferences.instance().setLastNumber(number);
		Uri uri = Uri.parse("tel:" + Uri.encode(number));
		boolean canCall = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
		try {
			startActivity(new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Callback: the PBX rings the user's mobile, then the number. */
	public void callBack(String number, String name, Uri pictureUri) {
		LinphoneManager.getInstance().newOutgoingCall(number, name != null ? name : number, 3);
	}

	/** The call is placed from the device chosen in the call type (over XMPP). */
	public void generateCallOnAnotherDevice(String number) {
		if (ObserverService.instance == null || !ObserverService.instance.isXmppConnected()) {
			Toast.makeText(this, R.string.xmpp_connection_error, Toast.LENGTH_SHORT).show();
			return;
		}
		LinphonePreferences.instance().setLastNumber(number);
		ObserverService.instance.sendGenerateCallViaDeviceEvent(LinphonePreferences.instance().getGenerateCallTypeDeviceId(), number);
	}

	/** The call is placed from whichever of the user's devices answers (over XMPP). */
	public void generateCallOnAnyDevice(String number) {
		if (ObserverService.instance == null || !ObserverService.instance.isXmppConnected()) {
			Toast.makeText(this, R.string.xmpp_connection_error, Toast.LENGTH_SHORT).show();
			return;
		}
		LinphonePreferences.instance().setLastNumber(number);
		ObserverService.instance.sendGenerateCallViaAnyEvent(number);
	}

	public void sendSMS(String number) {
		try {
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendEmail(String email) {
		try {
			startEmailActivity(email);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---- status, counters, settings actions

	public void onRegistrationStateChanged(Core core, ProxyConfig proxy, RegistrationState state, String message) {
		// Only an event from the SIP engine (core given) also refreshes the XMPP connection.
		final boolean isLinphoneEvent = core != null;
		if (DialerContainer.instance() != null) {
			DialerContainer.instance().onRegistrationStateChangedSync(isLinphoneEvent);
		}
	}

	/** Callable from any thread. */
	public void updateMissedChatCount() {
		final int count = MessagesDataSource.getInstance().getUnreadMessagesCount();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setBadge(missedChats, count);
			}
		});
		UiUtilsKt.updateAppLauncherIconBadgeNumberAsync(this, -1, -1, count);
	}

	private void updateMissedCallsCount() {
		setBadge(missedCalls, LinphonePreferences.instance().getMissedCallsCount());
	}

	private static void setBadge(TextView badge, int count) {
		if (badge == null) return;
		badge.setText(String.valueOf(count));
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/** The missed calls are seen: their counter and badge are cleared. */
	public void clearMissedHistory() {
		Core lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) lc.resetMissedCallsCount();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setBadge(missedCalls, 0);
			}
		});
		UiUtilsKt.updateAppLauncherIconBadgeNumberAsync(this, 0, -1, -1);
	}

	public void updateWindowFlags() {
		if (LinphonePreferences.instance().isAutoUnlockScreen() && LinphoneManager.getCallsNbLp() > 0) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	}

	/** With show_statusbar_only_on_dialer, screens other than the dialer hide the status bar. */
	public void hideStatusBar() {
		if (getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void showStatusBar() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** Echo canceller calibration; the result reaches LinphoneManager's echo test listeners. */
	public void startEcCalibration() {
		Core lc = LinphoneManager.getLc();
		if (lc == null) return;
		Toast.makeText(this, R.string.calibrating_echo_cancellation, Toast.LENGTH_SHORT).show();
		lc.startEchoCancellerCalibration();
	}

	/**
	 * Push self-test: asks the push server to send a test push to this device. Its arrival is
	 * reported through setEventNameChackPush; without it in time a dialog says so. silent skips
	 * the success message.
	 */
	public void chackPush(boolean silent) {
		chackPushSilent = silent;
		eventNameChackPush = null;
		mHandler.removeCallbacks(chackPushTimeout);
		final String host = LinphonePreferences.instance().getCurrentHost();
		final String port = LinphonePreferences.instance().getCurrentPort();
		final String token = LinphonePreferences.instance().getPushNotificationToken();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PbxHelper.sendPushMessage(host, port, token, String.valueOf(System.currentTimeMillis() / 1000),
							TEST_PUSH_ID, LinphoneManager.getAppVersionName());
				} catch (Exception e) {
					Log.e(TAG, "chackPush", e);
				}
			}
		}).start();
		mHandler.postDelayed(chackPushTimeout, CHECK_PUSH_TIMEOUT_MS);
	}

	public void setEventNameChackPush(String name) {
		eventNameChackPush = name;
		if (!TEST_PUSH_ID.equals(name)) return;
		mHandler.removeCallbacks(chackPushTimeout);
		if (!chackPushSilent) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(LinphoneActivity.this, R.string.check_push_ok, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private void openNotificationSettings() {
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
				.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Publishes the device's last known location with the own presence. Returns false while that
	 * cannot be done yet (no presence from the server), so the caller tries again later.
	 */
	public boolean sendUpdatedLocation() {
		if (ObserverService.instance == null || !ObserverService.instance.isXmppConnected()) return false;
		Presence presence = ObserverService.instance.getPresence();
		if (presence == null) return false;
		Location location = getLastKnownLocation();
		if (location == null) return true;
		String address = PbxHelper.locationToAdress(location.getLatitude(), location.getLongitude());
		presence.setLocation(new PresenceLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), address));
		ObserverService.instance.setPresence(presence);
		return true;
	}

	private Location getLastKnownLocation() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return null;
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
			}
		} catch (SecurityException e) {
			return null;
		}
		return best;
	}

	// ---- ObserverActivity: messages and presence

	@Override
	public boolean onMessageReceived(IChat chat, Message message) {
		updateMissedChatCount();
		return false;
	}

	@Override
	public void onMessageRead(String id) {
		super.onMessageRead(id);
		updateMissedChatCount();
	}

	@Override
	public void onHistoryReceived(IChat chat, List<Message> messages) {
	}

	@Override
	public void onHistoryReceivedError() {
	}

	@Override
	public void onHistoryComplete(String jid, boolean isNewMessage) {
	}

	@Override
	public void onNoMoreHistory(String jid) {
	}

	@Override
	public void onPresenceChanged(Presence presence) {
		super.onPresenceChanged(presence);
		if (DialerContainer.instance() != null) DialerContainer.instance().onPresenceChanged(presence);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else if (currentFragment != FragmentsAvailable.DIALER) {
			changeCurrentFragment(FragmentsAvailable.DIALER, null);
		} else {
			moveTaskToBack(true);
		}
	}
}

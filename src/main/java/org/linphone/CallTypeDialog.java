/*
 * Builds and drives a bottom-anchored option sheet whose rows and click results depend on a type
 * code fixed at construction. Callers set data through the setters and then show the dialog.
 * onCreate picks one of three layouts, hides the parts the type does not use, and inflates one row
 * per option into the item container, giving each row a view id that onClick maps back to a
 * result. onClick reports choices through OnDialogClickListener, writes some choices straight into
 * LinphonePreferences or starts actions itself, and then dismisses. Two Timer-based countdowns
 * post ticks through a Handler and share one seconds counter.
 */
package org.linphone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.R;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.service.deviceevent.DeviceInfo;
import com.belribex.cti.util.DialogUtilsKt;
import com.belribex.cti.util.PhoneUtilsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.linphone.core.Call;
import org.linphone.setup.SetupActivity;

public class CallTypeDialog extends Dialog implements View.OnClickListener{
	
	/**
	 * Type codes passed to the constructor. onCreate and onClick compare dlgType against them, and
	 * several are also reused as result codes in callbacks: the sound source sheet reports under
	 * DLG_CALL_DIRECTION, and the confirmation sheet reports DLG_SOUND_SOURCE.
	 */
	public static final int DLG_CALLTYPE = 0;
	public static final int DLG_TRANSFER = 1;
	public static final int DLG_SAVECHANGES = 2;
	public static final int DLG_CONFIRMATION = 3;
	public static final int DLG_GSMCONFIRMATION = 4;
	public static final int DLG_SOUND_SOURCE = 5; 
	public static final int DLG_CALL_DIRECTION = 6;
	public static final int DLG_UPLOAD_MODE = 7;
	public static final int DLG_INTERVAL_SELECT = 8;
	public static final int DLG_AUDIO_RECORDS = 9;
	public static final int DLG_CALLLIST = 10;
	public static final int DLG_CALLLIST_HISTORY = 11;
	public static final int DLG_CALLLIST_DTMF  = 12;  
	public static final int DLG_CALLLIST_PICK_UP  = 13; 
	public static final int DLG_CALLLIST_PHONE_STATUS  = 14; 
	public static final int DLG_REQUEST_CODE  = 15; 
	public static final int DLG_CALL_MENU  = 16; 
	public static final int DLG_VOICEMAIL  = 17; 
	public static final int DLG_IMAGE_QUALITY = 18;
	public static final int DLG_SELECT_CONFERENCE = 19;
	public static final int DLG_FAX_UPLOAD_IMAGE_TYPE = 20;
	public static final int DLG_TURN_MODE = 21;
	public static final int DLG_CALL_OR_SEND_SMS = 22;
	public static final int DLG_CALL_CONTINUITY = 23;
	public static final int DLG_CHANGE_AVATAR = 24;
	public static final int DLG_COPY_TO_CLIPBOARD = 25;
	
	/**
	 * Result codes for the two fixed rows. The names share values, so GSM, SAVE and CONTACT are
	 * all 0 and VOIP, LOSE and NUMBER are all 1; the listener must know which type it opened to
	 * read them.
	 */
	public static final int DLG_RES_GSM = 0;
	public static final int DLG_RES_VOIP = 1;
	public static final int DLG_RES_CANCEL = 2;
	public static final int DLG_RES_SAVE = 0;
	public static final int DLG_RES_LOSE = 1;
	public static final int DLG_RES_CONTACT = 0;
	public static final int DLG_RES_NUMBER = 1;
	public static final int DLG_RES_CONFIRM = 5;  
	public static final int DLG_RES_SOUND_SOURCE = 6;  
	
	/**
	 * Row view ids, several of which share a value: REMOVE and MOBLLE are 10103, SMS and ARCHIVE
	 * are 10104, EMAIL and CALL are 10105, MARK and SMS_CONVERSATION are 10106, and COPY and
	 * CAMERA are 10114. A click id is therefore only meaningful together with dlgType.
	 */
	public static final int BUT_REMOVE = 10103;
	public static final int BUT_MOBLLE = BUT_REMOVE;
	public static final int BUT_SMS = 10104;
	public static final int BUT_ARCHIVE = 10104;
	public static final int BUT_EMAIL = 10105;
	public static final int BUT_CALL = BUT_EMAIL;
	public static final int BUT_MARK = 10106;
	public static final int BUT_SMS_CONVERSATION = 10106;
	public static final int BUT_JOIN = 10107;
	public static final int BUT_CANCEL = 10108;
	public static final int BUT_TRANSFER = 10109;
	public static final int BUT_CHAT = 10110;
	public static final int BUT_CALL_CONTINUITY = 10111;
	public static final int BUT_CALL_CONTINUITY_ANY = 10112;
	public static final int BUT_TRANSFER_TO_DEVICE = 10113;
	public static final int BUT_COPY = 10114;
	public static final int BUT_GALLERY = 10115;
	public static final int BUT_CAMERA = BUT_COPY;
	
	/**
	 * Phone status row ids. The same numbers are compared with getSendMobileCallStatus to mark the
	 * chosen row, and they are what onClickEvent reports.
	 */
	public static final int BUT_STATUS_CURRENT = 1000;
	public static final int BUT_STATUS_DND = 1001;
	public static final int BUT_STATUS_AWAY = 1002;
	public static final int BUT_STATUS_ONLINE = 1003;
		
	private TextView dialogTitle;
	private TextView callGSM;
	private TextView callVOIP;
	private TextView callBack;
	private TextView confirmCall;
	private TextView cancelCall;
	/**
	 * Address or number the sheet acts on. It is shown in titles and labels and passed back in
	 * most onCallClick results.
	 */
	public String callTo = null;
	/**
	 * Passed back instead of callTo for every voicemail row except the call row.
	 */
	private String vmId = null;
	/**
	 * Kept free of duplicates by setExtensionNumbers.
	 */
	private List<String> extensionNumbers = new ArrayList<String>();
	/**
	 * Vertical container that rows are inflated into. onCreate looks it up per type, and
	 * addCallContinuityDevicesToNewButtonContainer adds nothing while it is null.
	 */
	private LinearLayout newButtonContainer = null;
	/**
	 * Fixed by the constructor; it selects the layout, the rows and the click mapping.
	 */
	private int dlgType = DLG_CALLTYPE;
	private String nameContact = null;
	/**
	 * Each entry is read as a two-element array by the audio records sheet. It must be set before
	 * show for that type, because onCreate iterates it without a null check.
	 */
	private List<String[]> audioRecordsData;
	/**
	 * Passed back for archive, remove and chat clicks; it stays -1 unless setItemId is called.
	 */
	private int itemId = -1;
	/**
	 * When true, the call list sheet never offers the transfer or forward row.
	 */
	private boolean isFunctionKey = false;
	/**
	 * When non-null, replaces the call row's label in the call list sheet.
	 */
	private String altButtonText = null;
	/**
	 * Reported by the pick-up row instead of callTo.
	 */
	public String callToAlt = null;
	/**
	 * Current countdown timers. Each start method cancels the previous timer before replacing it,
	 * and only timerFinishRequestCode is cancelled by dismiss.
	 */
	public Timer timerAutoCall = null;
	public Timer timerFinishRequestCode = null;
	/**
	 * Seconds left, shared by both countdowns. It drops by one per tick and ends at -1 after the
	 * last tick.
	 */
	private int secDelay = 0;
	private TextView timerCall;
	private TextView action_button_timerl;
	/**
	 * Created on the constructing thread's looper, so timer ticks posted here update views on that
	 * thread instead of the Timer thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Receives results. Many branches null-check it but some call it directly, so it should be set
	 * before the dialog can be clicked.
	 */
	private OnDialogClickListener listener;
	/**
	 * Required before showing the call menu type, whose onCreate reads its mobile number and email
	 * without a null check.
	 */
	private Colleague colleague;
	private int loginServicesType = 0;
	/**
	 * Code input of the request-code sheet. Its enabled state records whether the countdown is
	 * still running.
	 */
	private EditText enterFiled;
	/**
	 * Tells dismiss whether to report the request-code sheet as cancelled with -1. onClick clears
	 * it so that one click is not reported twice.
	 */
	private boolean isNeedCallCancel = true;
	/**
	 * Title for the call continuity sheet; an empty value hides the title row.
	 */
	private String dialogTitleStr = "";
	private boolean isShowChat;
	/**
	 * Forwarded to the device list builder for both device-listing types.
	 */
	private boolean showCurrentDeviceInDeviceList;
	/**
	 * When true, the upload sheet omits its third row.
	 */
	private boolean isGroupChat = false;
	
	public void setLoginServicesType(int type){
		this.loginServicesType = type;
	}
	
	public void setColleague(Colleague colleague) {
		this.colleague = colleague;
	}
	
	/**
	 * Read only by the call list sheet when deciding on the transfer row.
	 */
	public void setFinctionKeyMode(boolean flag){
		isFunctionKey = flag;
	}
	
	public void setAltButtonText(String text){
		this.altButtonText = text;
	}
	
	public void setCallToAlt(String callToAlt){
		this.callToAlt = callToAlt;
	}
	
	public void setVmId(String vmId) {
		this.vmId = vmId;	
	}
	
	/**
	 * Starts a one-second countdown on the request-code sheet. It only works after onCreate has
	 * run for DLG_REQUEST_CODE, because it uses the timer label and code field found there. For
	 * 60000 ms the label starts at 60, the first tick fires at once and also shows 60, and the
	 * tick that finds 0, about 60 s in, hides the label, relabels the action button to resend and
	 * disables the field.
	 */
	public void startFinishRequestCode(long millis){
		
		// Cancelling first keeps two timers from driving the shared counter at once.
		if(timerFinishRequestCode != null){
			timerFinishRequestCode.cancel();
		}
		
		// Whole seconds; the integer division truncates, so 2500 ms gives 2.
		secDelay = (int)( millis / 1000);
		action_button_timerl.setText(secDelay + "");
		action_button_timerl.setVisibility(View.VISIBLE);
		
		timerFinishRequestCode = new Timer();
		// Captured so that the tick stops this exact Timer even if the field has been replaced by
		// a later start.
		final Timer requestCodeTimer = timerFinishRequestCode;
		timerFinishRequestCode.schedule(new TimerTask() {	
			@Override
			public void run() { 
				
				try {
					
					// Views may only be touched on the handler's thread, so each tick only posts
					// the work.
					mHandler.post(new Runnable() { 
					      public void run() { 
					    	  
					    	  if(secDelay <= 0){
					    		  action_button_timerl.setVisibility(View.INVISIBLE);
					    		  ((Button)findViewById(R.id.action_button)).setText(R.string.resend);
					    		  enterFiled.setEnabled(false);
					    		  // stops the countdown timer task and its thread
					    		  cancel();
					    		  requestCodeTimer.cancel();
					    	  }else{
					    		  // Runs on every tick that is still counting, which re-enables a
					    		  // field disabled by an earlier expiry when the countdown is
					    		  // restarted.
					    		  if(!enterFiled.isEnabled()){
					    			  enterFiled.setEnabled(true);
					    		  }
					    	  }
					    	  
					    	  // Also runs after the expiry branch, so the label ends at 0 and the
					    	  // counter at -1.
					    	  action_button_timerl.setText(secDelay + "");
					    	  secDelay--;
					      } 
					 });  
						
				} catch (Exception e) {
					e.printStackTrace();
				}							
			}
		}, 0, 1000);
	}
	
	/**
	 * Counts down, then places the call through onCall and hides the dialog. For 5000 ms the label
	 * starts at 5, ticks at 0 to 4 s show 5 down to 1, and the tick at about 5 s finds 0, stops
	 * the task and calls. hide keeps the dialog instance alive, unlike dismiss.
	 */
	public void startAutoCall(long millis){
		
		// A repeated start replaces the earlier countdown.
		if(timerAutoCall != null){
			timerAutoCall.cancel();
		}
		
		secDelay = (int)( millis / 1000);
		timerCall.setText(secDelay + "");
		timerAutoCall = new Timer();
		timerAutoCall.schedule(new TimerTask() {	
			@Override
			public void run() {
			
				try {
					
					mHandler.post(new Runnable() { 
					      public void run() { 
					    	  
					    	  if(secDelay <= 0){
					    		  // Cancels this TimerTask so no further ticks are scheduled; the
					    		  // Timer object stays in timerAutoCall.
					    		  cancel();
					    		  
					    		  try {
					    			  // A failure in the call or in hide is printed, and the tick
					    			  // still updates the label.
					    			  onCall();
									 hide(); 
								} catch (Exception e) {
									e.printStackTrace();
								}
					    	  }
					    	  
					    	  timerCall.setText(secDelay + "");
					    	  secDelay--;
					      } 
					 });  
						
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 0, 1000);
	}

	/**
	 * Reports the automatic choice as a GSM result for callTo. The catch also covers a listener
	 * that was never set.
	 */
	private void onCall() {
		try {
			listener.onCallClick(DLG_RES_GSM, callTo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Appends each given number not already held, comparing with equals. The check runs against
	 * the growing list, so repeats inside one input are dropped too: holding [101], the input
	 * [102, 101, 102] leaves [101, 102]. Earlier entries are never removed.
	 */
	public void setExtensionNumbers(List<String> extensionNumbers){
		for(String strNum : extensionNumbers){
			boolean isExsit = false;
			
			for(String strDef: this.extensionNumbers){
				if(strDef.equals(strNum)){
					isExsit = true;
					break;
				}
			}
			if(!isExsit){
				this.extensionNumbers.add(strNum);
			}		
		}	
	}
	
	public void setItemId(int itemId){
		this.itemId = itemId;
	}
	
	public void setAudioRecordsData( List<String[]> args ){
		audioRecordsData = args;
	}
	
	public void setContactName( String name ){
		nameContact = name;
	}
	
	/**
	 * Must be called before show to affect titles and labels, which onCreate reads once; clicks
	 * read the value current at click time.
	 */
	public void setCallTo(String callTo) {
		this.callTo = callTo;
	}
	
	/**
	 * Shortcut for the call type sheet with callTo set. The assignment runs after this(...) but
	 * before show, so onCreate sees it.
	 */
	public CallTypeDialog(Context c, String args){
		this(c, DLG_CALLTYPE);
		callTo = args;
	}

	/**
	 * Applies the dialog style and removes the title bar. The window feature is requested here so
	 * that it comes before setContentView in onCreate, as Android requires.
	 */
	public CallTypeDialog(Context context, int type) {
		super(context,com.belribex.R.style.DialogStyle);
		dlgType = type;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	
	/**
	 * Builds the sheet for dlgType. It chooses a layout, anchors the window to the bottom and
	 * binds the fixed rows, then runs one branch per type that labels, hides or adds rows. Every
	 * added row gets an id that onClick decodes for the same type. Setters that feed a branch must
	 * be called before the dialog is first shown, because onCreate runs once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Confirmation uses its own layout and the call direction type a three-row layout. Every
		// other type shares the generic layout and hides what it does not use.
		if (dlgType == DLG_CONFIRMATION) {
			setContentView(R.layout.confirm_dialog);
		}else if(dlgType == DLG_CALL_DIRECTION){
			setContentView(R.layout.calltype_dialog_3items);
		} else {
			setContentView(R.layout.calltype_dialog);	
		} 
		
		Window w = getWindow(); 
		WindowManager.LayoutParams lp = w.getAttributes();
		// Gravity BOTTOM pins the sheet to the bottom edge of the screen.
		lp.gravity = Gravity.BOTTOM;
		w.setAttributes(lp);
		
		// Only the confirmation layout lacks the two call rows, so callGSM and callVOIP are null
		// for that type alone. onClick handles that type before it reaches the generic checks that
		// read them.
		if (dlgType == DLG_CONFIRMATION) {	
			confirmCall = (TextView) findViewById(R.id.confirm);
			confirmCall.setOnClickListener(this);
		} else {
			callGSM = (TextView) findViewById(R.id.callGSM);
			callGSM.setOnClickListener(this);
			callVOIP = (TextView) findViewById(R.id.callVOIP);
			callVOIP.setOnClickListener(this);	
		}
		
		// Every layout has a cancel row. Its click goes to the type's own branch in onClick or,
		// for types without one, to the final cancel result.
		cancelCall = (TextView) findViewById(R.id.cancel);
		cancelCall.setOnClickListener(this);
		
		dialogTitle = (TextView) findViewById(R.id.dlgTitle);

		if (dlgType == DLG_CALLTYPE) {
			
			// Without callTo, the rows keep the layout's own labels.
			if(callTo!=null){
				callGSM.setText(getContext().getString(R.string.direct_call).concat(" ").concat(callTo));
				callVOIP.setText(getContext().getString(R.string.callback).concat(" ").concat(callTo));
			}
			
		}else if (dlgType == DLG_TRANSFER) {
			
			// Transfer reuses the two rows as contact and number. Their clicks report DLG_RES_GSM
			// and DLG_RES_VOIP, which equal DLG_RES_CONTACT and DLG_RES_NUMBER.
			dialogTitle.setText(R.string.button_transfer);
			callGSM.setText(R.string.contact);
			callVOIP.setText(R.string.number);
			
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			
			
			if(newButtonContainer != null){
				
				// one entry per paused call other than the current one
				List<CTICall> calls = LinphoneUtils.getLinphoneCalls();
				for(int i=0; i< calls.size(); i++){
					CTICall call = calls.get(i);
					if (Call.State.Paused == LinphoneManager.getState(call)
							&& call != InCallFragment.getLastCurCall()) {

						View collocButton = View.inflate(getContext(),
								R.layout.calltype_dialog_cell, null);
					
						TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
	
						// The display name is read after the contact lookup call. When it is null
						// or empty, the row shows the user part of the address instead.
						LinphoneManager.CallParamContainer.Address address = LinphoneManager.getRemoteAddress(call);
						LinphoneUtils.findUriPictureOfContactAndSetDisplayName(address.asStringUriOnly(), getContext().getContentResolver());
						
						String strDisplayName = address.getDisplayName();
						if (strDisplayName != null && !strDisplayName.isEmpty()) {
							curTextV.setText(strDisplayName);
						} else {
							curTextV.setText(LinphoneUtils.getUsernameFromAddress(address.asStringUriOnly()));
						}
						
						// Each row gets its own listener holding its call, so a click transfers
						// directly without going through onClick.
						AdressListener listener = new AdressListener();
						listener.setCall(call);
						
						collocButton.setOnClickListener(listener);
						newButtonContainer.addView(collocButton);
					}
				}
				
				// The device row is added after all paused-call rows and is always present when
				// the container exists.
				View collocButton = View.inflate(getContext(),
						R.layout.calltype_dialog_cell, null);
				collocButton.setId(BUT_TRANSFER_TO_DEVICE);
				collocButton.setOnClickListener(this);
				
				TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
				curTextV.setText(R.string.device);
				newButtonContainer.addView(collocButton);
			}
			
			
		} else if (dlgType == DLG_SAVECHANGES) {
			
			// The save row reports DLG_RES_GSM, which equals DLG_RES_SAVE, and the lose row
			// reports DLG_RES_VOIP, which equals DLG_RES_LOSE. The cancel row is recolored with
			// the neutral dialog text color.
			dialogTitle = (TextView) findViewById(R.id.dlgTitle);
			dialogTitle.setText("Modified data are not saved");
			callGSM.setText("Save");
			callVOIP.setText("Lose changes");
			callVOIP.setTextColor(getContext().getResources().getColor(R.color.text_cancel));
			cancelCall.setTextColor(getContext().getResources().getColor(R.color.text_calltype_dialog));
			
		} else if (dlgType == DLG_CHANGE_AVATAR) {
			
			// The title falls back to the user part of callTo when no contact name was set. Two
			// rows are added: the first uses BUT_CAMERA, which has the same value as BUT_COPY, and
			// the second BUT_GALLERY. onClick passes either id straight to the listener.
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
						
			String nameText = this.nameContact;
			if(nameText != null){
				dialogTitle.setText(nameText);
			}else{
				dialogTitle.setText(LinphoneUtils.getUsernameFromAddress(callTo));
			}
			
			// Hiding these five views strips the generic layout down to the title, the item
			// container and cancel; most list-style branches below hide the same set.
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(CallTypeDialog.BUT_CAMERA);
			collocButton.setOnClickListener(this);
			
			TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
			curTextV.setText(R.string.text_take_photo);
			newButtonContainer.addView(collocButton);
			
			collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(CallTypeDialog.BUT_GALLERY);
			collocButton.setOnClickListener(this);
			
			curTextV = (TextView) collocButton.findViewById(R.id.textV);
			curTextV.setText(R.string.text_choose_photo);
			newButtonContainer.addView(collocButton);
			
		} else if (dlgType == DLG_CONFIRMATION) {
			
			dialogTitle = (TextView) findViewById(R.id.dlgTitle);
			dialogTitle.setText("Terminate All Calls");
			confirmCall.setText("Terminate");
			
		} else if (dlgType == DLG_GSMCONFIRMATION) {
			
			dialogTitle = (TextView) findViewById(R.id.dlgTitle);
			dialogTitle.setText(getContext().getResources().getString(R.string.voip_uavailable));
			callGSM.setText(getContext().getString(R.string.callback).concat(" ").concat(callTo));
			callVOIP.setText(getContext().getString(R.string.direct_call).concat(" ").concat(callTo));
			
		} else if (dlgType == DLG_SOUND_SOURCE) {
			
			dialogTitle = (TextView) findViewById(R.id.dlgTitle);
			dialogTitle.setText("Audio Device");
			
			// Source 0 marks the Bluetooth row, 2 the phone row and 1 the speaker row. The speaker
			// row's id 1001 is what onClick maps to the speaker result.
			int soundSource = LinphoneManager.getInstance().getSoundSource();
			TextView callGSMSymbol = (TextView) findViewById(R.id.callGSM_symbol);
			TextView callVOIPSymbol = (TextView) findViewById(R.id.callVOIP_symbol);
			callGSM.setOnClickListener(this);
			callVOIP = (TextView) findViewById(R.id.callVOIP);
			
			// filled circle marks the active sound source
			callGSM.setText("Bluetooth");
			if (soundSource == 0) {
				callGSMSymbol.setText("\uf192");
			} else {
				callGSMSymbol.setText("\uf10c");
			}
			
			callVOIP.setText("Phone");
			if (soundSource == 2) {
				callVOIPSymbol.setText("\uf192");
			} else {
				callVOIPSymbol.setText("\uf10c");
			}
			
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			if (newButtonContainer != null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
				TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
				collocButton.setId(1001);
				curTextV.setText("Speaker");
				
				TextView txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
				if (soundSource == 1) {
					txt_.setText("\uf192");
				} else {
					txt_.setText("\uf10c");
				}
				collocButton.setOnClickListener(this);
				newButtonContainer.addView(collocButton);
			}
			
		} else if (dlgType == DLG_CALL_DIRECTION) {
			
			// Binds the callback and fax rows that the three-row layout adds; onClick turns each
			// row into a stored call type.
			callBack = (TextView) findViewById(R.id.callBack);
			callBack.setOnClickListener(this);
			((TextView) findViewById(R.id.fax)).setOnClickListener(this);
			
			// In SIP-disabled mode the VoIP row is hidden and its separator becomes invisible but
			// keeps its space.
			if (LinphonePreferences.instance().isSipDisableMode()) {
				callVOIP.setVisibility(View.GONE);
				findViewById(R.id.separatorVOIP).setVisibility(View.INVISIBLE);
			}
			
			newButtonContainer = (LinearLayout) findViewById(R.id.itemContainer);
			// Device rows are added only while not offline; in offline mode the separator above
			// cancel is removed instead.
			if (!LinphonePreferences.instance().isOfflineMode()) {
				addCallContinuityDevicesToNewButtonContainer(true);
			} else {
				findViewById(R.id.viewSeparatorCancel).setVisibility(View.GONE);
			}
			
		} else if (dlgType == DLG_UPLOAD_MODE){

			// prepareDialogToUploadMode sets newButtonContainer, which the rows below are added
			// to.
			prepareDialogToUploadMode();
			
			LayoutInflater inflater = LayoutInflater.from(getContext());
	    	// Rows are enabled only when the network is connected and a firmware version is known.
	    	boolean isEnabled = LinphoneManager.getInstance().isNetworkConnected();
	    	
	    	String curVersion = null;
	    	
	    	try {
	    		
	    		curVersion = LinphoneManager.getInstance().getDetails().getVersion();
	    		
	    		boolean isEnb = curVersion != null  && isEnabled;
	    		
	    		// The two rows are added when the firmware compares at or above the fixed version,
	    		// or when no version is known; in that case isEnb is false and they are added
	    		// disabled. An exception from the lookup or the comparison skips both rows and is
	    		// printed.
	    		if(LinphoneUtils.compareVersionFirmware(curVersion, "3.84.35087.12") >= 0 || curVersion == null){
	    			
	    			 View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
	    			 // onClick forwards ids 1001 and 1002 unchanged through onClickEvent.
	    			 collocButton.setId(1001);
	    			 collocButton.setOnClickListener(this);
		    			 
	    			 TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
	    			 TextView txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
	    			 txt_.setText("\uf03e");
	    			 
					curTextV.setText(R.string.photo_videos_library);
					curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
					collocButton.setEnabled(isEnb);
					collocButton.setClickable(isEnb);
					newButtonContainer.addView(collocButton);
	    			  
					collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
					collocButton.setId(1002);
					collocButton.setOnClickListener(this);
	    		
					curTextV = (TextView) collocButton.findViewById(R.id.textV); 
					txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
					txt_.setText("\uf016");
					 
					curTextV.setText(R.string.document);
					curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
					collocButton.setEnabled(isEnb);
				  	collocButton.setClickable(isEnb);
					newButtonContainer.addView(collocButton);
	    		}
	    		
	    	} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    	// The third row uses BUT_STATUS_ONLINE as its id, so it reports 1003 through
	    	// onClickEvent like the two rows above. Group chats do not get it.
	    	if(!isGroupChat) {
	    		LayoutInflater inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		
				View collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
				collocButton.setId(BUT_STATUS_ONLINE);
				collocButton.setOnClickListener(this);
				
				TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
				TextView txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
				txt_.setText("\uf08d");
      			 
				curTextV.setText(R.string.post_it);
				curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
				
				newButtonContainer.addView(collocButton);
	    	}
			
		} else if (dlgType == DLG_FAX_UPLOAD_IMAGE_TYPE) {
			// Ids 1001 and 1002 mark the gallery and camera rows. onClick forwards any clicked id
			// here, the cancel row's included.
			prepareDialogToUploadMode();
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(1001);
			collocButton.setOnClickListener(this);
			
			TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
			TextView txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
			curTextV.setText(R.string.select_image_from_gallery);
			curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			
			collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(1002);
			collocButton.setOnClickListener(this);
			
			curTextV =  (TextView) collocButton.findViewById(R.id.textV);
			txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
			curTextV.setText(R.string.make_photo);
			curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			
		} else if (dlgType == DLG_INTERVAL_SELECT) {
			// Adds four rows with ids 1000, 1010, 1020 and 1030. The first is labelled with the
			// disable-account text and the others with 10, 20 and 30 minutes. No row is marked as
			// the current choice.
			prepareDialogToUploadMode();
			
    		LayoutInflater inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
			View collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(1000);
			collocButton.setOnClickListener(this);
			
			TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
			TextView txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
			txt_.setText("\uf10c");
			
			curTextV.setText(getContext().getString(R.string.pref_disable_account));
			curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
			
			newButtonContainer.addView(collocButton);
					 
			 inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 
			 collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			 collocButton.setId(1010);
			 collocButton.setOnClickListener(this);
			
			 txt_ = (TextView) collocButton.findViewById(R.id.textV);
			 TextView txt_S = (TextView) collocButton.findViewById(R.id.textV_symbol);
			 txt_S.setText("\uf10c");
			
			txt_.setText("10 " + getContext().getString(R.string.minutes));
			txt_.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			
			 inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 
			 collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			 collocButton.setId(1020);
			 collocButton.setOnClickListener(this);
			
			 txt_ = (TextView) collocButton.findViewById(R.id.textV);
			 txt_S = (TextView) collocButton.findViewById(R.id.textV_symbol);
			 txt_S.setText("\uf10c");
			
			txt_.setText("20 " + getContext().getString(R.string.minutes));
			txt_.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			
			 inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 
			 collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			 collocButton.setId(1030);
			 collocButton.setOnClickListener(this);
			
			 txt_ = (TextView) collocButton.findViewById(R.id.textV);
			 txt_S = (TextView) collocButton.findViewById(R.id.textV_symbol);
			 txt_S.setText("\uf10c");
			
			txt_.setText("30 " + getContext().getString(R.string.minutes));
			txt_.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
    				
		} else if (dlgType == DLG_IMAGE_QUALITY) {
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			dialogTitle = (TextView) findViewById(R.id.dlgTitle);
			dialogTitle.setVisibility(View.GONE);
			findViewById(R.id.topSeparator).setVisibility(View.GONE);
			findViewById(R.id.topSeparator2).setVisibility(View.VISIBLE);
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
			
    		LayoutInflater inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
			View collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			// The string resource ids double as view ids, so onClick can compare against R.string
			// constants. Quality 2 marks high, 1 standard and 0 low, matching the values onClick
			// reports.
			collocButton.setId(R.string.high);
			collocButton.setOnClickListener(this);
			
			TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
			TextView txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
			txt_.setText("\uf10c");
			curTextV.setText(getContext().getString(R.string.high));
			curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			if (LinphonePreferences.instance().getImageQuality() == 2) {
				txt_.setText("\uf192");
			}
			
			inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(R.string.standard);
			collocButton.setOnClickListener(this);
			
			curTextV = (TextView) collocButton.findViewById(R.id.textV);
			txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
			txt_.setText("\uf10c");
			curTextV.setText(getContext().getString(R.string.standard));
			curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			if (LinphonePreferences.instance().getImageQuality() == 1) {
				txt_.setText("\uf192");
			}
			
			inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(R.string.low);
			collocButton.setOnClickListener(this);
			
			curTextV = (TextView) collocButton.findViewById(R.id.textV);
			txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
			txt_.setText("\uf10c");
			curTextV.setText(getContext().getString(R.string.low));
			curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			if (LinphonePreferences.instance().getImageQuality() == 0) {
				txt_.setText("\uf192");
			}
			
		}else if (dlgType == DLG_TURN_MODE) {
			
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			dialogTitle = (TextView) findViewById(R.id.dlgTitle);
			dialogTitle.setVisibility(View.GONE);
			findViewById(R.id.topSeparator).setVisibility(View.GONE);
			findViewById(R.id.topSeparator2).setVisibility(View.VISIBLE);
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
			
    		LayoutInflater inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
			View collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			// Follows the image quality pattern with turn mode values 0 for auto, 1 for on and 2
			// for off.
			collocButton.setId(R.string.turn_mode_auto);
			collocButton.setOnClickListener(this);
			
			TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
			TextView txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
			txt_.setText("\uf10c");
			curTextV.setText(getContext().getString(R.string.turn_mode_auto));
			curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			if (LinphonePreferences.instance().getTurnMode() == 0) {
				txt_.setText("\uf192");
			}
			
			inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(R.string.turn_mode_on);
			collocButton.setOnClickListener(this);
			
			curTextV = (TextView) collocButton.findViewById(R.id.textV);
			txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
			txt_.setText("\uf10c");
			curTextV.setText(getContext().getString(R.string.turn_mode_on));
			curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			if (LinphonePreferences.instance().getTurnMode() == 1) {
				txt_.setText("\uf192");
			}
			
			inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(R.string.turn_mode_off);
			collocButton.setOnClickListener(this);
			
			curTextV = (TextView) collocButton.findViewById(R.id.textV);
			txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
			txt_.setText("\uf10c");
			curTextV.setText(getContext().getString(R.string.turn_mode_off));
			curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			if (LinphonePreferences.instance().getTurnMode() == 2) {
				txt_.setText("\uf192");
			}
			
			
		} else if (dlgType == DLG_CALL_OR_SEND_SMS) {
			
			// The title shows callTo as given. onClick acts on the call and SMS rows directly,
			// without the listener.
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			
			if(callTo!=null){
				dialogTitle.setText(callTo);
			}
			
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(BUT_CALL);
			collocButton.setOnClickListener(this);
			
			TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
			curTextV.setText(R.string.call);
			curTextV.setGravity(Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			
			collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(BUT_SMS);
			collocButton.setOnClickListener(this);
			
			 curTextV = (TextView) collocButton.findViewById(R.id.textV);
			 curTextV.setText(R.string.sms);
			 curTextV.setGravity(Gravity.CENTER);
			 newButtonContainer.addView(collocButton);
			
		} else if (dlgType == DLG_COPY_TO_CLIPBOARD) {
			// Adds a single copy row; onClick reports its id with 0 as the type argument.
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			dialogTitle = (TextView) findViewById(R.id.dlgTitle);
			dialogTitle.setVisibility(View.GONE);
			findViewById(R.id.topSeparator).setVisibility(View.GONE);
			findViewById(R.id.topSeparator2).setVisibility(View.VISIBLE);
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(BUT_COPY);
			collocButton.setOnClickListener(this);
			
			TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
			curTextV.setText(R.string.copy_to_clipboard);
			curTextV.setGravity(Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			
		} else if (dlgType == DLG_CALL_CONTINUITY) {
			
			// dialogTitleStr comes from setDialogTitle. A non-empty title is shown; an empty one
			// hides the title and makes its separator invisible.
			dialogTitle.setText(dialogTitleStr);
			if (TextUtils.isEmpty(dialogTitleStr)) {
				dialogTitle.setVisibility(View.GONE);
				findViewById(R.id.topSeparator).setVisibility(View.INVISIBLE);
			}
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
			
			newButtonContainer = (LinearLayout) findViewById(R.id.itemContainer);
			// Passes false, which keeps the last separator; the call direction sheet passes true.
			addCallContinuityDevicesToNewButtonContainer(false);
			
		} else if (dlgType == DLG_AUDIO_RECORDS) {
			
			dialogTitle.setText(R.string.recordings);
			
			LinearLayout containerTop = (LinearLayout)findViewById(R.id.containerTop);
			// Widens the top container by a fifth of its layout width, so 300 px becomes 360. The
			// int cast truncates toward zero, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) come out
			// unchanged.
			containerTop.getLayoutParams().width = (int)(containerTop.getLayoutParams().width * 1.2f);
			
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
			
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
											  
			// each record entry is { tag, label }
			for(int i=0;i<audioRecordsData.size();i++){
				  
				  // Every record row shares the id DLG_AUDIO_RECORDS and is told apart by its tag,
				  // which onClick casts to String and passes back.
				  LayoutInflater inflaterRecord = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  
				  View recordButton = inflaterRecord.inflate(R.layout.calltype_dialog_cell_adv, null);
				  View containerT = recordButton.findViewById(R.id.textContainer1);
				  containerT.setVisibility(View.GONE);
				  containerT = recordButton.findViewById(R.id.textContainer2);
				  containerT.setVisibility(View.VISIBLE);
				  recordButton.setId(DLG_AUDIO_RECORDS);
				  recordButton.setTag( audioRecordsData.get(i)[0] );
				  recordButton.setOnClickListener(this);
				  
				  TextView curTextV = (TextView) recordButton.findViewById(R.id.textV2);
				  curTextV.setText( audioRecordsData.get(i)[1]);
				  curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
				  TextView curTextV_symbol = (TextView) recordButton.findViewById(R.id.symbol);
				  curTextV_symbol.setVisibility(View.VISIBLE);
				  curTextV_symbol.setText("\uf1c7");
				  int color = getContext().getResources().getColor(android.R.color.black);
				  curTextV_symbol.setTextColor( color );
				  recordButton.findViewById(R.id.space10dp).setVisibility(View.VISIBLE);
				  newButtonContainer.addView(recordButton);
			}
		} else if (dlgType==DLG_CALLLIST_HISTORY){
			
			// Adds call, archive and remove rows. Archive and remove report itemId as text, not
			// callTo, and BUT_ARCHIVE shares its value with BUT_SMS.
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			if(nameContact != null){
				dialogTitle.setText(nameContact);
			}else{
				dialogTitle.setText(LinphoneUtils.getUsernameFromAddress(callTo));
			}
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);

			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
			View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
		 	collocButton.setId(BUT_CALL);
		 	collocButton.setOnClickListener(this);
		 	TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
 			curTextV.setText(R.string.call);
 			curTextV.setGravity(Gravity.CENTER);
		 	newButtonContainer.addView(collocButton);
		 	
		 	collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
		 	collocButton.setId(BUT_ARCHIVE);
		 	collocButton.setOnClickListener(this);
		 	curTextV = (TextView) collocButton.findViewById(R.id.textV);
		 	curTextV.setText(R.string.archive);
		 	curTextV.setGravity(Gravity.CENTER);
		 	newButtonContainer.addView(collocButton);
		 	
		 	collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
		 	collocButton.setId(BUT_REMOVE);
		 	collocButton.setOnClickListener(this);
		 	curTextV = (TextView) collocButton.findViewById(R.id.textV);
		 	curTextV.setText(R.string.delete);
		 	curTextV.setGravity(Gravity.CENTER);
		 	newButtonContainer.addView(collocButton);
		 	
		}else if (dlgType==DLG_CALLLIST_PHONE_STATUS){
			
			// Rows use the BUT_STATUS ids. A row is marked when the stored send-call status equals
			// its id, so at most one row is marked.
			prepareDialogToUploadMode();
			
    		LayoutInflater inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		
			View collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(BUT_STATUS_CURRENT);
			collocButton.setOnClickListener(this);
			
			TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
			TextView txt_ = (TextView) collocButton.findViewById(R.id.textV_symbol);
			txt_.setText("\uf10c");
			
			curTextV.setText(getContext().getString(R.string.current));
			curTextV.setGravity(Gravity.LEFT | Gravity.CENTER);
			
			newButtonContainer.addView(collocButton);
			if(LinphonePreferences.instance().getSendMobileCallStatus() == BUT_STATUS_CURRENT ){
				txt_.setText("\uf192");
			}
					 
			 inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			 collocButton.setId(BUT_STATUS_DND);
			 collocButton.setOnClickListener(this);
			
			 txt_ = (TextView) collocButton.findViewById(R.id.textV);
			 TextView txt_S = (TextView) collocButton.findViewById(R.id.textV_symbol);
			 txt_S.setText("\uf10c");
			
			txt_.setText(getContext().getString(R.string.presence_dnd));
			txt_.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			if(LinphonePreferences.instance().getSendMobileCallStatus() == BUT_STATUS_DND ){
				txt_S.setText("\uf192");
			}
			
			inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(BUT_STATUS_AWAY);
			collocButton.setOnClickListener(this);
			
			txt_ = (TextView) collocButton.findViewById(R.id.textV); 
			txt_S = (TextView) collocButton.findViewById(R.id.textV_symbol);
			txt_S.setText("\uf10c");
			
			txt_.setText(getContext().getString(R.string.presence_away));
			txt_.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			if(LinphonePreferences.instance().getSendMobileCallStatus() == BUT_STATUS_AWAY ){
				txt_S.setText("\uf192");
			}
			
			inflaterLocal = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			collocButton = inflaterLocal.inflate(R.layout.calltype_dialog_cell, null);
			collocButton.setId(BUT_STATUS_ONLINE);
			collocButton.setOnClickListener(this);
			
			txt_ = (TextView) collocButton.findViewById(R.id.textV); 
			txt_S = (TextView) collocButton.findViewById(R.id.textV_symbol);
			txt_S.setText("\uf10c");
			
			txt_.setText(getContext().getString(R.string.presence_online));
			txt_.setGravity(Gravity.LEFT | Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			if(LinphonePreferences.instance().getSendMobileCallStatus() == BUT_STATUS_ONLINE ){
				txt_S.setText("\uf192");
			}
			
		}
		else if (dlgType==DLG_CALLLIST){

			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			if(nameContact != null){
				dialogTitle.setText(nameContact);
			}else{
				dialogTitle.setText(LinphoneUtils.getUsernameFromAddress(callTo));
			}
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);

			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			
			if(nameContact != null){
				dialogTitle.setText(nameContact);
			}else{
				dialogTitle.setText(LinphoneUtils.getUsernameFromAddress(callTo));
			}
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
	 
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
			// a transfer/forward button is offered while another call is live or ringing
			CTICall currentCall = null;
			try {
				
				// Candidates are tried in the order current, incoming, last active, and each is
				// taken only when isLPCall holds. An exception during the lookup keeps whatever
				// was found so far.
				if(LinphoneManager.isLPCall(LinphoneManager.getInstance().getCurrentCTICall())){
					currentCall = LinphoneManager.getInstance().getCurrentCTICall();
				}
				
				if(currentCall == null ){
					if(LinphoneManager.isLPCall(LinphoneManager.getIncomingCall())){
						currentCall = LinphoneManager.getIncomingCall();
					}
				}
				
				if(currentCall == null ){
					if(LinphoneManager.isLPCall(LinphoneManager.getInstance().getLastActiveCall())){
						currentCall = LinphoneManager.getInstance().getLastActiveCall();
					}
				}
					
			} catch (Exception e){
				e.printStackTrace();
			} 

			
			// The underlying Call is what the checks below test for type and live state.
			Call lpCallPtr = null;
			if(currentCall!=null){
				lpCallPtr = currentCall.getCallPtr();	
			}
  
			
			// The transfer row requires that function-key mode is off, the call pointer is not
			// itself a CTICall, and there is a live call or a ringing incoming call.
			if(!isFunctionKey && 
					lpCallPtr!=null && !(lpCallPtr instanceof CTICall) &&
					( LinphoneManager.isLiveCall(lpCallPtr) || LinphoneManager.isIncomingCall() ) ){
				 if(dlgType!=DLG_CALLLIST_DTMF &&
						 newButtonContainer!=null){
					 		 
					 try {
						 
						 String currentNumber = LinphoneUtils.getUsernameFromAddress(LinphoneManager.getRemoteContact( lpCallPtr ));
						 String clickedNumber = LinphoneUtils.getUsernameFromAddress(callTo);
						 // Comparing user parts keeps the row off when the clicked entry is the
						 // party already on the call. An exception while resolving either number
						 // is caught and leaves the row out.
						 if(!clickedNumber.equals(currentNumber)){
							 
							 inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							 View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
							 collocButton.setId(BUT_TRANSFER);
							 collocButton.setOnClickListener(this);
							 TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);

							 // The label says forward for a ringing incoming call and transfer
							 // otherwise. Both report BUT_TRANSFER, which onClick hands to
							 // tryTransfer with callTo.
							 if(LinphoneManager.isIncomingCall()){
								 curTextV.setText(R.string.button_forward);
							 }else{
								 curTextV.setText(R.string.button_transfer); 
							 }

							 newButtonContainer.addView(collocButton);
						 }
					 } catch (Exception e){
						 e.printStackTrace();
					 } 
				 }
			}
			// The call row is always added last.
			View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
		 	collocButton.setId(BUT_CALL);
		 	collocButton.setOnClickListener(this);
		 	TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
			if(altButtonText != null){
				curTextV.setText(altButtonText);
			}else{
				curTextV.setText(R.string.call);
			}
			curTextV.setGravity(Gravity.CENTER);
			newButtonContainer.addView(collocButton);
		} else if (dlgType== DLG_CALLLIST_PICK_UP){
			
			// The pickup row's id 1013 reports DLG_RES_CANCEL with callToAlt; the call row reports
			// BUT_CALL with callTo.
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			
			if(nameContact != null){
				dialogTitle.setText(nameContact);
			}else{
				dialogTitle.setText(LinphoneUtils.getUsernameFromAddress(callTo));
			}
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
	 
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
			View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
		 	collocButton.setId(1013);
		 	collocButton.setOnClickListener(this);
		 	TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
		 	curTextV.setText(R.string.pickup);
		 	curTextV.setGravity(Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			
			collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
		 	collocButton.setId(CallTypeDialog.BUT_CALL);
		 	collocButton.setOnClickListener(this);
		 	curTextV = (TextView) collocButton.findViewById(R.id.textV);
		 	curTextV.setText(R.string.call);
		 	curTextV.setGravity(Gravity.CENTER);
			newButtonContainer.addView(collocButton);
			
		} else  if (dlgType == DLG_REQUEST_CODE) {
			
			// Shows a code field and a two-button row in place of cancel, and the title may wrap
			// to ten lines. The countdown is started separately through startFinishRequestCode,
			// which needs the views found here.
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			action_button_timerl = (TextView) findViewById(R.id.action_button_timer);
			
			dialogTitle.setText(R.string.request_login_code);
			((RelativeLayout)findViewById(R.id.mainTop)).setGravity(Gravity.CENTER);
			cancelCall.setVisibility(View.GONE);
			findViewById(R.id.two_button_container).setVisibility(View.VISIBLE);
			
			 dialogTitle.setMaxLines(10); 
			 ViewGroup.LayoutParams layoutParam = dialogTitle.getLayoutParams();
			 layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
			 dialogTitle.setLayoutParams(layoutParam); 
						
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
			
			View collocButton = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.enter_field, null);
			
			// Cleared on creation. The field stays enabled until an expired countdown disables it.
			enterFiled =  (EditText)collocButton.findViewById( R.id.textValue ); 
			enterFiled.setText("");
		 	 
			findViewById( R.id.cancel_button ).setOnClickListener( this );
			findViewById( R.id.action_button ).setOnClickListener( this );
		 	
			newButtonContainer.addView(collocButton);
			
		} else  if (dlgType == DLG_CALL_MENU) {
			
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);			
								
			((RelativeLayout)findViewById(R.id.mainTop)).setGravity(Gravity.CENTER);
			dialogTitle = (TextView)findViewById(R.id.dlgTitle); 
			dialogTitle.setVisibility(View.GONE);
			findViewById(R.id.topSeparator).setVisibility(View.GONE);
			findViewById(R.id.topSeparator2).setVisibility(View.VISIBLE);

			((RelativeLayout)findViewById(R.id.mainTop)).setGravity(Gravity.CENTER);
			
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE); 
												
		 	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 	
		 	// Mobile and SMS rows appear only for a non-empty mobile number, and the email row
		 	// only for a non-empty email; with neither, only cancel remains.
		 	if (colleague.getMobileNumber() != null && !colleague.getMobileNumber().isEmpty()) {
		 			
				View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
			 	collocButton.setId(BUT_MOBLLE);
			 	collocButton.setOnClickListener(this);
			 	
			 	TextView txt_S = (TextView) collocButton.findViewById(R.id.textV_symbol);
			 	txt_S.setText("\uf10b");
			 	
			 	int textSizeWidth = collocButton.getResources().getDimensionPixelSize(R.dimen.text_super_large); 
			 	txt_S.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeWidth);
			 	// Negative top padding shifts the enlarged icon upward by the dimen_little size.
			 	int neg_padding = -collocButton.getResources().getDimensionPixelSize(R.dimen.dimen_little);  
			 	txt_S.setPadding(0, neg_padding, 0, 0);
			 	   
			 	TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
			 	curTextV.setVisibility(View.VISIBLE); 
			 	curTextV.setGravity(Gravity.LEFT);
			 	curTextV.setText(colleague.getMobileNumber());
			 	curTextV.setPadding(collocButton.getResources().getDimensionPixelSize(R.dimen.dimen_mini),0,0,0); 
	  
			 	newButtonContainer.addView(collocButton); 
			 	
			 	collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
			 	collocButton.setId(BUT_SMS);
			 	collocButton.setOnClickListener(this);
			 	
			 	txt_S = (TextView) collocButton.findViewById(R.id.textV_symbol);
			 	txt_S.setText("\uefcd");  
			 	
			 	textSizeWidth = collocButton.getResources().getDimensionPixelSize(R.dimen.text_large); 
			 	txt_S.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeWidth);
			 	   
			 	curTextV = (TextView) collocButton.findViewById(R.id.textV);
			 	curTextV.setVisibility(View.VISIBLE); 
			 	curTextV.setGravity(Gravity.LEFT);
			 	curTextV.setGravity(Gravity.LEFT);
			 	curTextV.setText(colleague.getMobileNumber());
			 	curTextV.setPadding(collocButton.getResources().getDimensionPixelSize(R.dimen.dimen_mini),0,0,0); 
	
			 	newButtonContainer.addView(collocButton);
		 	}
		 	
		 	if (colleague.getEmail() != null && !colleague.getEmail().isEmpty()) {
		 	
			 	View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
			 	collocButton.setId(BUT_EMAIL);
			 	collocButton.setOnClickListener(this);
			 	
			 	TextView txt_S = (TextView) collocButton.findViewById(R.id.textV_symbol);
			 	txt_S.setText("\uf1fa");   
			 	
			 	int textSizeWidth = collocButton.getResources().getDimensionPixelSize(R.dimen.text_large); 
			 	txt_S.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeWidth);
			 	   
			 	TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
			 	curTextV.setVisibility(View.VISIBLE); 
			 	curTextV.setGravity(Gravity.LEFT);
			 	curTextV.setText(colleague.getEmail());
			 	curTextV.setPadding(collocButton.getResources().getDimensionPixelSize(R.dimen.dimen_mini),0,0,0); 
	
			 	final TextView txt_ = curTextV;
			 	// Focus is requested a second later, by which point the row has been added to the
			 	// container below.
			 	mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() { 
						txt_.requestFocus();
					}
				}, 1000);
			 	
			 	newButtonContainer.addView(collocButton);
		 	}
			
		} else if (dlgType == DLG_VOICEMAIL){
			
			// The call row reports callTo. The mark-as-read and delete rows report their id with
			// vmId, and so does cancel.
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			if(nameContact != null){
				dialogTitle.setText(nameContact);
			}else{
				dialogTitle.setText(LinphoneUtils.getUsernameFromAddress(callTo));
			}
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
	 
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
			View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
		 	collocButton.setId(BUT_CALL);
		 	collocButton.setOnClickListener(this);
		 	TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
		 	curTextV.setText(R.string.call);
			newButtonContainer.addView(collocButton);
		
			collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
		 	collocButton.setId(BUT_MARK);
		 	collocButton.setOnClickListener(this);
		 	curTextV = (TextView) collocButton.findViewById(R.id.textV);
		 	curTextV.setText(R.string.mark_as_read);
			newButtonContainer.addView(collocButton);
			
			collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
		 	collocButton.setId(BUT_REMOVE);
		 	collocButton.setOnClickListener(this);
		 	curTextV = (TextView) collocButton.findViewById(R.id.textV);
		 	curTextV.setText(R.string.delete);
			newButtonContainer.addView(collocButton);
			
			
		} else if (dlgType == DLG_SELECT_CONFERENCE){
			
			// Adds join and call rows. onClick passes the clicked id with no number, cancel
			// included.
			newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
			if(nameContact != null){
				dialogTitle.setText(nameContact);
			}else{
				dialogTitle.setText(LinphoneUtils.getUsernameFromAddress(callTo));
			}
			findViewById(R.id.callContainer).setVisibility(View.GONE);
			findViewById(R.id.callSeparator).setVisibility(View.GONE);
			findViewById(R.id.callVOIP).setVisibility(View.GONE);
			findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
			findViewById(R.id.last_but).setVisibility(View.GONE);
	 
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
			View collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
		 	collocButton.setId(BUT_JOIN);
		 	collocButton.setOnClickListener(this);
		 	TextView curTextV = (TextView) collocButton.findViewById(R.id.textV);
		 	curTextV.setText(R.string.join);
			newButtonContainer.addView(collocButton);
		
			collocButton = inflater.inflate(R.layout.calltype_dialog_cell, null);
		 	collocButton.setId(BUT_CALL);
		 	collocButton.setOnClickListener(this);
		 	curTextV = (TextView) collocButton.findViewById(R.id.textV); 
		 	curTextV.setText(R.string.call);
			newButtonContainer.addView(collocButton);
			
		}
		
	}

	/**
	 * Adds device rows, built by a shared helper, into newButtonContainer. It returns without
	 * adding anything when the container is missing or LinphoneManager is not instantiated, and
	 * treats a null device list as empty.
	 */
	private void addCallContinuityDevicesToNewButtonContainer(boolean hideLastSeparator) {
		if (newButtonContainer == null || !LinphoneManager.isInstanciated()) {
			return;
		}
		
		List<DeviceInfo> devicesInfo = LinphoneManager.getInstance().getDevicesInfo();
		if (devicesInfo == null) {
			devicesInfo = new ArrayList<>();
		}
		
		// device picks are routed through onClick via a synthetic view
		DialogUtilsKt.addCallContinuityDevicesToContainer(newButtonContainer, devicesInfo, showCurrentDeviceInDeviceList,
				true, hideLastSeparator, new Function1<DeviceInfo, Unit>() {
					@Override
					public Unit invoke(DeviceInfo deviceInfo) {
						// The detached view carries the same id and tag a real row would.
						// performClick reaches onClick, which handles it by dlgType and then
						// dismisses.
						View v = new View(getContext());
						v.setId(BUT_CALL_CONTINUITY);
						v.setTag(deviceInfo);
						v.setOnClickListener(CallTypeDialog.this);
						v.performClick();
						return null;
					}
				}, new Function0<Unit>() {
					@Override
					public Unit invoke() {
						// The any-device choice takes the same route but carries no tag.
						View v = new View(getContext());
						v.setId(BUT_CALL_CONTINUITY_ANY);
						v.setOnClickListener(CallTypeDialog.this);
						v.performClick();
						return null;
					}
				});
	}

	/**
	 * Shared setup for list-only types. It binds the item container and the title, hides the
	 * title, shows the second top separator, and hides the call rows and bottom parts, leaving
	 * only the cancel row below the list.
	 */
	private void prepareDialogToUploadMode(){
		newButtonContainer = (LinearLayout)findViewById(R.id.itemContainer);
		dialogTitle = (TextView) findViewById(R.id.dlgTitle);
		dialogTitle.setVisibility(View.GONE);
		findViewById(R.id.topSeparator).setVisibility(View.GONE);
		findViewById(R.id.topSeparator2).setVisibility(View.VISIBLE);
		findViewById(R.id.callContainer).setVisibility(View.GONE);
		findViewById(R.id.callSeparator).setVisibility(View.GONE);
		findViewById(R.id.callVOIP).setVisibility(View.GONE);
		findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
		findViewById(R.id.last_but).setVisibility(View.GONE);
	}

	public void setShowCurrentDeviceInDeviceList(boolean showCurrentDeviceInDeviceList) {
		this.showCurrentDeviceInDeviceList = showCurrentDeviceInDeviceList;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitleStr = dialogTitle;
	}

	public void setGroupChat(boolean isGroupChat) {
		this.isGroupChat = isGroupChat;
	}

	/**
	 * Decodes a click by dlgType first and view id second, because ids repeat across types. Each
	 * branch reports to the listener, writes a preference or starts an action. Every path ends in
	 * dismiss except a request-code action click, which returns early and closes later or, for an
	 * empty code, stays open.
	 */
	@Override 
	public void onClick(View v) {
		
		int id1 = v.getId();
		
		if (dlgType == DLG_SOUND_SOURCE) {
			// Reports under DLG_CALL_DIRECTION with a string naming the chosen output. Cancel
			// matches none of the three rows and reports nothing.
			if(id1 == callGSM.getId()){
				if (listener != null) { 
					listener.onCallClick(DLG_CALL_DIRECTION, "bt_source");
				}
			}else if (id1 == callVOIP.getId()) {
				if (listener != null) {
					listener.onCallClick(DLG_CALL_DIRECTION, "bt_phone");
				}
			} else if (id1 == 1001) {
				if (listener != null) {
					listener.onCallClick(DLG_CALL_DIRECTION, "bt_speaker");
				}
			}
		} else if (dlgType == DLG_CONFIRMATION) {
			// Confirm reports DLG_SOUND_SOURCE, and any other click, meaning cancel, reports
			// DLG_RES_CANCEL; both pass callTo.
			if(id1 == confirmCall.getId()){
				if (listener != null) { 
					listener.onCallClick(DLG_SOUND_SOURCE, callTo);
				} 
			} else {
				if (listener != null) {
					listener.onCallClick(DLG_RES_CANCEL, callTo);
				}
			}
		}  else if (dlgType == DLG_CALL_DIRECTION) {
			// Stores the call type: 4 for the first row, 2 for VoIP, 3 for callback, 5 for fax, 6
			// for a specific device whose id and name are stored too, and 7 for any device. Cancel
			// stores nothing but still refreshes the toast and notifies the listener below.
			if(id1 == callGSM.getId()){
				LinphonePreferences.instance().setCallTupe(4);
			} else if (id1 == callVOIP.getId()) {
				LinphonePreferences.instance().setCallTupe(2);
			} else if (id1 == callBack.getId()) {
				LinphonePreferences.instance().setCallTupe(3);
				
			} else if (id1 == R.id.fax) {
				LinphonePreferences.instance().setCallTupe(5);
			} else if (id1 == BUT_CALL_CONTINUITY) {
				LinphonePreferences.instance().setCallTupe(6);
				Object tag = v.getTag();
				// The tag check skips the device fields when the view carries no DeviceInfo.
				if (tag instanceof DeviceInfo) {
					DeviceInfo deviceInfo = (DeviceInfo) tag;
					LinphonePreferences.instance().setGenerateCallTypeDeviceId(deviceInfo.getId());
					LinphonePreferences.instance().setGenerateCallTypeDeviceName(deviceInfo.getUserFriendlyName());
				}
			} else if (id1 == BUT_CALL_CONTINUITY_ANY) {
				LinphonePreferences.instance().setCallTupe(7);
			}
			try {
				LinphoneManager.getInstance().updateStatusToast();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always reports DLG_CALLTYPE with null, whatever was chosen.
			if (listener != null) {
				listener.onCallClick(DLG_CALLTYPE, null);
			}
		} else if (dlgType == DLG_GSMCONFIRMATION) {
			
			// The rows here are labelled the opposite way from DLG_CALLTYPE: the callback row
			// reports 3 and the direct row reports 4.
			if(id1 == callGSM.getId()){
				if (listener != null) { 
					listener.onCallClick(3, callTo);
				} 
			} else if (id1 == callVOIP.getId()) {
				if (listener != null) {
					listener.onCallClick(4, callTo);
				}
			}
			
		} else if (dlgType == DLG_UPLOAD_MODE) {
			
			// Only ids 1001 to 1004 are forwarded, and cancel falls through to dismiss. These
			// branches assume the listener is set.
			if(id1 == 1001){
				listener.onClickEvent(DLG_UPLOAD_MODE, id1);
			}else if(id1 == 1002){
				listener.onClickEvent(DLG_UPLOAD_MODE, id1);
			} else if(id1 == 1003){
				listener.onClickEvent(DLG_UPLOAD_MODE, id1);
			} else if(id1 == 1004){
				listener.onClickEvent(DLG_UPLOAD_MODE, id1);
			}
			
		}  else if (dlgType == DLG_FAX_UPLOAD_IMAGE_TYPE) {
			
			listener.onClickEvent(DLG_FAX_UPLOAD_IMAGE_TYPE, id1);
			
		} 
		else if (dlgType == DLG_INTERVAL_SELECT) {
			
			// ids encode the interval: 1000 + minutes
			if(id1 == 1000 || id1 == 1010 || id1 == 1020 || id1 == 1030){ 
				// Reports minutes, so 1020 gives 20 and 1000 gives 0.
				listener.onClickEvent(DLG_INTERVAL_SELECT, id1-1000);
			}
			
		} else if (dlgType == DLG_IMAGE_QUALITY) {
			// The values reported match those compared with getImageQuality in onCreate.
			if (id1 == R.string.low) {
				listener.onClickEvent(DLG_IMAGE_QUALITY, 0);
			} else if (id1 == R.string.standard) {
				listener.onClickEvent(DLG_IMAGE_QUALITY, 1);
			} else if (id1 == R.string.high) {
				listener.onClickEvent(DLG_IMAGE_QUALITY, 2);
			}		 
		} else if (dlgType == DLG_TURN_MODE) {
			// Reports the turn mode value 0, 1 or 2 under the DLG_IMAGE_QUALITY code.
			if (id1 == R.string.turn_mode_auto) {
				listener.onClickEvent(DLG_IMAGE_QUALITY, 0);
			} else if (id1 == R.string.turn_mode_on) {
				listener.onClickEvent(DLG_IMAGE_QUALITY, 1);
			} else if (id1 == R.string.turn_mode_off) {
				listener.onClickEvent(DLG_IMAGE_QUALITY, 2);
			}		 
		} else if (dlgType == DLG_CALLLIST_PHONE_STATUS) {
			
			// The four BUT_STATUS ids are forwarded unchanged.
			if(id1 == 1000 || id1 == 1002 || id1 == 1001 || id1 == 1003){
				listener.onClickEvent(DLG_CALLLIST_PHONE_STATUS, id1);
			}
			
		}  else if (dlgType == DLG_AUDIO_RECORDS) {
			
			if( id1 == DLG_AUDIO_RECORDS){
				listener.onCallClick(DLG_CALLTYPE, (String) v.getTag() );
			}
			
		} else if (dlgType == DLG_CALLLIST) {
			// Id 1010 takes its number from the view's tag. BUT_SMS_CONVERSATION has the same
			// value as BUT_MARK.
			if(id1 == BUT_CALL){
				if (listener != null) {
					listener.onCallClick(BUT_CALL, callTo);
				}
				
			} else if (id1 == 1010) {
				if (listener != null) { 
					listener.onCallClick(BUT_CALL, (String) v.getTag());
				}
			} else if(BUT_TRANSFER == id1) {  
				// Transfers the live call to callTo without notifying the listener.
				LinphoneUtils.tryTransfer(callTo);
			} else if(BUT_CHAT == id1) {				
				if (listener != null) {
					listener.onClickEvent(itemId, id1);
				}
			} else if(BUT_SMS_CONVERSATION == id1) {				
				if (listener != null) {
					String phoneNumber = (String) v.getTag();
					listener.onSmsConversationClick(phoneNumber);
				}
			}
		} else if(dlgType == DLG_CALL_CONTINUITY) {
			try {
				if(id1 == BUT_CALL_CONTINUITY) {
					if (listener != null) {
						// The cast assumes the tag is a DeviceInfo. A failure is caught and
						// printed, and the dialog still dismisses.
						DeviceInfo deviceInfo = (DeviceInfo) v.getTag();
						listener.onCallClick(id1, deviceInfo.getId());
					}
				} else if (id1 == BUT_CALL_CONTINUITY_ANY) {
					if (listener != null) {
						listener.onCallClick(id1, null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(dlgType == DLG_CALLLIST_HISTORY ) {
			if(id1 == BUT_CALL){
				if (listener != null) {
					listener.onCallClick(BUT_CALL, callTo);
				}
			} else if (id1 == BUT_ARCHIVE) {
				if (listener != null) {
					// Archive and remove report itemId as text, so "-1" is sent when no item id
					// was set.
					listener.onCallClick(BUT_ARCHIVE, String.valueOf(itemId));
				}
			} else if (id1 == BUT_REMOVE) {
				if (listener != null) {
					listener.onCallClick(BUT_REMOVE, String.valueOf(itemId));
				}
			}
		} else if(dlgType == DLG_CALLLIST_PICK_UP ) {

			if(id1 == BUT_CALL){
				if (listener != null) {
					listener.onCallClick(BUT_CALL, callTo);
				}
			} else if (id1 == 1013) {

				if (listener != null) {
					listener.onCallClick(DLG_RES_CANCEL, callToAlt);
				}
			}
		} else if(dlgType == DLG_REQUEST_CODE ) {
			  
			// Cleared first so that the dismiss at the end of this branch does not send a second
			// -1 after the cancel path has already sent one.
			isNeedCallCancel = false;
			
			((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow( getWindow().getDecorView().getRootView().getWindowToken(), 0);
			
			if (id1 == R.id.action_button) {
			
				// Disabled to block repeat taps during the one-second delay.
				findViewById( R.id.action_button ).setEnabled( false );
				
				// An empty code is rejected only while the field is enabled; after expiry the
				// button acts as resend and needs no code.
				if(enterFiled.isEnabled() && enterFiled.getText().length() <= 0){
					Toast.makeText(getContext(), getContext().getString(R.string.please_enter_code), Toast.LENGTH_LONG).show();
					findViewById( R.id.action_button ).setEnabled( true );
					isNeedCallCancel = true;
					return;
				}
				
				// The result is delivered a second later; the check inside chooses between the
				// entered code and a fresh classic login.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() { 
						// a disabled field means the code expired: fall back to classic login
					 	if (!enterFiled.isEnabled()) {
							try {

								// Reports -1 first, then a second later starts classic login and
								// dismisses. The early return skips the dismiss further down.
								listener.onCallClick(-1, null);

								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											SetupActivity.instance().classicLogin();
										} catch (Exception e) {
											e.printStackTrace();
										}
										dismiss();
									}
								}, 1000);
								return;

							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (listener != null) { 
							// Reports the entered code under DLG_RES_GSM.
							listener.onCallClick(DLG_RES_GSM, enterFiled.getText().toString());  
						}
						
						dismiss();
						
					}
				}, 1000);
				// Returns so that the dismiss at the end of onClick does not close the sheet
				// before the delayed task runs.
				return;
			} else {
				// The cancel button reports -1 here. With isNeedCallCancel cleared, the dismiss
				// below does not repeat it.
				listener.onCallClick(-1, null);
			}
			
		} else if(dlgType == DLG_CALL_MENU ) {
			
			if (id1 == BUT_MOBLLE) {
				if (listener != null) {
					// The mobile row reports BUT_REMOVE with an empty number; BUT_MOBLLE and
					// BUT_REMOVE are the same value.
					listener.onCallClick(BUT_REMOVE, "");
				}
			} else if (id1 == BUT_SMS) {
				// SMS and email go straight to the activity with the colleague's details.
				LinphoneActivity.instance().sendSMS(colleague.getMobileNumber()); 
			} else if (id1 == BUT_EMAIL) {  
				LinphoneActivity.instance().sendEmail(colleague.getEmail());
			}
		} else if(dlgType == DLG_VOICEMAIL) {
			
			if(listener!=null){
				
				if(id1 == BUT_CALL) {
					
						listener.onCallClick(id1, callTo);
					
				} else {
					listener.onCallClick(id1, vmId);
				}
				
			}
		} else if(dlgType == DLG_SELECT_CONFERENCE) {
			
			if(listener!=null) {
				listener.onCallClick(id1, null);
			}
			
		} else if(dlgType == DLG_CHANGE_AVATAR) {
			
			if(listener!=null) {
				listener.onCallClick(id1, null);
			}
			
		}else if(dlgType == DLG_CALL_OR_SEND_SMS) {
			
			if(id1 == BUT_CALL){
			  
				// Calls and SMS use callTo directly, with no listener involved.
				PhoneUtilsKt.call(getContext(), callTo);
				
			} else if (id1 == BUT_SMS) {  
				
				LinphoneActivity.instance().sendSMS(callTo);
			}
		} else if(dlgType == DLG_COPY_TO_CLIPBOARD) {
			  
			if(listener!=null) {
				listener.onClickEvent(0, id1);
			}
			
		} else if ( id1 == callGSM.getId() ){
			
			if (listener != null) {
				listener.onCallClick(DLG_RES_GSM, callTo);
			}
			
		} else if (id1 == callVOIP.getId()) {
			
			if (listener != null) {
				listener.onCallClick(DLG_RES_VOIP, callTo);
			}
			
		} else { 
			
			// The transfer sheet's device row reports BUT_TRANSFER_TO_DEVICE with callTo. Any
			// other click reaching this point, including cancel, reports DLG_RES_CANCEL.
			if(dlgType==DLG_TRANSFER && id1 == BUT_TRANSFER_TO_DEVICE){
				listener.onCallClick(BUT_TRANSFER_TO_DEVICE, callTo);
			}else{ 
				if (listener != null) {
					listener.onCallClick(DLG_RES_CANCEL, callTo);		
				}
			}
		}
		
		// Closes after every handled click.
		dismiss();
	}
	
	/**
	 * Hides the keyboard, reports a pending request-code cancel and stops the request-code
	 * countdown before closing. Back presses and outside touches also end here through cancel, so
	 * they report -1 for the request-code sheet while isNeedCallCancel is still true.
	 */
	@Override
	public void dismiss() {
		
		try {
			((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow( getWindow().getDecorView().getRootView().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		if(dlgType == DLG_REQUEST_CODE) {
			
			if(listener != null) {
				if (isNeedCallCancel) {
					listener.onCallClick(-1, null);
				}
			}
			
		}
		
		// Stopping the timer ends its ticks, which would otherwise keep posting view updates after
		// the sheet closes.
		if (timerFinishRequestCode != null) {
			timerFinishRequestCode.cancel();
		}
		
		super.dismiss();
	}
	
	/**
	 * Replaces any earlier listener; each dialog holds one listener.
	 */
	public void setOnDialogClickListener( OnDialogClickListener args ) {
		listener = args;
	}
	
	/**
	 * Click handler for one paused-call row of the transfer sheet. It transfers between that row's
	 * call and the call last current in the in-call screen, then resets the menu and closes.
	 */
	public class AdressListener implements View.OnClickListener{
		
		private CTICall call = null;
		
		public void setCall(CTICall call) {
			this.call = call;
		}
		
		@Override
		public void onClick(View v) {
			// Does nothing, and leaves the dialog open, when no call was set or there is no last
			// current call.
			if (call == null) return;
			
			LinphoneManager.getLc();
			CTICall lastCurCall = InCallFragment.getLastCurCall();
			
			if (lastCurCall == null){
				return;
			}
			
			// A paused or pausing row call is transferred to the current call; otherwise the
			// current call is transferred to the row call. Each direction needs the target's
			// pointer, and nothing is transferred when that pointer is null.
			if(LinphoneManager.getState(call) == Call.State.Paused ||
					LinphoneManager.getState(call) == Call.State.Pausing ){
				if(LinphoneActivity.isInstanciated()){
					// Sets the ignore-error flag to three seconds from now, so a current time of
					// 1000000 ms gives 1003000.
					LinphoneActivity.instance().setTmpFlagIgnoreError(System.currentTimeMillis()+3000);
				} 
				if(lastCurCall.getCallPtr()!=null){  
					call.transferToAnother(lastCurCall.getCallPtr());	
				}	
			}else{
				
				if(call.getCallPtr()!=null){
					lastCurCall.transferToAnother(call.getCallPtr());
				}
			}
			if(LinphoneActivity.isInstanciated()){
	    		LinphoneActivity.instance().resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
			}
			
			dismiss();
		}
	}
	/**
	 * onCallClick carries a result code and an optional number, and onClickEvent a type code and a
	 * row value. Implementers may override onSmsConversationClick, which does nothing by default.
	 */
	public interface OnDialogClickListener{
		public void onCallClick( int res, String number );
		public void onClickEvent( int dlgType, int which );
		default public void onSmsConversationClick(String phoneNumber){}
	}
}

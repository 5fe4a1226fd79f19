/*
 * Shows a non-cancelable dialog in which the user picks a presence status (online, away,
 * do-not-disturb or offline), an optional message and an optional until time, then applies it. The
 * constructor marks the dialog as shown and stores the starting presence. onCreate binds the
 * views, applies offline mode if setOffline(true) was called before show(), and fills the controls
 * from the starting presence. Status rows call setSelectedStatus, which redraws through
 * updatePresenceView(int). The static date is shared with DateTimeDialog, and apply either
 * reconnects, logs out or sends a new Presence before dismissing.
 */
package org.linphone;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belribex.R;
import com.belribex.cti.App;
import com.belribex.cti.data.config.Acl;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.xmpp.presence.PresenceLocation;
import com.belribex.cti.ui.widget.SwitchButton;
import com.belribex.cti.util.PresenceExtKt;

import java.text.Format;
import java.util.Date;

/**
 * Acts as its own click listener for every status row and button and as the DateTimeDialog
 * listener, so all user input arrives in onClick and onDateChanged.
 */
public class ChangePresenceDialog extends Dialog implements View.OnClickListener, DateTimeDialog.OnDateTimeDialogClickListener {

	private TextView applyButton;
	private View online, dnd, away, offline;
	private LinearLayout statusList;
	private TextView stat_but_icon, stat_but;
	
	/**
	 * Defaults to true, so unless setOffline(false) is called before show(), onCreate limits the
	 * choices to online and apply skips sending any presence.
	 */
	private boolean isOffline = true;
	
	private EditText untilDate;
    private SwitchButton until_check;
	private View until_contents_layout;
	private EditText messageEditText;
	/**
	 * Status code with the numbering used by updatePresenceView(int): 0 online, 1 away, 2 dnd, 3
	 * offline.
	 */
	private int selectedStatus;
	/**
	 * Snapshot of the message field, retaken on every click; the apply branch sends it.
	 */
	private String selectedMessage;
	
	/**
	 * Until time, static so it is shared with the DateTimeDialog picker across instances; it is
	 * set from the starting presence or one hour ahead, and replaced by onDateChanged.
	 */
	public static Date date;
	/**
	 * True from construction until dismiss and reported by getSowPos; one flag shared by all
	 * instances.
	 */
	private static boolean isShow = false;
	
	private Presence originalPresence;
    /**
     * Assigned to this in onCreate so the anonymous touch listener can hand it to DateTimeDialog.
     */
    public DateTimeDialog.OnDateTimeDialogClickListener dtlistener;
	
	static boolean getSowPos(){
		return isShow;
	}

	private Context thisContext;
	
	public ChangePresenceDialog(Context context, Presence originalPresense) {
		super(context);
		isShow = true;
	    this.thisContext = context;
		// Not cancelable, so back presses and outside touches leave it open; only the apply path
		// calls dismiss.
		setCancelable(false);
		// Requested here because window features must be set before onCreate calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.originalPresence = originalPresense;
	}
	
	public void setOffline(boolean offline){
		this.isOffline = offline;
	}

	@Override
	public void dismiss() {
		isShow = false;
		// Runs before super.dismiss while the message field still has a window token.
		hideKeyboard();
		super.dismiss();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// messageEditText is only assigned in onCreate, so a dialog dismissed before it was shown
		// skips the keyboard call.
		if (messageEditText != null) {
			imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.actionbar_change_presence_dialog);
		Window window = getWindow();
		if (window != null) {
			// Transparent window background with the content centered on screen.
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.setGravity(Gravity.CENTER);
		}
		this.dtlistener = this;

		statusList = findViewById(R.id.status_list);
		
		online = findViewById(R.id.online);
		dnd = findViewById(R.id.dnd);
		away = findViewById(R.id.away);
		offline = findViewById(R.id.offline);
		online.setOnClickListener(this);
		dnd.setOnClickListener(this);
		away.setOnClickListener(this);
		offline.setOnClickListener(this);
		stat_but = findViewById(R.id.stat_but);
		stat_but.setOnClickListener(this);
		stat_but_icon = findViewById(R.id.stat_but_icon);
		stat_but_icon.setOnClickListener(this);

		messageEditText = findViewById(R.id.message_edit_text);
		
		this.until_check = findViewById(R.id.until_check);
        this.until_contents_layout = findViewById(R.id.until_contents_layout);
        this.untilDate = findViewById(R.id.until_date);
        
        this.until_contents_layout.setEnabled(true);

		untilDate.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Only ACTION_DOWN opens the picker, so one tap opens one DateTimeDialog;
				// returning true for every event keeps the field from taking focus or showing the
				// keyboard.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Touching the date means an until time is wanted, so the checkbox is ticked
                    // first.
                    until_check.setChecked(true);
					DateTimeDialog dateTimeDialog = new DateTimeDialog(thisContext);
					dateTimeDialog.setOnDialogClickListener(dtlistener);
					// Presets the picker with the current until time when one exists, such as the
					// one-hour default set from the starting presence.
					if(date != null) {
						dateTimeDialog.setDate(date);
					}
					dateTimeDialog.show();
				}
				
				return true;
			}
		});
		
		// Offline mode hides away and dnd and selects code 3; if a starting presence exists, the
		// block below then replaces that selection with its status.
		if (isOffline) {
			enableMessageEditText(false);
			untilDate.setEnabled(false);
			offlineMode(true);
		}

		applyButton = findViewById(R.id.apply_button);
		applyButton.setOnClickListener(this);
		
		// getShow is mapped through getStatusPosition, so an unknown show value is displayed as
		// online.
		if (originalPresence != null) {
			setSelectedStatus(originalPresence.getShow());
			setSelectedMessage(PresenceExtKt.getDisplayStatus(originalPresence));
			updatePresenceView(originalPresence);
			
			untilDate.clearFocus();
			// Moves the caret to the end of the prefilled message.
			messageEditText.setSelection(messageEditText.getText().length());
		}
	}
	
	/**
	 * Redraws the status label, icon color and the enabled state of the message and until controls
	 * for a code; for example 2 shows the dnd label, while 3 or any unknown code unticks the until
	 * box and disables the message and until controls.
	 */
	private void updatePresenceView(int presence) {
		// Baseline from offline mode; each branch below then sets the message field state itself.
		enableMessageEditText(!isOffline);
		if (presence == 1) {
			stat_but.setText(R.string.presence_away);
			stat_but_icon.setTextColor(ContextCompat.getColor(stat_but_icon.getContext(), R.color.presence_away));
			until_contents_layout.setEnabled(true);
			enableMessageEditText(true);
		}
		else if (presence == 2) {
			stat_but.setText(R.string.presence_dnd);
			stat_but_icon.setTextColor(ContextCompat.getColor(stat_but_icon.getContext(), R.color.presence_dnd));
			until_contents_layout.setEnabled(true);
			enableMessageEditText(true);
		}
		else if (presence == 0) {
			// Online carries no until time, so the box is unticked; onClick also omits until for
			// code 0.
			until_check.setChecked(false);
			stat_but.setText(R.string.presence_online);
            stat_but_icon.setTextColor(ContextCompat.getColor(stat_but_icon.getContext(), R.color.presence_online));
			until_contents_layout.setEnabled(true);
			enableMessageEditText(true);
		}
		else {
            until_check.setChecked(false);
			until_contents_layout.setEnabled(false);
			enableMessageEditText(false);
			stat_but.setText(R.string.presence_offline);
            stat_but_icon.setTextColor(ContextCompat.getColor(stat_but_icon.getContext(), R.color.presence_offline));
			untilDate.setEnabled(false);
		}
		
		// Mirrors the layout's enabled state onto the checkbox and date field, so they are enabled
		// for codes 0 to 2 and disabled otherwise.
		until_check.setEnabled(until_contents_layout.isEnabled());
		untilDate.setEnabled(until_contents_layout.isEnabled());
		until_check.requestLayout();
		until_check.invalidate();
	}
	
	private void enableMessageEditText(boolean enab) {
		messageEditText.setEnabled(enab);
		messageEditText.setFocusable(enab);
		messageEditText.setFocusableInTouchMode(enab);
	}
	
	/**
	 * With true, hides the dnd, away and offline rows, leaving online as the only choice, then
	 * selects code 3 so the dialog starts showing offline.
	 */
	private void offlineMode(boolean offline) {
        dnd.setVisibility(offline ? View.GONE : View.VISIBLE);
		away.setVisibility(offline ? View.GONE : View.VISIBLE);
		this.offline.setVisibility(!offline ? View.VISIBLE : View.GONE);

		selectedStatus = 3;
		updatePresenceView(selectedStatus);
	}

	private boolean isCheckUntil() {
		return until_check.isChecked();
	}

	/**
	 * Away is tested before dnd, and any other presence is shown as online.
	 */
	private void updatePresenceView(Presence p) {
		if (p.isAway())
			updatePresenceView(1);
		else if (p.isDND())
			updatePresenceView(2);
		else
			updatePresenceView(0);


		Date until = null;

        // A missing or unreadable until value lands in the catch and leaves until null.
        try {
            until = new Date(p.getUntil().getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The checkbox reflects whether the presence actually carried an until time, before the
        // default below fills the field.
        until_check.setChecked(until != null);

        // default to one hour from now
        if(until == null) {
            // 3600000 ms is one hour; for example at 10:00 the field shows 11:00 with the box
            // unticked.
            until = new Date(System.currentTimeMillis() + 3600000);
        }

		if(until != null) {
			// Stored in the static date so the picker opens on this value.
			date = until;

			// Both formats follow the device's locale and 12/24-hour setting; the field shows the
			// date, a space, then the time.
			Format dateFormat = DateFormat.getDateFormat(App.getInstance().getApplicationContext());
			Format timeFormat = DateFormat.getTimeFormat(App.getInstance().getApplicationContext());

			String dateText = dateFormat.format(until);
			String timeText = timeFormat.format(until);

			untilDate.setText(dateText + " " + timeText);
		}


		String statusText = PresenceExtKt.getDisplayStatus(p);
		// An empty display status keeps whatever setSelectedMessage already put in the field.
		if(!TextUtils.isEmpty(statusText)) {
			messageEditText.setText(statusText);
		}
	}
	
	
	/**
	 * Maps a show string to a code: "dnd" gives 2, "away" gives 1, and null or anything else gives
	 * 0; it never returns 3.
	 */
	private int getStatusPosition(String type) {
		int position = 0;

		if(type != null && type.equals("dnd")) {
			position = 2;
		} else if(type != null && type.equals("away")) {
			position = 1;
		}
		
		return position;
	}

	@Override
	public void onClick(View v) {
		hideKeyboard();
		
		// Captured on every click, so the message sent on apply is whatever the field holds at
		// that moment.
		selectedMessage = messageEditText.getText().toString();
		// Status selection runs only in the else branches, so it is skipped when the message is
		// null; each status row sets its code and hides the status list.
		if (selectedMessage == null) {
			selectedMessage = "";	
		}
		else if (v.getId() == online.getId())
			setSelectedStatus(0);
		else if (v.getId() == dnd.getId())
			setSelectedStatus(2);
		else if (v.getId() == away.getId())
			setSelectedStatus(1);
		else if (v.getId() == offline.getId())
			setSelectedStatus(3);

		// The status button and its icon open the status list only when the ACL allows setting
		// status; otherwise the list stays invisible.
		if (v.getId() == stat_but.getId() || v.getId() == stat_but_icon.getId()) {
			boolean isAvailable = Acl.retrieve().canset(Acl.CanSet.STATUS);

			statusList.setVisibility(isAvailable ? View.VISIBLE : View.INVISIBLE);
		} else if (v.getId() == applyButton.getId()) {
            messageEditText.clearFocus();
            untilDate.clearFocus();
		    hideKeyboard();
		    // Choosing online while offline leaves offline mode: SIP is activated when it is not
		    // disabled and no core exists, otherwise the manager re-authorizes; failures are only
		    // printed.
		    if(selectedStatus == 0 && isOffline) {
                LinphonePreferences.instance().setOfflineMode(false);
                LinphoneManager.getInstance().pbxUpdatedClear();
                try {
                    if (!LinphonePreferences.instance().isSipDisableMode() && LinphoneManager.getLc() == null) {
                        LinphoneManager.getInstance().activateSip();
                        LinphoneManager.getInstance().tryEcCalibration();
                    } else {
                        LinphoneManager.getInstance().authorize();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			// In offline mode nothing is sent; the dialog just closes after the reconnect steps
			// above.
			if(isOffline) {
				dismiss();
				return;
			}
			// Offline stores offline mode and logs out instead of sending a presence.
			if (selectedStatus == 3) {// offline
				LinphonePreferences.instance().setOfflineMode(true);
				LinphoneManager.getInstance().logOut(true);
			} else {
				Presence presence = new Presence();
				// Codes 1 and 2 become "away" and "dnd"; online is sent with an empty show.
				presence.setShow(getStatusByPosition(selectedStatus));
				try {
					// The message is encoded twice, so "&" is sent as "&amp;amp;".
					presence.setStatus(TextUtils.htmlEncode(TextUtils.htmlEncode(selectedMessage)));

				} catch (Exception e) {
					e.printStackTrace();
				}

                Date updateData = date;

                // Until is sent only for away or dnd with the box ticked; otherwise it is cleared
                // with an empty string, and a failure there is ignored.
                if(selectedStatus != 0 && isCheckUntil()) {
                    presence.setUntil(updateData);
                }  else {
                    try {
                        presence.setUntil("");
                    } catch (Exception e) {
                    }
                }

				// Carries the starting presence's location into a new PresenceLocation built from
				// it.
				PresenceLocation location = originalPresence != null ? originalPresence.getLocation() : null;
				if (location != null) {
					presence.setLocation(new PresenceLocation(location));
                }
                // Sent only while XMPP is connected; otherwise the presence is dropped and the
                // dialog still closes.
                if(App.getInstance() != null && App.getInstance().getObserverService() != null && App.getInstance().getObserverService().isXmppConnected()) {
					try {
						App.getInstance().getObserverService().setPresence(presence);
					} catch (Exception e) {
					}
				}
			}

			dismiss();
		}
	}

	/**
	 * Inverse of getStatusPosition for 1 and 2; 0, 3 and any other code give an empty string.
	 */
	private String getStatusByPosition(int position) {
		String type = "";

		if(position == 1) {
			type = "away";
		} else if (position == 2) {
			type = "dnd";
		}
		return type;
	}
	
	/**
	 * Hides the status list after a choice and redraws the controls for the new code.
	 */
	private void setSelectedStatus(int presence) {
		statusList.setVisibility(View.INVISIBLE);
		this.selectedStatus = presence;
		updatePresenceView(presence);
	}
	
	private void setSelectedMessage(String msg) {
		this.selectedMessage = msg;
		if (msg == null || msg.equals(""))
			messageEditText.setText("");
		else {
			messageEditText.setText(msg);
		}
	}
	
	/**
	 * Overload used for Presence.getShow values.
	 */
	private void setSelectedStatus(String status) {
		setSelectedStatus(getStatusPosition(status));
	}

	@Override
	public void onDateChanged(Date d) {
        // Called by DateTimeDialog; updates the shared date that apply sends and rewrites the
        // field in the same date-then-time format used for the starting presence.
        date = d;
		Format dateFormat = DateFormat.getDateFormat(App.getInstance().getApplicationContext());
		Format timeFormat = DateFormat.getTimeFormat(App.getInstance().getApplicationContext());

		String dateText = dateFormat.format(d);
		String timeText = timeFormat.format(d);

		untilDate.setText(dateText + " " + timeText);
	}
}

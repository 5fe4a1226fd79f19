/*
 * A full-screen translucent dialog whose mode picks its title, message and button labels and what
 * a button press reports. The constructor stores the mode, description and address. For the two
 * call-failed modes it also schedules an automatic dismiss after three seconds on the UI thread,
 * and dismiss cancels that pending task so it cannot fire later. onCreate inflates the layout and
 * applies the texts for the mode. onClick maps the pressed button to a result code, sends that
 * code with the stored address to the listener, then closes the dialog.
 */
package org.linphone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belribex.R;

public class NoServiceDialog 

extends Dialog

implements View.OnClickListener

{

  /**
   * Modes are compared one by one in onCreate and onClick; any mode without its own branch in
   * onCreate, including both call-failed modes and unknown values, shows the constructor's
   * description with the layout's own button labels.
   */
  public static final int MODE_CALL_FAILED = 0;
  
  public static final int MODE_LOG_OUT = 1;
  
  public static final int MODE_UPDATE = 2;
  
  public static final int MODE_CALL_FAILED_NOT_FOUND = 3;
  
  public static final int MODE_UPDATE_FIRMWARE = 4;
  
  public static final int MODE_UPDATE_FIRMWARE_INS = 5;
  
  public static final int MODE_UPDATE_BELRIBEX_DAV = 6;

  public static final int MODE_REQUEST_DELETE_HIST = 7;
  
  public static final int MODE_NOTIFICATIONS_TIMEOUT = 8;
  
  public static final int MODE_REQUEST_DND = 9;

  /**
   * YES and RECALL share 100, and CANCEL and DISMISS share 101, so a listener can tell confirm
   * from cancel but not which constant name was used.
   */
  public static final int DLG_RES_YES = 100; 
  public static final int DLG_RES_CANCEL = 101; 
  public static final int DLG_RES_DISMISS = 101; 
  public static final int DLG_RES_RECALL = 100;
  
  /**
   * onCreate and onClick both branch on this, and onCreate runs only on first show, so changing it
   * afterwards pairs the old mode's texts with the new mode's click handling.
   */
  public int mode = MODE_CALL_FAILED;
  
  private String dlgDescription;
  
  private TextView dialogContent;
  private TextView dialogTitle;

  private Button dismissButton;
  private Button recallButton;
  
  /**
   * Handed back unchanged in every listener callback and never checked, so it is whatever the
   * caller passed, null included.
   */
  protected LinphoneManager.CallParamContainer.Address callTo;
  
  private OnDialogClickListener listener;
  
  /**
   * Created only for the call-failed modes and null otherwise, which is how dismiss knows whether
   * there is a timer to cancel.
   */
  private Runnable dismissTimerRunnable;
  
  public NoServiceDialog(Context context,String dialogDescription,LinphoneManager.CallParamContainer.Address address, int dialogMode) {
    super(context, android.R.style.Theme_Translucent);
    
    mode = dialogMode;
    dlgDescription = dialogDescription;
    
    callTo = address;

    // Has to run before setContentView, which happens later in onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);    
    
    if (mode == MODE_CALL_FAILED || mode == MODE_CALL_FAILED_NOT_FOUND) {
      dismissTimerRunnable = new Runnable() {
        @Override 
        public void run() {
          // An exception from the delayed dismiss is swallowed so the timer cannot crash the UI
          // thread.
          try {
            dismiss();
          } catch (Exception ex) {}
        }
      };
      
      // Example: a call-failed dialog left alone closes 3000 ms after construction, counted from
      // the constructor and not from show.
      UIThreadDispatcher.dispatchDelayed(dismissTimerRunnable, 3000);
    }
  }
  
  @Override
  public void dismiss() {
    if (dismissTimerRunnable != null) {
      // Removing the pending task means a dismiss from a button is not followed by a second
      // dismiss from the timer.
      UIThreadDispatcher.removeCallbacks(dismissTimerRunnable);
    }
    
    super.dismiss();
  }

  @Override 
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_no_service);
    
    Window window = getWindow();
    WindowManager.LayoutParams wlp = window.getAttributes();
    wlp.gravity = Gravity.CENTER;
    window.setAttributes(wlp);
    
    dialogTitle = (TextView) findViewById(R.id.title);
    dialogContent = (TextView) findViewById(R.id.description);
    
    findViewById(R.id.mainTop).setOnClickListener(this);
    
    recallButton = (Button) findViewById(R.id.action_button);
    recallButton.setOnClickListener(this);
    dismissButton = (Button) findViewById(R.id.cancel_button);
    dismissButton.setOnClickListener(this);
    
    // In the log-out, history-delete, notification-timeout and DND modes the action button carries
    // the positive choice and the cancel button the negative one.
    if (mode == MODE_LOG_OUT) {
      dialogTitle.setText(R.string.button_sign_out);
      recallButton.setText(R.string.yes);
      dismissButton.setText(R.string.button_cancel);
    } else if (mode == MODE_UPDATE) {
      dialogContent.setText(R.string.update_now);
      recallButton.setText(R.string.later);
      dismissButton.setText(R.string.update);
    } else if (mode == MODE_UPDATE_BELRIBEX_DAV) {
      dialogTitle.setText(R.string.new_version_of_wildixdav_available);
      dialogContent.setText(R.string.update_now);
      recallButton.setText(R.string.later);
      dismissButton.setText(R.string.update);
    } else if (mode == MODE_UPDATE_FIRMWARE){
      dialogContent.setText(R.string.update_now);
      recallButton.setText(R.string.later);
      dismissButton.setText(R.string.update);
      
    } else if (mode == MODE_UPDATE_FIRMWARE_INS){
      recallButton.setText(R.string.button_cancel);
    } else if (mode == MODE_REQUEST_DELETE_HIST) {
      dialogTitle.setText(R.string.question);
      dialogContent.setText(R.string.hist_item_del_req);
      recallButton.setText(R.string.delete);
      dismissButton.setText(R.string.button_cancel);
    } else if (mode == MODE_NOTIFICATIONS_TIMEOUT) {
      dialogTitle.setText(R.string.check_push_timeout_title);
      dialogContent.setText(R.string.check_push_timeout);
      recallButton.setText(R.string.learn_more);
      dismissButton.setText(R.string.button_cancel);
    } else if (mode == MODE_REQUEST_DND) {
      dialogTitle.setText(R.string.dnd_access_title);
      dialogContent.setText(R.string.dnd_access_text);
      recallButton.setText(R.string.proceed);
      dismissButton.setText(R.string.button_cancel);
    } else {
      dialogContent.setText(dlgDescription);
    }
    
    // Hides the racall_block view and whatever controls it holds.
    if (mode == MODE_CALL_FAILED_NOT_FOUND){
      findViewById(R.id.racall_block).setVisibility(View.GONE);
    }
  }
  
  @Override
  public void onClick(View v) {
    int id = v.getId();
    
    // Checked before any mode so a tap on mainTop closes the dialog in every mode, with no
    // listener callback.
    if (id == R.id.mainTop) {
      dismiss();
      return;
    }
    
    if (mode == MODE_CALL_FAILED || mode == MODE_CALL_FAILED_NOT_FOUND) {
      if (id == recallButton.getId()) {
        if (listener != null) { 
          listener.onCallClick(DLG_RES_RECALL, callTo);
        }
      } else if (id == dismissButton.getId()) {
        if (listener != null) {
          listener.onCallClick(DLG_RES_CANCEL, callTo);
        }       
      }      
    } else if (mode == MODE_LOG_OUT) {
      if (id == recallButton.getId()) {
        if (listener != null) { 
          listener.onCallClick(DLG_RES_RECALL, callTo);
        }
      } else if (id == dismissButton.getId()) {
        if (listener != null) {
          listener.onCallClick(DLG_RES_CANCEL, callTo);
        }        
      }
    } else if (mode == MODE_UPDATE || mode == MODE_UPDATE_FIRMWARE || mode == MODE_UPDATE_FIRMWARE_INS || mode == MODE_UPDATE_BELRIBEX_DAV) {
     
    } else if (mode == MODE_REQUEST_DELETE_HIST) {
      
      if (id == recallButton.getId()) {
        if (listener != null) { 
          listener.onCallClick(DLG_RES_RECALL, callTo);
        }
      } else if (id == dismissButton.getId()) {
        if (listener != null) {
          listener.onCallClick(DLG_RES_CANCEL, callTo);
        }       
      }  
      
    } else if (mode == MODE_NOTIFICATIONS_TIMEOUT || mode == MODE_REQUEST_DND) {
      // These two modes report DLG_RES_YES rather than DLG_RES_RECALL; both equal 100, so a
      // listener sees the same number.
      if (id == recallButton.getId()) {
        if (listener != null) { 
          listener.onCallClick(DLG_RES_YES, callTo);
        }
      } else if (id == dismissButton.getId()) {
        if (listener != null) {
          listener.onCallClick(DLG_RES_CANCEL, callTo);
        }       
      }
    }
    
    // Reached after every click that is not on mainTop, so any button press closes the dialog
    // whether or not a listener ran.
    dismiss();
  }

  
  public void setOnDialogClickListener(OnDialogClickListener listener) {
    this.listener = listener;
  }
  
  public interface OnDialogClickListener {
    public void onCallClick(int calltype, LinphoneManager.CallParamContainer.Address callTo);
  }
}

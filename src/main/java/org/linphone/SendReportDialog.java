/*
 * Shows a title-less dialog where the user can type an optional message and either send a log
 * report or cancel. Either button hides the soft keyboard and then dismisses the dialog through a
 * posted runnable. On send, sendLastLog dumps the current logcat buffer and counts its lines only
 * to write them to the log. It then passes the typed text to LogsManager.sendLogsToEmail.
 */
package org.linphone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belribex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.linphone.oldmediastream.Log;

public class SendReportDialog extends Dialog implements View.OnClickListener{
    private View send, cancel;
    private Handler mHandler = new Handler();
    private EditText message_edit_text;
    
    public SendReportDialog(Context context) {
        super(context);
        // Window features must be requested before content is set, so this runs in the
        // constructor, ahead of setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_report_dialog);
        getWindow().setGravity(Gravity.CENTER);
        send = findViewById(R.id.send); send.setOnClickListener(this);
        cancel = findViewById(R.id.cancel); cancel.setOnClickListener(this);
        message_edit_text = findViewById(R.id.message_edit_text);
    }

    @Override
    public void onClick(View view) {
        // Only the send button triggers a report; cancel and any other view go straight to hiding
        // the keyboard and dismissing.
        if(view.getId()==R.id.send){
            sendLastLog();
        }
        hideKeyboard();
        // Dismissal is queued on the handler, so it runs after this click callback has returned.
        mHandler.post(new Runnable() {
            public void run() {
                dismiss();
            }
        });


    	
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field is only assigned in onCreate, so this check covers a click that arrives before
        // the layout exists.
        if(message_edit_text!=null){
            imm.hideSoftInputFromWindow(message_edit_text.getWindowToken(), 0);
        }
    }

    private void sendLastLog(){

        try{
            // The -d flag makes logcat dump the existing buffer and exit, so the read loop below
            // reaches end of stream.
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            List <String> logs = new ArrayList<>();
            String line;

            long countLine = 0;


            // only counts the lines of the current logcat dump
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    countLine++;
                }
            } finally {
                // Runs even if reading fails, so the reader is closed and the child process is
                // destroyed.
                bufferedReader.close();
                process.destroy();
            }
            Log.i("end log!!! countLine("+countLine+" )");
            String messageAdditional = "";
            if(message_edit_text.getText().length()>0){
                messageAdditional = message_edit_text.getText().toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // This sits outside the try, so the email is still sent when the logcat dump throws, with
        // the message text possibly empty.
        com.belribex.cti.util.LogsManager.sendLogsToEmail(message_edit_text.getText().toString());
    }
}

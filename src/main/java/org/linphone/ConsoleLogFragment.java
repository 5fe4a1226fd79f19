/*
 * Fragment that shows the location-service log kept in LinphonePreferences in a text field, with
 * buttons to go back, load the log and clear it. onCreateView binds each button to onClick, which
 * dispatches on view id. A static instance is set while the fragment is resumed and cleared on
 * pause and destroy, so getInstance returns null whenever it is not in the foreground.
 */
package org.linphone;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belribex.R;

import java.util.List;
import java.util.Timer;

public class ConsoleLogFragment extends Fragment implements View.OnClickListener {

	private Timer timer;


	private EditText text_log;

    private View backButton;
    private View	allLog, locationLog, clear;

    private Handler mHandler = new Handler();
    private static ConsoleLogFragment instance;

    public static ConsoleLogFragment getInstance(){
        return instance;
    }
    
    /**
     * Pops the back stack down to and including the CONSOLE_LOG entry; any exception, such as from
     * a detached fragment, is only printed.
     */
    public void onBack () {
        try {
            getActivity().getSupportFragmentManager()
                    .popBackStackImmediate(FragmentsAvailable.CONSOLE_LOG.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }catch (Exception e){e.printStackTrace();}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.log_out, container, false);
		text_log = view.findViewById(R.id.text_log);


        backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        allLog = view.findViewById(R.id.allLog);
        allLog.setOnClickListener(this);
        locationLog = view.findViewById(R.id.locationLog);
        locationLog.setOnClickListener(this);
        clear = view.findViewById(R.id.clear);
        clear.setOnClickListener(this);

		return view;
	}


    @Override
    public void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    public void onPause() {
        instance = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.backButton) {
            getActivity().onBackPressed();

        } else if (i == R.id.allLog) {

        } else if (i == R.id.locationLog) {
            // Joins the stored entries with CRLF, e.g. ["a","b"] becomes "a\r\nb\r\n"; an empty
            // list leaves the field empty.
            List<String> list = LinphonePreferences.instance().getLogLocatoinService();
            String locationLog = "";
            for (String item : list) {
                locationLog += item + "\r\n";
            }
            text_log.setText(locationLog);
            if(locationLog != null && !locationLog.isEmpty()) {
                // Places the caret at length minus one, just before the trailing newline
                // character, so the field scrolls to the newest entry; e.g. "a\r\n" puts it at 2.
                text_log.setSelection(locationLog.length() - 1);
            }
        } else if (i == R.id.clear) {
            // Clears the stored log as well as the field, so loading it again shows nothing.
            LinphonePreferences.instance().clearLogLocatoinServiceSpace();
            text_log.setText("");
        }
    }
}

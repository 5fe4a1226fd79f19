/*
 * Screen for PBX call settings made of six switches and four text fields. updateAndEnable loads
 * their state from the app's private shared preferences, and saveSettings writes it back, using
 * matching keys named after the views. Leaving through the back control runs reqSaveSettings. It
 * saves locally, then asks PbxHelper.checkInternalSettings for a features string. A non-empty
 * string is sent to the PBX through onCallClick(0); an empty one just pops the fragment.
 * onCallClick(1) restores the user's features instead. Two static references track the fragment:
 * instance while it is resumed, and instanceAlt from view creation until its view is destroyed.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.cti.ui.widget.SwitchButton;
import com.belribex.cti.util.UiUtilsKt;

public class InternalSettingsFragment extends Fragment implements View.OnClickListener, CallTypeDialog.OnDialogClickListener, SwitchButton.OnCheckedChangeListener {

	private SwitchButton cwCheckBox, rejectCheckBox;
	/**
	 * instance is set in onCreateView and onResume and cleared in onPause and onDestroy.
	 * instanceAlt is set in onCreateView and cleared in onDestroyView only when it still refers to
	 * this fragment.
	 */
	private static InternalSettingsFragment instance, instanceAlt;
	/**
	 * Container groups that updateAndEnable enables or disables together and then passes to the
	 * ACL check.
	 */
	private ViewGroup bfRoot, ffRoot, ufRoot, mtRoot, cwRoot, rejectRoot;

	private SwitchButton bfCheckBox, ufCheckBox, ffCheckBox, mtCheckBox;
	private EditText bfEditText, ufEditText, ffEditText, mtEditText;
	/**
	 * Each layout wraps one text field and is shown only while its matching switch is on.
	 */
	private View bfLayout, ufLayout, ffLayout, mtLayout;

	public static InternalSettingsFragment getInstance() {
		return instance;
	}

	public static InternalSettingsFragment getInstanceAlt() {
		return instanceAlt;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.prefs_int, container, false);

		view.findViewById(R.id.backToSettings).setOnClickListener(this);

		bfLayout = (View) view.findViewById(R.id.bfLayout);
		ufLayout = (View) view.findViewById(R.id.ufLayout);
		ffLayout = (View) view.findViewById(R.id.ffLayout);
		mtLayout = (View) view.findViewById(R.id.mtLayout);

		bfEditText = (EditText) view.findViewById(R.id.bfEditText);
		ufEditText = (EditText) view.findViewById(R.id.ufEditText);
		ffEditText = (EditText) view.findViewById(R.id.ffEditText);
		mtEditText = (EditText) view.findViewById(R.id.mtEditText);

		bfCheckBox = (SwitchButton) view.findViewById(R.id.bfCheckBox);
		bfCheckBox.setOnCheckedChangeListener(this);

		ufCheckBox = (SwitchButton) view.findViewById(R.id.ufCheckBox);
		ufCheckBox.setOnCheckedChangeListener(this);

		ffCheckBox = (SwitchButton) view.findViewById(R.id.ffCheckBox);
		ffCheckBox.setOnCheckedChangeListener(this);

		// The cw switch gets no change listener because it has no field to reveal. The same holds
		// for the reject switch below.
		cwCheckBox = (SwitchButton) view.findViewById(R.id.cwCheckBox);

		mtCheckBox = (SwitchButton) view.findViewById(R.id.mtCheckBox);
		mtCheckBox.setOnCheckedChangeListener(this);

		rejectCheckBox = (SwitchButton) view.findViewById(R.id.rejectCheckBox);

        rejectRoot = view.findViewById(R.id.layoutCallReject);
        bfRoot = view.findViewById(R.id.layoutBf);
        ufRoot = view.findViewById(R.id.layoutUf);
        ffRoot = view.findViewById(R.id.layoutFF);
        cwRoot = view.findViewById(R.id.layoutCw);
        mtRoot = view.findViewById(R.id.layoutMt);

        // The first fill passes true, so enableViewAndChildren gets false for all six groups and
        // the ACL pass is skipped.
        updateAndEnable(true);
		instance = this;
		instanceAlt = this;
		return view;
	}

    public void updateAndEnable(boolean isUpdateOnly) {
        // The first argument is the inverse of isUpdateOnly: true gives false here, and false
        // gives true, followed by the ACL pass at the end.
        UiUtilsKt.enableViewAndChildren(!isUpdateOnly, rejectRoot,
                bfRoot, ufRoot, ffRoot, cwRoot, mtRoot);

        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // Three forwarding fields are read through PbxHelper, while the mt field reads its
            // string directly with an empty default. The keys must stay the same as in
            // saveSettings.
            PbxHelper.getCallForward(bfEditText, sharedPref, "bfEditText");
            PbxHelper.getCallForward(ufEditText, sharedPref, "ufEditText");
            PbxHelper.getCallForward(ffEditText, sharedPref, "ffEditText");
            mtEditText.setText(
                    sharedPref.getString("mtEditText", "")
            );
            // Each switch is restored with false as the default. For the four switches that have a
            // field, the field's layout is made visible only when the restored value is true.
            bfCheckBox.setChecked(sharedPref.getBoolean("bfCheckBox", false));
            if (bfCheckBox.isChecked()) {
                bfLayout.setVisibility(View.VISIBLE);
            }
            ufCheckBox.setChecked(sharedPref.getBoolean("ufCheckBox", false));
            if (ufCheckBox.isChecked()) {
                ufLayout.setVisibility(View.VISIBLE);
            }
            ffCheckBox.setChecked(sharedPref.getBoolean("ffCheckBox", false));
            if (ffCheckBox.isChecked()) {
                ffLayout.setVisibility(View.VISIBLE);
            }
            cwCheckBox.setChecked(sharedPref.getBoolean("cwCheckBox", false));
            mtCheckBox.setChecked(sharedPref.getBoolean("mtCheckBox", false));
            if (mtCheckBox.isChecked()) {
                mtLayout.setVisibility(View.VISIBLE);
            }
            // The key is spelled REJECTCheckBox, which must match the spelling in saveSettings.
            rejectCheckBox.setChecked(sharedPref.getBoolean("REJECTCheckBox", false));
        }
        if (!isUpdateOnly) {
            UiUtilsKt.enableCallSettingsAccordingToAcl(rejectRoot, bfRoot,
                    ufRoot, ffRoot, cwRoot, mtRoot);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		instance=this;
		// The activity hides the status bar here only when it exists and the resource flag asks
		// for this.
		if (LinphoneActivity.isInstanciated() && getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
			LinphoneActivity.instance().hideStatusBar();
		}
	}

	@Override
	public void onPause() {
		instance = null;
		super.onPause();
	}

    @Override
    public void onDestroyView() {
        if (instanceAlt == this) {
            instanceAlt = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
	/**
	 * Saves first, so checkInternalSettings sees the new values. A non-empty result goes to
	 * onCallClick(0, ""), which saves again and sends it.
	 */
	public void reqSaveSettings(){
		saveSettings();

		UserDetails mDetails = LinphoneManager.getInstance().mDetails;
		String features = PbxHelper.checkInternalSettings(getActivity(), mDetails);
		if (features.length() > 0) {
            onCallClick(0, "");
		}else {
			try {
				getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.INTERNAL_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onCallClick(int calltype, String callTo) {
		// Type 0 applies the settings. Features are sent only when the PBX is ready, the network
		// is connected and mDetails is set. When mDetails is null, the method returns here without
		// popping the fragment.
		if (calltype == 0) {
			if (LinphoneManager.getInstance().isPBXReady() && LinphoneManager.getInstance().isNetworkConnected()) {
				saveSettings();
				if (LinphoneManager.getInstance().mDetails == null) {
					return;
				}
				UserDetails mDetails = LinphoneManager.getInstance().mDetails;
				String features = PbxHelper.checkInternalSettings(getActivity(), mDetails);
				if (features.length() > 0) {
					LinphoneManager.getInstance().saveUserFeatures(features);
				}

			} else {
				// Connected but PBX not ready shows the connection error. No network shows the
				// disconnected message. In both cases the screen still closes below.
				if (LinphoneManager.getInstance().isNetworkConnected()) {
					Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
				}
			}

			try {
				// POP_BACK_STACK_INCLUSIVE removes the INTERNAL_SETTINGS entry along with anything
				// above it. Any exception is only logged.
				getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.INTERNAL_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (calltype == 1) {
			// Type 1 restores the previous features without saving this screen's values.
			LinphoneManager.getInstance().restoreUserFeatures();

			try {
				getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.INTERNAL_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.backToSettings) {
			reqSaveSettings();
		}
	}

	@Override
	public void onClickEvent(int calltype, int even) {
	}

	@Override
	public void onCheckedChanged(SwitchButton view,boolean isChecked) {
        // Only the four switches with a field are registered. Each one shows or hides its layout
        // to match its new state.
        int idView = view.getId();
        if(idView == R.id.bfCheckBox) {
			bfLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else if (idView == R.id.ufCheckBox) {
			ufLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else if (idView == R.id.ffCheckBox) {
			ffLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else if (idView == R.id.mtCheckBox) {
			mtLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Writes every switch and field under the keys that updateAndEnable reads.
	 */
	public void saveSettings() {
		SharedPreferences sharedPref = getActivity().getSharedPreferences(
				getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		String Number;
		editor.putBoolean("bfCheckBox", bfCheckBox.isChecked());
		editor.putBoolean("ufCheckBox", ufCheckBox.isChecked());
		editor.putBoolean("ffCheckBox", ffCheckBox.isChecked());
		editor.putBoolean("mtCheckBox", mtCheckBox.isChecked());
		editor.putBoolean("cwCheckBox", cwCheckBox.isChecked());
		editor.putBoolean("REJECTCheckBox", rejectCheckBox.isChecked());
		Number = bfEditText.getEditableText().toString();
		// Keeps only letters, digits, '*' and '+'. For example, "+1 (555) 123-45" becomes
		// "+155512345".
		Number = Number.replaceAll("[^a-zA-Z0-9*+]", "");
		PbxHelper.setCallForward(Number, editor, "bfEditText");
		Number = ufEditText.getEditableText().toString();
		Number = Number.replaceAll("[^a-zA-Z0-9*+]", "");
		PbxHelper.setCallForward(Number, editor, "ufEditText");
		Number = ffEditText.getEditableText().toString();
		Number = Number.replaceAll("[^a-zA-Z0-9*+]", "");
		PbxHelper.setCallForward(Number, editor, "ffEditText");
		Number = mtEditText.getEditableText().toString();
		Number = Number.replaceAll("[^a-zA-Z0-9*+]", "");
		// The mt number is stored as a plain string, while the other three go through
		// PbxHelper.setCallForward.
		editor.putString("mtEditText", Number);

		// commit writes synchronously, so the values are stored before reqSaveSettings or
		// onCallClick continues.
		editor.commit();
	}
}

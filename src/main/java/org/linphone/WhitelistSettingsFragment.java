/*
 * Whitelist call settings screen: onCreateView binds the switches, the edit fields and their
 * collapsible sections, then updateAndEnable fills them from the settings SharedPreferences under
 * keys prefixed with "w". Each listened-to switch shows or hides its section as it changes.
 * Pressing back runs reqSaveSettings, which writes the form back through saveSettings and asks
 * PbxHelper.checkWhitelistSettings for a change string. A non-empty string is sent through
 * LinphoneManager before the WHITELIST_SETTINGS back-stack entry is popped. A ringtone picker is
 * started with request code 459, and its result is stored in LinphonePreferences. Two static
 * references expose the fragment: instance while it is resumed, instanceAlt while its view exists.
 */
package org.linphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.cti.ui.widget.SwitchButton;
import com.belribex.cti.util.UiUtilsKt;

import org.linphone.oldmediastream.Log;

public class WhitelistSettingsFragment extends Fragment implements
        View.OnClickListener, CallTypeDialog.OnDialogClickListener, SwitchButton.OnCheckedChangeListener {

	/**
	 * Set in onResume and cleared in onPause and onDestroy, so getInstance returns non-null only
	 * while the fragment is resumed.
	 */
	private static WhitelistSettingsFragment instance;
	
	/**
	 * Sections toggled by their matching switch, both on load in updateAndEnable and live in
	 * onCheckedChanged.
	 */
	private View ufLayout;
	private View bfLayout;
	private View ffLayout;
	private View mtLayout;

	/**
	 * Shown only while actCheckBox is checked.
	 */
	private View cgLayout;

	private EditText ufEditText;
	private EditText bfEditText;
	private EditText ffEditText;
	private EditText mtEditText;

	private LinphonePreferences mPrefs;
	/**
	 * cwCheckBox and rejectCheckBox get no listener because they toggle no section; their states
	 * are only loaded and saved.
	 */
	private SwitchButton mtCheckBox, cwCheckBox, actCheckBox, bfCheckBox, ufCheckBox, ffCheckBox, rejectCheckBox;

	private ViewGroup ringtoneButtonExternal;

    /**
     * Set in onCreateView and cleared when the view is destroyed.
     */
    private static WhitelistSettingsFragment instanceAlt;
    /**
     * Row containers passed to the UiUtilsKt enable and ACL helpers in updateAndEnable.
     */
    private ViewGroup actRoot, rejectRoot, bfRoot, ufRoot, ffRoot, mtRoot, cwRoot;

    public static WhitelistSettingsFragment getInstance() {
	return instance;
    }

    public WhitelistSettingsFragment() {
        // Preferences object used only for reading and writing the whitelist ringtone.
        mPrefs = LinphonePreferences.instance();
    }

    public static WhitelistSettingsFragment getInstanceAlt() {
	return instanceAlt;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.prefs_ext, container, false);

        TextView headerName = (TextView) view.findViewById(R.id.headerName);
        headerName.setText(R.string.whitelist);

        view.findViewById(R.id.backToSettings).setOnClickListener(this);

		bfLayout = view.findViewById(R.id.bfLayout);
        ufLayout = view.findViewById(R.id.ufLayout);
        ffLayout = view.findViewById(R.id.ffLayout);
        mtLayout = view.findViewById(R.id.mtLayout);
		
		cgLayout = view.findViewById(R.id.classGroup);

		bfEditText = (EditText) view.findViewById(R.id.bfEditText);
		ufEditText = (EditText) view.findViewById(R.id.ufEditText);
		ffEditText = (EditText) view.findViewById(R.id.ffEditText);
		mtEditText = (EditText) view.findViewById(R.id.mtEditText);
		
		actCheckBox = (SwitchButton) view.findViewById(R.id.actCheckBox);
		actCheckBox.setOnCheckedChangeListener(this);
		
		bfCheckBox = (SwitchButton) view.findViewById(R.id.bfCheckBox);
		bfCheckBox.setOnCheckedChangeListener(this);
		
		ufCheckBox = (SwitchButton) view.findViewById(R.id.ufCheckBox);
		ufCheckBox.setOnCheckedChangeListener(this);
		
		ffCheckBox = (SwitchButton) view.findViewById(R.id.ffCheckBox);
		ffCheckBox.setOnCheckedChangeListener(this);

		cwCheckBox = (SwitchButton) view.findViewById(R.id.cwCheckBox);
		mtCheckBox = (SwitchButton) view.findViewById(R.id.mtCheckBox);
		mtCheckBox.setOnCheckedChangeListener(this);

                ringtoneButtonExternal = (ViewGroup) view.findViewById(R.id.ringtoneButtonExternal);
                ringtoneButtonExternal.setOnClickListener(this);

                rejectCheckBox = (SwitchButton) view.findViewById(R.id.rejectCheckBox);

                actRoot = (ViewGroup) view.findViewById(R.id.layoutAct);
                rejectRoot = (ViewGroup) view.findViewById(R.id.layoutCallReject);;
                bfRoot = (ViewGroup) view.findViewById(R.id.layoutBf);
                ufRoot = (ViewGroup) view.findViewById(R.id.layoutUf);
                ffRoot = (ViewGroup) view.findViewById(R.id.layoutFF);
                cwRoot = (ViewGroup) view.findViewById(R.id.layoutCw);
                mtRoot = (ViewGroup) view.findViewById(R.id.layoutMt);

                // Passing true hands false to enableViewAndChildren and skips the ACL step, so the
                // views are filled from stored values without being re-enabled.
                updateAndEnable(true);

		// Assigned only after every field is bound, so a caller of getInstanceAlt never sees
		// unbound views.
		instanceAlt = this;
		return view;
    }

    /**
     * When onlyupdate is false the rows are enabled and then narrowed by
     * enableCallSettingsAccordingToAcl; when true only the stored values are loaded. Needs an
     * attached activity, since getActivity() is dereferenced.
     */
    public void updateAndEnable(boolean onlyupdate) {
        UiUtilsKt.enableViewAndChildren(!onlyupdate, actRoot, rejectRoot, bfRoot, ufRoot, ffRoot, cwRoot, mtRoot, ringtoneButtonExternal);

		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_settings_key), Activity.MODE_PRIVATE);
    	if (sharedPreferences != null) {

    		// The three forward numbers are read through PbxHelper, while the mt field is read
    		// directly with an empty default.
    		PbxHelper.getCallForward(bfEditText, sharedPreferences, "wbfEditText");
    		PbxHelper.getCallForward(ufEditText, sharedPreferences, "wufEditText");
    		PbxHelper.getCallForward(ffEditText, sharedPreferences, "wffEditText");
    		mtEditText.setText(sharedPreferences.getString("wmtEditText", ""));

    		// Only the checked case sets visibility here, unlike cgLayout below, which is set to
    		// GONE explicitly when its switch is off.
    		bfCheckBox.setChecked(sharedPreferences.getBoolean("wbfCheckBox", false));
    		if(bfCheckBox.isChecked()) {
    			bfLayout.setVisibility(View.VISIBLE);
    		}
    		ufCheckBox.setChecked(sharedPreferences.getBoolean("wufCheckBox", false));
    		if(ufCheckBox.isChecked()) {
    			ufLayout.setVisibility(View.VISIBLE);
    		}
    		ffCheckBox.setChecked(sharedPreferences.getBoolean("wffCheckBox", false));
    		if(ffCheckBox.isChecked()) {
    			ffLayout.setVisibility(View.VISIBLE);
    		}
    		cwCheckBox.setChecked(sharedPreferences.getBoolean("wcwCheckBox", false));
    		mtCheckBox.setChecked(sharedPreferences.getBoolean("wmtCheckBox", false));
    		if(mtCheckBox.isChecked()) {
    			mtLayout.setVisibility(View.VISIBLE);
    		}
    		
    		actCheckBox.setChecked(sharedPreferences.getBoolean("wEnaCheckBox", false));
    		if(actCheckBox.isChecked()) {
    			cgLayout.setVisibility(View.VISIBLE);
    		} else {
    			cgLayout.setVisibility(View.GONE);
    		}

                rejectCheckBox.setChecked(sharedPreferences.getBoolean("wREJECTCheckBox", false));
    	}

        // The ACL restriction runs after the values are loaded, so it applies to the freshly
        // filled rows.
        if (!onlyupdate) {
                       UiUtilsKt.enableCallSettingsAccordingToAcl(rejectRoot, bfRoot, ufRoot, ffRoot, cwRoot, mtRoot);
                }
    }
    
	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		// The status bar is hidden only when the activity exists and the
		// show_statusbar_only_on_dialer flag is set.
		if(LinphoneActivity.isInstanciated()
				&& getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
			LinphoneActivity.instance().hideStatusBar();
		}
	}

	/**
	 * Writes the form first, then compares. A non-empty change string goes through onCallClick(0,
	 * ""), which saves again and sends it if online. An empty string just closes the screen.
	 */
	public void reqSaveSettings() {
		saveSettings();
		   final UserDetails mDetails = LinphoneManager.getInstance().mDetails;

                    String r = PbxHelper.checkWhitelistSettings(getActivity(), mDetails);

                    if (r.length() > 0) {
                            onCallClick(0, "");
                    } else {
                            try {
                                    getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.WHITELIST_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            } catch (Exception e) {
                                    e.printStackTrace();
                            }
                    }
	}

	/**
	 * calltype 0 applies the settings and calltype 1 restores the previous features; any other
	 * value does nothing and leaves the screen open.
	 */
	@Override
	public void onCallClick(int calltype, String callTo) {
            if (calltype == 0) {
                // Saving and sending happen only when the PBX is ready and the network is up.
                // Otherwise a toast tells apart a connected network with no PBX (connection_error)
                // from no network (network_is_disconnected).
                if (LinphoneManager.getInstance().isPBXReady() && LinphoneManager.getInstance().isNetworkConnected()) {
                    saveSettings();
                    final UserDetails mDetails = LinphoneManager.getInstance().mDetails;
                    // Returning here skips the back-stack pop below, so the screen stays open.
                    if (mDetails == null) return;
                    String r = PbxHelper.checkWhitelistSettings(getActivity(), mDetails);

                    if (r.length() > 0) {
                        LinphoneManager.getInstance().saveUserFeatures(r);
                    }
                } else {
                    if(LinphoneManager.getInstance().isNetworkConnected())
                        Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT)
                                .show();
                    else
                        Toast.makeText(getActivity(), getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT)
                                .show();
                }

                // Reached after either branch above, so the screen closes whether or not the
                // change was sent.
                try {
                    getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.WHITELIST_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (calltype == 1) {
                // Restoring happens in LinphoneManager; the form's stored values are not touched
                // here.
                LinphoneManager.getInstance().restoreUserFeatures();
                try {
                    getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.WHITELIST_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
	}

	@Override
	public void onClickEvent(int calltype, int event) {
	}
    
	@Override
	public void onPause() {
		// Cleared before super.onPause so getInstance stops returning this fragment as soon as it
		// leaves the foreground.
		instance = null;
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Cleared only if still pointing here, so a newer fragment whose onCreateView already ran
		// keeps its reference.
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
	
	@Override
	public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.backToSettings) {
                        reqSaveSettings();
            } else if (id == R.id.ringtoneButtonExternal) {
                    try {
                        // On API 30 and above the picker opens directly. Below that, it opens only
                        // when checkAndRequestPermission returns false.
                        if(Build.VERSION.SDK_INT >= 30 || !LinphoneActivity.checkAndRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, getActivity())) {
                            Intent i = new Intent(getActivity(), RingtoneSelectDialog.class);
                            Uri ringtone = mPrefs.getRingtoneWhitelist(getActivity());

                            // The stored "none" marker is turned back into null so the picker is
                            // given no existing selection.
                            if (ringtone != null && ringtone.toString().equals("none")) ringtone = null;

                            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone);
                            // The same 459 code is checked in onActivityResult to recognise this
                            // picker's reply.
                            i.putExtra("requestCode", 459);

                            startActivityForResult(i, 459);
                        }
                    } catch (Exception e) {
                    }
            }
	}

	@Override
	public void onCheckedChanged(SwitchButton view, boolean isChecked) {
            // Only the five listened-to switches reach here; each maps to exactly one section.
            if (view.getId() == R.id.actCheckBox) {
                cgLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            } else if (view.getId() == R.id.bfCheckBox) {
                bfLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            } else if (view.getId() == R.id.ufCheckBox) {
                ufLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            } else if (view.getId() == R.id.ffCheckBox) {
                ffLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            } else if (view.getId() == R.id.mtCheckBox) {
                mtLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other code or a cancelled result fall straight through to super.
        if (resultCode == Activity.RESULT_OK && requestCode == 459) {
            try {
                Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                // A cleared choice is stored as "none" rather than null, so the null check below
                // always passes and clearing is persisted.
                if (ringtone == null) ringtone = Uri.parse("none");

                if (ringtone != null) {
                    Log.d(ringtone);
                    mPrefs.setRingtoneWhitelist(ringtone);
                }
            } catch (Exception e) {

            }
        }
        // Called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void saveSettings() {
		// Writes to the same preferences file and keys that updateAndEnable reads, so a save
		// followed by a load round-trips the form.
		SharedPreferences.Editor ed = getActivity().getSharedPreferences(getString(R.string.pref_settings_key), Activity.MODE_PRIVATE).edit();

		ed.putBoolean("wEnaCheckBox", actCheckBox.isChecked());
    	ed.putBoolean("wbfCheckBox", bfCheckBox.isChecked());
    	ed.putBoolean("wufCheckBox", ufCheckBox.isChecked());
    	ed.putBoolean("wffCheckBox", ffCheckBox.isChecked());
    	ed.putBoolean("wmtCheckBox", mtCheckBox.isChecked());
    	ed.putBoolean("wcwCheckBox", cwCheckBox.isChecked());

        ed.putBoolean("wREJECTCheckBox", rejectCheckBox.isChecked());

    	// Everything except letters, digits, '*' and '+' is stripped, e.g. "+1 (555) 010-0199"
    	// becomes "+15550100199". The mt field below is saved unfiltered.
    	PbxHelper.setCallForward(bfEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""), ed, "wbfEditText");
    	PbxHelper.setCallForward(ufEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""), ed, "wufEditText");
    	PbxHelper.setCallForward(ffEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""), ed, "wffEditText");
    	ed.putString("wmtEditText", mtEditText.getEditableText().toString());

    	// commit writes synchronously, so the check that follows in reqSaveSettings and
    	// onCallClick runs after the values are stored.
    	ed.commit();
    }
    
}

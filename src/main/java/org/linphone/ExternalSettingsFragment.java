/*
 * Edits a set of call-feature switches and texts, kept in a private SharedPreferences file, and an
 * external ringtone stored through LinphonePreferences. onCreateView binds the views and loads the
 * stored values through updateAndEnable. Switches with a detail row show or hide it as they
 * change. The back button saves everything to preferences. If PbxHelper.checkExternalSettings then
 * returns a non-empty string, onCallClick sends it through LinphoneManager.saveUserFeatures. In
 * every branch but one early return, the fragment is then popped off the back stack. Two static
 * fields expose the live fragment: one follows resume and pause, the other follows the view's
 * lifetime.
 */
package org.linphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.cti.ui.widget.SwitchButton;
import com.belribex.cti.util.UiUtilsKt;

import org.linphone.oldmediastream.Log;

public class ExternalSettingsFragment extends Fragment implements View.OnClickListener, CallTypeDialog.OnDialogClickListener, SwitchButton.OnCheckedChangeListener {

	/**
	 * Set in onCreateView and onResume and cleared in onPause and onDestroy, so it is non-null
	 * from view creation or resume until the next pause.
	 */
	private static ExternalSettingsFragment instance;
	/**
	 * Set in onCreateView and cleared when the view is destroyed.
	 */
	private static ExternalSettingsFragment instanceAlt;

	private LinphonePreferences mPrefs;
	private SwitchButton actCheckBox;
	private SwitchButton bfCheckBox;
	private SwitchButton ufCheckBox;

	private SwitchButton ffCheckBox;
	
	private SwitchButton cwCheckBox;
	private SwitchButton mtCheckBox;
	private SwitchButton rejectCheckBox;

	private EditText bfEditText;
	private EditText ufEditText;
	private EditText ffEditText;
	private EditText mtEditText;

	private View bfLayout;
	private View ufLayout;
	private View ffLayout;
	private View mtLayout;
	private View cgLayout;
	private ViewGroup ringtoneButtonExternal;

	/**
	 * Row containers that updateAndEnable enables or disables as a group; all but actRoot are also
	 * passed to the ACL check.
	 */
	private ViewGroup actRoot, rejectRoot, bfRoot, ufRoot, ffRoot, cwRoot, mtRoot;

	public static ExternalSettingsFragment getInstance() {
		return instance;
	}

	public static ExternalSettingsFragment getInstanceAlt() {
		return instanceAlt;
	}

	public ExternalSettingsFragment() {
		super();
		// Taken once at construction and used only to read and write the external ringtone.
		mPrefs = LinphonePreferences.instance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.prefs_ext, container, false);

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
		bfCheckBox 	= (SwitchButton) view.findViewById(R.id.bfCheckBox);
		bfCheckBox.setOnCheckedChangeListener(this);
		ufCheckBox 	= (SwitchButton) view.findViewById(R.id.ufCheckBox);
		ufCheckBox.setOnCheckedChangeListener(this);

		ffCheckBox 	= (SwitchButton) view.findViewById(R.id.ffCheckBox);
		ffCheckBox.setOnCheckedChangeListener(this);
		cwCheckBox 	= (SwitchButton) view.findViewById(R.id.cwCheckBox);
		// cwCheckBox and rejectCheckBox get no change listener because they have no detail row;
		// their state is only read back in saveSettings.
		mtCheckBox 	= (SwitchButton) view.findViewById(R.id.mtCheckBox);
		mtCheckBox.setOnCheckedChangeListener(this);
		ringtoneButtonExternal = (ViewGroup) view.findViewById(R.id.ringtoneButtonExternal);
		ringtoneButtonExternal.setOnClickListener(this);

		rejectCheckBox = (SwitchButton) view.findViewById(R.id.rejectCheckBox);

		actRoot = view.findViewById(R.id.layoutAct);
		rejectRoot = view.findViewById(R.id.layoutCallReject);
		bfRoot = view.findViewById(R.id.layoutBf);
		ufRoot = view.findViewById(R.id.layoutUf);
		ffRoot = view.findViewById(R.id.layoutFF);
		cwRoot = view.findViewById(R.id.layoutCw);
		mtRoot = view.findViewById(R.id.layoutMt);

		// Passing true loads the stored values but disables every row, so the screen comes up
		// read-only until someone calls updateAndEnable(false).
		updateAndEnable(true);

		// Assigned only after every view field is bound, so callers reaching the fragment through
		// getInstance or getInstanceAlt find the fields set.
		instance = this;
		instanceAlt = this;

		return view;
	}

	/**
	 * With true it reloads values and disables the rows; with false it enables them and then
	 * applies the ACL pass. That pass runs last so it can narrow what was just enabled. actRoot
	 * and ringtoneButtonExternal are not part of the ACL pass.
	 */
	public void updateAndEnable(boolean isUpdateOnly) {
		UiUtilsKt.enableViewAndChildren(!isUpdateOnly,actRoot,rejectRoot,bfRoot,ufRoot,ffRoot,cwRoot,mtRoot,ringtoneButtonExternal);
		SharedPreferences sharedPreff = getActivity().getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE );

		if (sharedPreff != null) {
			PbxHelper.getCallForward(bfEditText, sharedPreff,"ebfEditText" );
			PbxHelper.getCallForward(ufEditText, sharedPreff,"eufEditText" );
			PbxHelper.getCallForward(ffEditText, sharedPreff,"effEditText" );
			mtEditText.setText(sharedPreff.getString("emtEditText", ""));

			bfCheckBox.setChecked(sharedPreff.getBoolean("ebfCheckBox", false ));
			if (bfCheckBox.isChecked()) {
				bfLayout.setVisibility(View.VISIBLE);
			}

			ufCheckBox.setChecked(sharedPreff.getBoolean("eufCheckBox", false ));
			if (ufCheckBox.isChecked()) {
				ufLayout.setVisibility(View.VISIBLE);
			}

			ffCheckBox.setChecked(sharedPreff.getBoolean("effCheckBox", false ));
			if (ffCheckBox.isChecked()) {
				ffLayout.setVisibility(View.VISIBLE);
			}

			cwCheckBox.setChecked(sharedPreff.getBoolean("ecwCheckBox", false ));

			mtCheckBox.setChecked(sharedPreff.getBoolean("emtCheckBox", false ));
			if (mtCheckBox.isChecked()) {
				mtLayout.setVisibility(View.VISIBLE);
			}

			// Unlike the forwarding rows above, cgLayout is set both ways here, so it is hidden
			// whenever the stored flag is false.
			actCheckBox.setChecked(sharedPreff.getBoolean("eEnaCheckBox", false ));
			if (actCheckBox.isChecked()) {
				cgLayout.setVisibility(View.VISIBLE);
			} else {
				cgLayout.setVisibility(View.GONE);
			}
			rejectCheckBox.setChecked(sharedPreff.getBoolean("eREJECTCheckBox", false ));

		}

		if(!isUpdateOnly) {
			UiUtilsKt.enableCallSettingsAccordingToAcl(rejectRoot,bfRoot,ufRoot,ffRoot,cwRoot,mtRoot);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restored on every resume because onPause clears it.
		instance = this;

		// The status bar is hidden only when LinphoneActivity exists and the
		// show_statusbar_only_on_dialer resource flag is true.
		if (LinphoneActivity.isInstanciated() && getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
			LinphoneActivity.instance().hideStatusBar();
		}
	}

	/**
	 * Saves first so checkExternalSettings compares the freshly written values. A non-empty result
	 * means there are changes, and they are routed to onCallClick(0), which saves again and sends
	 * them. An empty result just closes the screen.
	 */
	public void reqSaveSettings() {
		saveSettings();
		UserDetails mDetails = LinphoneManager.getInstance().mDetails;
		String newDet = PbxHelper.checkExternalSettings(getActivity(), mDetails);
		if(newDet.length() > 0) {
			onCallClick(0, "");
		} else {
			try {
				// The inclusive pop removes the EXTERNAL_SETTINGS entry and everything above it.
				// popBackStackImmediate throws IllegalStateException once state is saved; that is
				// caught and printed here.
				getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.EXTERNAL_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {e.printStackTrace();}
		}
	}

	@Override
	public void onCallClick(int calltype, String callTo) {
		// 0 - done
		// 1 - cancel
		if (calltype == 0) {
			// Changes are saved and sent only when both the PBX and the network are up. Otherwise
			// a toast tells which one failed, and nothing is written.
			if(LinphoneManager.getInstance().isPBXReady() && LinphoneManager.getInstance().isNetworkConnected()) {
				saveSettings();
				// When mDetails is null the method returns before the pop below, so the fragment
				// stays on screen.
				if(LinphoneManager.getInstance().mDetails == null) return;
				UserDetails mDetails = LinphoneManager.getInstance().mDetails;
				String newDet = PbxHelper.checkExternalSettings(getActivity(), mDetails);
				if(newDet.length() > 0) {
					LinphoneManager.getInstance().saveUserFeatures(newDet);
				}

			} else if (LinphoneManager.getInstance().isNetworkConnected()) {
				Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
			}
			try {
				getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.EXTERNAL_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {e.printStackTrace();}
		} else if (calltype == 1) {
			// Cancel restores the user features held by LinphoneManager before closing. Any
			// calltype other than 0 or 1 does nothing.
			LinphoneManager.getInstance().restoreUserFeatures();
			try {
				getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.EXTERNAL_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {e.printStackTrace();}
		}

	}
	/**
	 * Keys here must match those read in updateAndEnable, or saved values will not come back.
	 */
	public void saveSettings() {
		SharedPreferences sharedPreff = getActivity().getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE );
		SharedPreferences.Editor prefEditor = sharedPreff.edit();
		prefEditor.putBoolean("eEnaCheckBox", actCheckBox.isChecked());

		prefEditor.putBoolean("ebfCheckBox", bfCheckBox.isChecked());
		prefEditor.putBoolean("eufCheckBox", ufCheckBox.isChecked());
		prefEditor.putBoolean("effCheckBox", ffCheckBox.isChecked());
		prefEditor.putBoolean("emtCheckBox", mtCheckBox.isChecked());
		prefEditor.putBoolean("ecwCheckBox", cwCheckBox.isChecked());
		prefEditor.putBoolean("eREJECTCheckBox", rejectCheckBox.isChecked());

		// Each forwarding number keeps only letters, digits, '*' and '+'; for example "+1 (555)
		// 01-23" becomes "+15550123". The mt text below is saved unfiltered.
		String bfNum = bfEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]","");
		PbxHelper.setCallForward(bfNum, prefEditor, "ebfEditText");

		String ufNum = ufEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]","");
		PbxHelper.setCallForward(ufNum, prefEditor, "eufEditText");

		String ffNum = ffEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]","");
		PbxHelper.setCallForward(ffNum, prefEditor, "effEditText");

		prefEditor.putString("emtEditText", mtEditText.getEditableText().toString());

		// commit writes synchronously rather than deferring like apply. Anything reading these
		// preferences right after saveSettings returns sees the new values.
		prefEditor.commit();
	}

	@Override
	public void onClickEvent(int calltype, int event) {

	}

	@Override
	public void onPause() {
		instance = null;
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Cleared only if it still points here, so a newer fragment that has already taken the
		// reference is not erased.
		if (instanceAlt == this) {
			instanceAlt = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Cleared again in case the fragment is destroyed without passing through onPause after a
		// later onCreateView assignment.
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backToSettings) {
			reqSaveSettings();
		} else if (id == R.id.ringtoneButtonExternal) {
			//there we will select the ringtone
			try {
				// Below Android 11 the storage permission is checked first. When the helper
				// returns true, the click ends here and the picker is not opened.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R) {
					if(LinphoneActivity.checkAndRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, getActivity()))
						return;
				}

				Intent ringtone = new Intent(getActivity(), RingtoneSelectDialog.class);
				Uri uri_ringtone = mPrefs.getRingtoneExternal(getActivity());
				// A stored "none" URI stands for a silent ringtone. It is turned into null so the
				// picker opens with no current selection.
				if(uri_ringtone != null && uri_ringtone.toString().equals("none")) {
					uri_ringtone = null;
				}
				ringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri_ringtone);
				// The same code 459 goes both in the extra and to startActivityForResult;
				// onActivityResult matches that value.
				ringtone.putExtra("requestCode", 459);

				// Any failure while building or starting the picker is silently dropped.
				startActivityForResult(ringtone, 459);
			} catch (Exception exc) {
			}
		}
	}

	@Override
	public void onCheckedChanged(SwitchButton view, boolean isChecked) {
		// Only switches with a detail row are handled here. cw and reject never reach this method
		// because no listener is set on them.
		if (view.getId() == R.id.actCheckBox){
			cgLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else if (view.getId() == R.id.bfCheckBox){
			bfLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else if (view.getId() == R.id.ufCheckBox){
			ufLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else if (view.getId() == R.id.ffCheckBox){
			ffLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		} else if (view.getId() == R.id.mtCheckBox){
			mtLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or any other request code leaves the stored ringtone unchanged.
		if(resultCode == Activity.RESULT_OK && requestCode == 459) {
			try {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// A null picked URI, meaning no ringtone was chosen, is stored as "none", which
				// the click handler turns back into null.
				if(uri == null) {
					uri = Uri.parse("none");
				}

				if (uri != null) {
					Log.d(uri);
					mPrefs.setRingtoneExternal(uri);
				}
			} catch (Exception exc) {

			}
		}
		// Called for every result so other request codes still reach the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

}

/*
 * Edits the blacklist call settings: a master switch, a reject switch, a cw switch and the bf, uf,
 * ff and mt options, each with its own switch and text field, plus a ringtone picker for
 * blacklisted calls. updateAndEnable loads these values from the shared preferences named by
 * pref_settings_key, and saveSettings writes them back. Pressing back saves the settings and asks
 * PbxHelper.checkBlackListSettings for a change string. If that string is non-empty, it is sent
 * through LinphoneManager via onCallClick(0, ""); the fragment's back-stack entry is then popped.
 * Two static fields expose the fragment: instance while it is resumed, and instanceAlt while its
 * view exists.
 */
package org.linphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

public class BlacklistSettingsFragment extends Fragment implements View.OnClickListener, CallTypeDialog.OnDialogClickListener, SwitchButton.OnCheckedChangeListener {
	/**
	 * Non-null only between onResume and the next onPause or onDestroy, so callers must null-check
	 * it.
	 */
	private static BlacklistSettingsFragment instance;
	private SwitchButton actCheckBox;
	private SwitchButton bfCheckBox, ufCheckBox, ffCheckBox, mtCheckBox, rejectCheckBox;
	private EditText bfEditText, ufEditText, ffEditText, mtEditText ;
	private SwitchButton cwCheckBox;
	/**
	 * Taken in the constructor, so it is available before any view exists; the ringtone picker and
	 * its result handler use it.
	 */
	private LinphonePreferences mPrefs;
	/**
	 * Each detail layout is shown while its matching switch is on; cgLayout follows actCheckBox.
	 */
	private View bfLayout, ufLayout, ffLayout, cgLayout, mtLayout;
	/**
	 * These groups, together with ringtoneButtonExternal, are handed to enableViewAndChildren as
	 * one batch.
	 */
	private ViewGroup actRoot, rejectRoot, bfRoot, ufRoot, ffRoot, cwRoot, mtRoot;
	private ViewGroup ringtoneButtonExternal;
	/**
	 * Set in onCreateView and cleared when the view is destroyed.
	 */
	private static BlacklistSettingsFragment instanceAlt;
	
	public BlacklistSettingsFragment() {
		mPrefs = LinphonePreferences.instance();
	}

	public static BlacklistSettingsFragment getInstance() {
		return instance;
	}
	
	public static BlacklistSettingsFragment getInstanceAlt() {
		return instanceAlt;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.prefs_ext, container, false);

		TextView headerName = (TextView) view.findViewById(R.id.headerName);
		headerName.setText(R.string.blacklist);
		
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
		ringtoneButtonExternal = (ViewGroup)view.findViewById(R.id.ringtoneButtonExternal);
		ringtoneButtonExternal.setOnClickListener(this);
		rejectCheckBox=(SwitchButton) view.findViewById(R.id.rejectCheckBox);
		actRoot=(ViewGroup) view.findViewById(R.id.layoutAct);
		rejectRoot=(ViewGroup) view.findViewById(R.id.layoutCallReject);
		bfRoot=(ViewGroup) view.findViewById(R.id.layoutBf);
		ufRoot=(ViewGroup) view.findViewById(R.id.layoutUf);
		ffRoot=(ViewGroup) view.findViewById(R.id.layoutFF);
		cwRoot=(ViewGroup) view.findViewById(R.id.layoutCw);
		mtRoot=(ViewGroup) view.findViewById(R.id.layoutMt);
		// Passing true makes the first argument to enableViewAndChildren false and skips the ACL
		// step.
		updateAndEnable(true);
		// Assigned only after every view field is bound, so holders of instanceAlt can call
		// updateAndEnable without hitting unbound views.
		instanceAlt=this;
		return view;
	}

	/**
	 * With isUpdateOnly true, stored values are reloaded into the widgets and
	 * enableViewAndChildren receives false. With false, it receives true and the rows are then
	 * passed through enableCallSettingsAccordingToAcl.
	 */
	public void updateAndEnable(boolean isUpdateOnly){
		UiUtilsKt.enableViewAndChildren(!isUpdateOnly, actRoot,rejectRoot, bfRoot,ufRoot,ffRoot,cwRoot,mtRoot,ringtoneButtonExternal);
		// getActivity() must be non-null here, so this may only run while the fragment is
		// attached.
		SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
		if (prefs != null) {
			PbxHelper.getCallForward(bfEditText,prefs,"bbfEditText");
			PbxHelper.getCallForward(ufEditText,prefs,"bufEditText");
			PbxHelper.getCallForward(ffEditText,prefs,"bffEditText");
			mtEditText.setText(prefs.getString("bmtEditText", ""));
			bfCheckBox.setChecked(prefs.getBoolean("bbfCheckBox", false));
			// Only the visible case is set here for bf, uf, ff and mt; the act block below sets
			// both cases for cgLayout.
			if (bfCheckBox.isChecked()) bfLayout.setVisibility(View.VISIBLE);
			ufCheckBox.setChecked(prefs.getBoolean("bufCheckBox", false));
			if (ufCheckBox.isChecked()) ufLayout.setVisibility(View.VISIBLE);
			ffCheckBox.setChecked(prefs.getBoolean("bffCheckBox", false));
			if (ffCheckBox.isChecked()) ffLayout.setVisibility(View.VISIBLE);
			cwCheckBox.setChecked(prefs.getBoolean("bcwCheckBox", false));
			mtCheckBox.setChecked(prefs.getBoolean("bmtCheckBox", false));
			if (mtCheckBox.isChecked()) mtLayout.setVisibility(View.VISIBLE);
			actCheckBox.setChecked(prefs.getBoolean("bEnaCheckBox", false));
			if (actCheckBox.isChecked()) {
				cgLayout.setVisibility(View.VISIBLE);
			}else{
				cgLayout.setVisibility(View.GONE);
			}
			rejectCheckBox.setChecked(prefs.getBoolean("bREJECTCheckBox", false));
		}
		if(!isUpdateOnly){
			// Runs after the values are loaded. actRoot and the ringtone group are not included in
			// this step.
			UiUtilsKt.enableCallSettingsAccordingToAcl(rejectRoot, bfRoot,ufRoot,ffRoot,cwRoot,mtRoot);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		instance = this;
	  
		// The status bar is hidden only when the activity exists and the
		// show_statusbar_only_on_dialer resource is true.
		if (LinphoneActivity.isInstanciated() && getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
			LinphoneActivity.instance().hideStatusBar();
		}
	}
	
	/**
	 * Saves first so the preferences match the screen, then computes the change string. A
	 * non-empty string goes through onCallClick(0, ""), which saves again before sending it. An
	 * empty string only pops the screen.
	 */
	public void reqSaveSettings() {
		saveSettings();
		UserDetails mDetails = LinphoneManager.getInstance().mDetails;
		String toSend=PbxHelper.checkBlackListSettings(getActivity(), mDetails);
		if (toSend.length()>0) {
			onCallClick(0, "");
		}else{
			try {
				// POP_BACK_STACK_INCLUSIVE removes the BLACKLIST_SETTINGS entry together with
				// every entry above it. A failure is printed and the screen stays.
				getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.BLACKLIST_SETTINGS.toString(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * calltype 0 sends the pending changes and calltype 1 restores the user features; both then
	 * pop this screen, and any other value does nothing.
	 */
	@Override
	public void onCallClick(int calltype, String callTo) {
		if (calltype==0){
			if (LinphoneManager.getInstance().isPBXReady() && LinphoneManager.getInstance().isNetworkConnected()) {
				// Saving again right before the check keeps the sent string in step with the
				// current widgets.
				saveSettings();
				// With no user details the method returns before popping, so the screen stays
				// open.
				if (LinphoneManager.getInstance().mDetails == null) return;
				UserDetails mDetails = LinphoneManager.getInstance().mDetails;

				String toSend=PbxHelper.checkBlackListSettings(getActivity(), mDetails);
				if (toSend.length()>0) {
					LinphoneManager.getInstance().saveUserFeatures(toSend);
				}
			}else if (!LinphoneManager.getInstance().isNetworkConnected()) {
				Toast.makeText(getActivity(), getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
			}
			// The pop happens whether or not the changes were sent, so after a failed send the
			// edits exist only in local preferences.
			try {
				getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.BLACKLIST_SETTINGS.toString(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (calltype==1){
			// Restores the user features, then leaves the screen.
			LinphoneManager.getInstance().restoreUserFeatures();
			try {
				getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.BLACKLIST_SETTINGS.toString(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		instance = null;
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Cleared only if it still refers to this object, so a newer fragment's view that has
		// already registered is not dropped.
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
			return;
		} else if (id==R.id.ringtoneButtonExternal) {
			try {
				// Below Android R, when checkAndRequestPermission returns true, the method returns
				// and the picker is not opened.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
						&& LinphoneActivity.checkAndRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,0,getActivity()))
					return;
				 
				Intent i = new Intent(getActivity(), RingtoneSelectDialog.class);
				Uri defaultRingtoneUri = mPrefs.getRingtoneBlacklist(getActivity());			
				// A stored "none" means no ringtone. It is passed to the picker as a null existing
				// URI so nothing is preselected.
				if (defaultRingtoneUri != null && defaultRingtoneUri.toString().equals("none"))
					defaultRingtoneUri = null;
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultRingtoneUri);
				// 459 is sent both as an extra and as the request code; onActivityResult accepts
				// only this code.
				i.putExtra("requestCode", 459);
				startActivityForResult(i, 459);
			} catch (Exception e) {
			}
		} 
	}

	@Override
	public void onCheckedChanged(SwitchButton s, boolean b) {
		int id = s.getId();
		if(id == R.id.actCheckBox){
			if(b){
				cgLayout.setVisibility(View.VISIBLE);
			}else{
				cgLayout.setVisibility(View.GONE);
			}
		}else if(id == R.id.bfCheckBox){
			bfLayout.setVisibility(b ? View.VISIBLE : View.GONE);
		}else if(id == R.id.ufCheckBox){
			ufLayout.setVisibility(b ? View.VISIBLE : View.GONE);
		}else if(id == R.id.ffCheckBox){
			ffLayout.setVisibility(b ? View.VISIBLE : View.GONE);
		}else if (id == R.id.mtCheckBox) {
			mtLayout.setVisibility(b ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClickEvent(int position, int requestCode) {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or foreign results skip the ringtone update but are still forwarded to super.
		if (resultCode == Activity.RESULT_OK && requestCode == 459) {
			try {

				Uri ringtone = null;

				ringtone = data.getParcelableExtra(
						RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				
				// A null pick, meaning silence, is stored as the string "none", which onClick maps
				// back to null the next time the picker opens.
				if (ringtone == null) {
					ringtone = Uri.parse("none");
				}

				if (ringtone != null) {
					Log.d(ringtone);
					mPrefs.setRingtoneBlacklist(ringtone);
				}
			} catch (Exception e) {
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Writes every switch and text field under the same keys updateAndEnable reads. The bf, uf and
	 * ff numbers keep only letters, digits, * and +; for example, "+1 (555) 12-34" is stored as
	 * "+15551234". The mt text is stored as typed. commit writes synchronously, so the values are
	 * persisted before the caller goes on to build the change string.
	 */
	public void saveSettings(){
	  SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
	  Editor editor = prefs.edit();
	  editor.putBoolean("bEnaCheckBox", actCheckBox.isChecked());
	  editor.putBoolean("bbfCheckBox", bfCheckBox.isChecked());
	  editor.putBoolean("bufCheckBox", ufCheckBox.isChecked());
	  editor.putBoolean("bffCheckBox", ffCheckBox.isChecked());
	  editor.putBoolean("bmtCheckBox", mtCheckBox.isChecked());
	  editor.putBoolean("bcwCheckBox", cwCheckBox.isChecked());
	  editor.putBoolean("bREJECTCheckBox", rejectCheckBox.isChecked());
	  PbxHelper.setCallForward(bfEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""),editor,"bbfEditText");
      PbxHelper.setCallForward(ufEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""),editor,"bufEditText");
      PbxHelper.setCallForward(ffEditText.getEditableText().toString().replaceAll("[^a-zA-Z0-9*+]", ""),editor,"bffEditText");
	  editor.putString("bmtEditText", mtEditText.getEditableText().toString());
	  editor.commit();
  }

}

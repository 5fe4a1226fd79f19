/*
 * A settings screen for the user's email and mobile number, kept in the app's private
 * SharedPreferences under the keys email and mobile. The view is filled from preferences when
 * created. Leaving through the back control calls reqSaveSettings, which writes the fields and
 * asks PbxHelper whether they yield a phone number. If they do, onCallClick(0) sends it to
 * LinphoneManager when the PBX and network are ready and then pops the fragment off the back
 * stack. Two static references expose the live instance to other code, each tied to a different
 * lifecycle stage.
 */
package org.linphone;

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
import com.belribex.cti.util.UiUtilsKt;

public class PersonalSettingsFragment extends Fragment implements View.OnClickListener, CallTypeDialog.OnDialogClickListener{
  private View layoutContent;
  
  private EditText emailEditText;
  private EditText mobileEditText;
  
  /**
   * instance is set only between onResume and onPause. instanceAlt is set when the view is created
   * and is cleared when the view is destroyed.
   */
  private static PersonalSettingsFragment instance;
  private static PersonalSettingsFragment instanceAlt;
  
  public static PersonalSettingsFragment getInstance(){
    return instance;
  }
  
  public static PersonalSettingsFragment getInstanceAlt(){
    return instanceAlt;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.prefs_personal, container, false);
    
    view.findViewById(R.id.backToSettings).setOnClickListener(this);
    
    layoutContent = view.findViewById(R.id.layoutContent);
    emailEditText = (EditText) view.findViewById(R.id.emailEditText);
    mobileEditText = (EditText) view.findViewById(R.id.mobileEditText);
    
    updateAndEnable(true);
    
    instanceAlt = this;
    
    return view;
  }
  
  /**
   * The flag is inverted: true disables the layout and both fields, false enables them; either way
   * the fields are reloaded, and a missing key gives an empty string.
   */
  public void updateAndEnable(boolean isUpdateOnly) {
    layoutContent.setEnabled(!isUpdateOnly);
    UiUtilsKt.enableViewAndChildren(!isUpdateOnly, emailEditText, mobileEditText);
    
    SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_settings_key), getActivity().MODE_PRIVATE);   
    
    if (preferences != null) {
      emailEditText.setText(preferences.getString("email", ""));
      mobileEditText.setText(preferences.getString("mobile", ""));
    }
  }
  
  public void saveSettings() {
    SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_settings_key), getActivity().MODE_PRIVATE);
    
    SharedPreferences.Editor editor = preferences.edit();
    
    editor.putString("email", emailEditText.getText().toString());
    editor.putString("mobile", mobileEditText.getText().toString());
    
    // commit writes synchronously, so the values are stored before the PbxHelper check that
    // follows in reqSaveSettings and onCallClick.
    editor.commit();
  }
  
  public void reqSaveSettings() {
    try {
      saveSettings();
      
      UserDetails details = LinphoneManager.getInstance().mDetails;
      // A non-empty result means there is a number to send; an empty one just closes the screen.
      String phoneNumber = PbxHelper.checkPersonalSettings(getActivity(), details);
      
      if (phoneNumber.length() > 0) {
        onCallClick(0, "");
      } else {
        try {
          // Popping by this entry's name with POP_BACK_STACK_INCLUSIVE removes this fragment and
          // every entry above it.
          getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.PERSONAL_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }  
    } catch (Exception ex) {
      // Printed and swallowed, so a failure while saving or checking leaves the screen open
      // instead of crashing.
      ex.printStackTrace();
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
    instance = this;
  }
  
  @Override
  public void onDestroyView() {
    // Cleared only if it still points here, because another instance's newer view may already have
    // replaced it.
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
    if (v.getId() == R.id.backToSettings) {
      reqSaveSettings();
    }
  }

  @Override
  public void onClickEvent(int calltype, int event) {
    
  }

  @Override
  public void onCallClick(int calltype, String callTo) {
    
    // Type 0 saves and sends, and type 1 calls restoreUserFeatures and closes; any other value
    // does nothing. This is also the CallTypeDialog listener callback, so it can be reached
    // without reqSaveSettings.
    if (calltype == 0) {
      
      // check network state
      if (!LinphoneManager.getInstance().isPBXReady() || !LinphoneManager.getInstance().isNetworkConnected()) {
        // Example: with the network up but the PBX not ready, connection_error is shown; with the
        // network down, network_is_disconnected is shown whatever the PBX state; either way
        // nothing is sent and the screen still closes below.
        if (LinphoneManager.getInstance().isNetworkConnected()) {
          Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(getActivity(), getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
        }
      } else {
        
        saveSettings();
        
        // With no user details the method returns before popping the back stack, so the screen
        // stays open.
        if (LinphoneManager.getInstance().mDetails == null){
          return;
        }
        
        UserDetails details = LinphoneManager.getInstance().mDetails;
        String phoneNumber = PbxHelper.checkPersonalSettings(getActivity(), details);
        
        if (phoneNumber.length() > 0) {
          // Only a non-empty number is sent to LinphoneManager; with an empty one the screen still
          // closes without sending.
          LinphoneManager.getInstance().saveUserFeatures(phoneNumber); 
        } 
      }
      try {
        getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.PERSONAL_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
      } catch (Exception ex) {
        ex.printStackTrace();
      }  
    } else if (calltype == 1) {
      LinphoneManager.getInstance().restoreUserFeatures();
      try {
        getActivity().getSupportFragmentManager().popBackStackImmediate(FragmentsAvailable.PERSONAL_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  
  @Override
  public void onPause() {
    // Cleared before the superclass call so getInstance returns null once the fragment is no
    // longer resumed.
    instance = null;
    
    super.onPause();
  }
}

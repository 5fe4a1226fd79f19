/*
 * Fragment that edits contact center preferences: two switches read from UserDetails and, when
 * present, one switch per call group. updateAndEnable builds the row list and ItemAdapter draws
 * it, writing each toggle back into that list. Leaving via the back button runs reqSaveSettings,
 * which reads the list, passes it to PbxHelper and routes a non-empty result through
 * onCallClick(0, …) to saveUserFeatures before popping the fragment. Static instance and
 * instanceAlt expose the fragment while resumed and while its view exists.
 */
package org.linphone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.cti.data.analytics.Analytics;
import com.belribex.cti.data.analytics.AnalyticsEvent;
import com.belribex.cti.ui.widget.SwitchButton;
import com.belribex.cti.util.UiUtilsKt;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class ContactCenterSettingsFragment extends Fragment implements View.OnClickListener, org.linphone.CallTypeDialog.OnDialogClickListener, SwitchButton.OnCheckedChangeListener {

    /**
     * Fixed row indices in the list built by updateAndEnable: row 0 is a spacer, 1 and 2 hold
     * booleans, and 3 is the section header when groups exist.
     */
    private static final int SIGN_ON_PREF_POSITION = 1;
    private static final int UNAVAILABLE_ON_AWAY_DND_PREF_POSITION = 2;
    private ListView listView;
    private Analytics analytics;


    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.backToSettings) {
            reqSaveSettings();
        }
    }

    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {

    }

    @Override
    public void onClickEvent(int flag, int index) {

    }

    @Override
    public void onCallClick(int calltype, String callTo) {
        // Type 0 saves the given string when the PBX is ready and the network is up, otherwise
        // toasts which of the two is down; type 1 restores the user features; both then pop this
        // fragment, and other types do nothing.
        if (calltype == 0) {
            if (LinphoneManager.getInstance().isPBXReady() && LinphoneManager.getInstance().isNetworkConnected()) {
                // With no user details it returns before popping, so the screen stays open.
                if (LinphoneManager.getInstance().mDetails == null) return;
                if (callTo.length() > 0) {
                    LinphoneManager.getInstance().saveUserFeatures(callTo);
                }
            } else {
                if (LinphoneManager.getInstance().isNetworkConnected()) {
                    Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
                }
            }
            try {
                getActivity().getSupportFragmentManager()
                        .popBackStackImmediate(FragmentsAvailable.CONTACT_CENTER_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (calltype == 1) {
            LinphoneManager.getInstance().restoreUserFeatures();
            try {
                getActivity().getSupportFragmentManager()
                        .popBackStackImmediate(FragmentsAvailable.CONTACT_CENTER_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // Resolved before super.onAttach so analytics exists before any row's switch listener can
        // fire.
        analytics = KoinJavaComponent.get(Analytics.class);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.prefs_contact_center, container, false);

        listView = view.findViewById(R.id.listView);
        View backToSettings = view.findViewById(R.id.backToSettings);
        backToSettings.setOnClickListener(this);

        // Passing true leaves the list disabled, so every row and switch is drawn disabled.
        updateAndEnable(true);
        view.requestLayout();
        // Unlike instance, instanceAlt is set when the view is created and is cleared when the
        // view is destroyed.
        instanceAlt = this;
        return view;
    }

    private static ContactCenterSettingsFragment instanceAlt;

    public static ContactCenterSettingsFragment getInstanceAlt() {
        return instanceAlt;
    }

    @Override
    public void onDestroyView() {
        // Cleared only when it still points here, so a newer fragment that already set instanceAlt
        // is not wiped.
        if (instanceAlt == this) {
            instanceAlt = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set only while resumed; onPause clears it.
        instance = this;
        if (LinphoneActivity.isInstanciated() &&
                getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
            LinphoneActivity.instance().hideStatusBar();
        }
    }

    @Override
    public void onPause() {
        instance = null;
        super.onPause();
    }

    private static ContactCenterSettingsFragment instance;

    public static ContactCenterSettingsFragment getInstance() {
        return instance;
    }

    /**
     * Rebuilds the adapter from the current user details on each call and disables the list when
     * updateOnly is true; e.g. two groups give six rows: spacer, two booleans, header, two groups.
     * Needs mDetails to be non-null.
     */
    public void updateAndEnable(boolean updateOnly) {
        listView.setEnabled(!updateOnly);
        UserDetails details = LinphoneManager.getInstance().mDetails;
        List<Object> list = new ArrayList<>();
        list.add("top_space");
        list.add(details.isContactCenterEnable(getContext()));
        list.add(details.isContactCenterStatusSync(getContext()));
        List<UserDetails.ContactCenterCallGroups> groups = details.getContactCenterCallGroups(getContext());
        // The header is added only when groups exist; without groups the list has three rows and
        // reqSaveSettings collects none.
        if (groups.size() > 0) {
            list.add("section_space");
            list.addAll(groups);
        }
        listView.setAdapter(new ItemAdapter(getContext(), list));
    }

    /**
     * Reads the values the switches wrote back into the adapter's list, not the views themselves.
     */
    public void reqSaveSettings() {
        UserDetails details = LinphoneManager.getInstance().mDetails;
        boolean isStatusSync = false;
        boolean offOnAwayDnd = false;
        ItemAdapter adapter = (ItemAdapter) listView.getAdapter();
        // Row 1's value is passed as isStatusSync and row 2's as offOnAwayDnd, each unboxed from
        // the stored Boolean.
        isStatusSync = (boolean) adapter.getObjects().get(SIGN_ON_PREF_POSITION);
        offOnAwayDnd = (boolean) adapter.getObjects().get(UNAVAILABLE_ON_AWAY_DND_PREF_POSITION);
        List<UserDetails.ContactCenterCallGroups> callGroups = new ArrayList<>();
        if (adapter.getCount() > 3) {
            // call groups follow the section header at position 3
            for (Object group : adapter.getObjects().subList(3 + 1, adapter.getCount())) {
                callGroups.add((UserDetails.ContactCenterCallGroups) group);
            }
        }
        String error = PbxHelper.checkContactCenterSettings(getContext(), details,
                isStatusSync, offOnAwayDnd, callGroups);

        // A non-empty result goes through onCallClick(0, …), which hands it to saveUserFeatures
        // and pops; an empty result pops without saving.
        if (error.length() > 0) {
            onCallClick(0, error);
        } else {
            try {
                getActivity().getSupportFragmentManager()
                        .popBackStackImmediate(FragmentsAvailable.CONTACT_CENTER_SETTINGS.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * objects is the same list given to ArrayAdapter, so getCount, getItem and setItem all see one
     * row list.
     */
    public class ItemAdapter extends ArrayAdapter<Object> {
        private LayoutInflater inflater;
        List<Object> objects;

        public ItemAdapter(Context context, List<Object> obj) {
            super(context, 0, obj);
            objects = obj;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Spacer and header rows are inflated fresh each time and never take a recycled view.
            if (position == 0) {
                return inflater.inflate(R.layout.prefs_space, null);
            } else if (position == 3) {
                return inflater.inflate(R.layout.prefs_space_name, null);
            } else {
                // A recycled view is reused only if it carries the switcher tag; the tag is
                // compared by identity against the same string literal set below, which Java
                // interns.
                if (convertView == null || convertView.getTag() != "switcher") {
                    convertView = inflater.inflate(R.layout.prefs_switcher_item, null);
                    convertView.setTag("switcher");
                }
                // Enables or disables the whole row to match the list.
                UiUtilsKt.enableViewAndChildren(listView.isEnabled(), convertView);

                Object obj = getItem(position);
                TextView textView = convertView.findViewById(R.id.text);
                SwitchButton switchButton = convertView.findViewById(R.id.switcher);
                // The effect is switched off while the switch is set to this row's value and
                // switched back on once the listener is attached.
                switchButton.setEnableEffect(false);
                if (position == SIGN_ON_PREF_POSITION) {
                    textView.setText(getText(R.string.sign_on));
                    switchButton.setChecked((boolean) obj);
                } else if (position == UNAVAILABLE_ON_AWAY_DND_PREF_POSITION) {
                    textView.setText(getText(R.string.unavailable_away_dnd));
                    switchButton.setChecked((boolean) obj);
                } else {
                    UserDetails.ContactCenterCallGroups groups = (UserDetails.ContactCenterCallGroups) obj;
                    textView.setText(groups.title);
                    switchButton.setChecked(groups.isActive);
                    // Static groups keep their switch disabled even when the list is enabled.
                    switchButton.setEnabled(!groups.isStatic && listView.isEnabled());
                }
                // Each toggle stores the new value into the row list, mutating group objects in
                // place, and setItem redraws; reqSaveSettings later reads these stored values.
                switchButton.setOnCheckedChangeListener((SwitchButton view, boolean isActive) -> {
                    if (position == SIGN_ON_PREF_POSITION || position == UNAVAILABLE_ON_AWAY_DND_PREF_POSITION) {
                        setItem(position, isActive);
                    } else {
                        UserDetails.ContactCenterCallGroups groups = (UserDetails.ContactCenterCallGroups) getItem(position);
                        groups.isActive = isActive;
                        setItem(position, groups);
                    }

                    // Logs one analytics event per toggle, named by row type, carrying the new
                    // state.
                    if (position == SIGN_ON_PREF_POSITION) {
                        analytics.logEvent(new AnalyticsEvent("Settings_ContactCenter_SignOn", "enabled", isActive));
                    } else if (position == UNAVAILABLE_ON_AWAY_DND_PREF_POSITION) {
                        analytics.logEvent(new AnalyticsEvent("Settings_ContactCenter_UnavailOnAwayDnd", "enabled", isActive));
                    } else {
                        analytics.logEvent(new AnalyticsEvent("Settings_ContactCenter_CGselected", "enabled", isActive));
                    }
                });
                switchButton.setEnableEffect(true);
                return convertView;
            }
        }

        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        /**
         * Replaces the row value and tells the list to redraw.
         */
        private void setItem(int position, Object item) {
            objects.set(position, item);
            notifyDataSetChanged();
        }

        /**
         * Returns the live list rather than a copy, so callers see toggled values.
         */
        public List<Object> getObjects() {
            return objects;
        }
    }


}

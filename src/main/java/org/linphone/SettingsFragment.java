/*
 * Builds the settings menu, sends every row's click to this fragment, and refreshes which rows are
 * visible whenever the view is created, resumed or shown again. A static instance points at the
 * live fragment from onCreateView until onDestroyView and is returned by getInstance. A feature
 * row opens its page at once; a background thread then fetches the user's features, and the result
 * is posted back to the main thread through handler, where it either enables the page or shows a
 * connection error toast.
 */
package org.linphone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.cti.util.UiUtilsKt;

import org.linphone.setup.SetupActivity;

/**
 * Settings menu (layout "settings"): the account (login screen), the personal and call-feature
 * pages, contact center, advanced settings, the console log (with debug on), about and exit.
 * The call-feature pages open read-only with the stored values; they become editable once the
 * user's features have been fetched again from the PBX.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set in onCreateView and onResume and cleared in onDestroyView only while it still points to
	 * this fragment, so a newer fragment's registration is not wiped when an older one is
	 * destroyed.
	 */
	private static SettingsFragment instance;
	/**
	 * Main-looper handler that brings the fetch result from the worker thread back to the UI
	 * thread, where the page and the toast are touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onCreateView runs; updateFragment returns early while it is null.
	 */
	private View root;

	public static SettingsFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.settings, container, false);
		// Every id here must exist in the settings layout, since findViewById returning null would
		// make setOnClickListener throw.
		int[] buttons = {R.id.accountButton, R.id.personalButton, R.id.internalButton, R.id.externalButton,
				R.id.whitelistButton, R.id.blacklistButton, R.id.contactCenter, R.id.advancedButton,
				R.id.logoutConsole, R.id.aboutButton, R.id.exit};
		for (int id : buttons) {
			root.findViewById(id).setOnClickListener(this);
		}
		// Registered before the first refresh so getInstance already returns this fragment while
		// the rows are set up.
		instance = this;
		updateFragment();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		// Repeating the refresh on resume picks up changes to the account details or the debug
		// setting made since the view was created.
		updateFragment();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Fragments switched by show and hide get this callback rather than onResume, so the
		// refresh is needed here as well.
		if (!hidden) updateFragment();
	}

	@Override
	public void onDestroyView() {
		if (instance == this) instance = null;
		super.onDestroyView();
	}

	/** Shows the rows that apply to the account and the current debug setting. */
	public void updateFragment() {
		// Can be called through getInstance before the view exists or after the fragment is
		// detached; it does nothing then.
		if (root == null || getContext() == null) return;
		UiUtilsKt.updateUserInfoLayout(root.findViewById(R.id.layout_user_info));
		// Without a manager instance the details stay null, which hides the whitelist, blacklist
		// and contact center rows.
		UserDetails details = LinphoneManager.isInstanciated() ? LinphoneManager.getInstance().mDetails : null;
		// One check drives two rows: the whitelist and blacklist rows both depend on the whitelist
		// features being present.
		boolean lists = details != null && details.getWhitelistFeatures() != null;
		root.findViewById(R.id.whitelistContainer).setVisibility(lists ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.blacklistContainer).setVisibility(lists ? View.VISIBLE : View.GONE);
		boolean contactCenter = details != null && details.isContactCenterAvailable(getContext());
		root.findViewById(R.id.contactCenterContainer).setVisibility(contactCenter ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.containerLogoutConsole).setVisibility(
				LinphonePreferences.instance().isDebugEnabled() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		LinphoneActivity activity = LinphoneActivity.instance();
		// With no activity instance, no button does anything, including the account button, which
		// does not use the activity.
		if (activity == null) return;
		if (id == R.id.accountButton) {
			// The account row opens the separate setup activity instead of swapping fragments.
			startActivity(new Intent(getActivity(), SetupActivity.class));
		} else if (id == R.id.personalButton) {
			openFeatureScreen(FragmentsAvailable.PERSONAL_SETTINGS);
		} else if (id == R.id.internalButton) {
			openFeatureScreen(FragmentsAvailable.INTERNAL_SETTINGS);
		} else if (id == R.id.externalButton) {
			openFeatureScreen(FragmentsAvailable.EXTERNAL_SETTINGS);
		} else if (id == R.id.whitelistButton) {
			openFeatureScreen(FragmentsAvailable.WHITELIST_SETTINGS);
		} else if (id == R.id.blacklistButton) {
			openFeatureScreen(FragmentsAvailable.BLACKLIST_SETTINGS);
		} else if (id == R.id.contactCenter) {
			openFeatureScreen(FragmentsAvailable.CONTACT_CENTER_SETTINGS);
		} else if (id == R.id.advancedButton) {
			activity.changeCurrentFragment(FragmentsAvailable.ADVANCED_SETTINGS, null);
		} else if (id == R.id.logoutConsole) {
			activity.changeCurrentFragment(FragmentsAvailable.CONSOLE_LOG, null);
		} else if (id == R.id.aboutButton) {
			activity.changeCurrentFragment(FragmentsAvailable.ABOUT, null);
		} else if (id == R.id.exit) {
			activity.closeApp();
		}
	}

	/**
	 * Opens a call-feature page with the stored values, fetches the user's features from the PBX
	 * into the settings, then lets the page reload and edit them.
	 */
	private void openFeatureScreen(final FragmentsAvailable which) {
		// The page is shown first with the stored values; it is only made editable after the fetch
		// below succeeds.
		LinphoneActivity.instance().changeCurrentFragment(which, null);
		// The application context is captured so the worker and the toast do not depend on this
		// fragment still being attached.
		final android.content.Context context = getContext().getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean loaded = false;
				try {
					LinphoneManager lm = LinphoneManager.getInstance();
					UserDetails details = lm.mDetails;
					// A fetch is tried only with details present, the PBX ready and the network
					// up; otherwise loaded stays false and the user gets the error toast.
					if (details != null && lm.isPBXReady() && lm.isNetworkConnected()) {
						// Order matters: the PBX answer first fills the details, and
						// transferToSettings then copies them into the settings that the page
						// reloads.
						PbxHelper.getUserFeatures(LinphonePreferences.instance().getCurrentHost(),
								LinphonePreferences.instance().getCurrentPort(), details);
						details.transferToSettings(context);
						loaded = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Final copy of the result so the posted runnable can read it.
				final boolean ok = loaded;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							enableFeatureScreen(which);
						} else {
							Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Reaches the open page through its getInstanceAlt; if that returns null, for example after
	 * the user has left the page, nothing is done.
	 */
	private static void enableFeatureScreen(FragmentsAvailable which) {
		switch (which) {
			case PERSONAL_SETTINGS:
				if (PersonalSettingsFragment.getInstanceAlt() != null) PersonalSettingsFragment.getInstanceAlt().updateAndEnable(false);
				break;
			case INTERNAL_SETTINGS:
				if (InternalSettingsFragment.getInstanceAlt() != null) InternalSettingsFragment.getInstanceAlt().updateAndEnable(false);
				break;
			case EXTERNAL_SETTINGS:
				if (ExternalSettingsFragment.getInstanceAlt() != null) ExternalSettingsFragment.getInstanceAlt().updateAndEnable(false);
				break;
			case WHITELIST_SETTINGS:
				if (WhitelistSettingsFragment.getInstanceAlt() != null) WhitelistSettingsFragment.getInstanceAlt().updateAndEnable(false);
				break;
			case BLACKLIST_SETTINGS:
				if (BlacklistSettingsFragment.getInstanceAlt() != null) BlacklistSettingsFragment.getInstanceAlt().updateAndEnable(false);
				break;
			case CONTACT_CENTER_SETTINGS:
				if (ContactCenterSettingsFragment.getInstanceAlt() != null) ContactCenterSettingsFragment.getInstanceAlt().updateAndEnable(false);
				break;
			// The other destinations (advanced, console log, about) never go through the fetch, so
			// they have nothing to enable.
			default:
				break;
		}
	}
}

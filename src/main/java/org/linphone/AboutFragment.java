package org.linphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import com.belribex.R;

/**
 * About screen (layout "about"), opened from the settings: version, copyright, the web site, the
 * privacy policy and the legal notice.
 */
public class AboutFragment extends Fragment implements View.OnClickListener {
	/** Set while the screen is shown. */
	private static AboutFragment instance;

	public static AboutFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about, container, false);
		((TextView) view.findViewById(R.id.txtVersion)).setText(
				getString(R.string.version_text_formatted, LinphoneManager.getAppVersionName()));
		((TextView) view.findViewById(R.id.txtCopyright)).setText(
				getString(R.string.copyright_template, Calendar.getInstance().get(Calendar.YEAR)));
		view.findViewById(R.id.backButton).setOnClickListener(this);
		view.findViewById(R.id.txtBelribexUrl).setOnClickListener(this);
		view.findViewById(R.id.privacy_policy).setOnClickListener(this);
		view.findViewById(R.id.txtLegalNotice).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().hideStatusBar();
		}
	}

	@Override
	public void onPause() {
		instance = null;
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backButton) {
			getParentFragmentManager().popBackStackImmediate(FragmentsAvailable.ABOUT.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (id == R.id.txtBelribexUrl) {
			openLink(getString(R.string.belribex_site_url));
		} else if (id == R.id.privacy_policy) {
			openLink(getString(R.string.privacy_policy_link));
		} else if (id == R.id.txtLegalNotice && LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.LEGAL_NOTICE, null);
		}
	}

	private void openLink(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

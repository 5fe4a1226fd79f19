package org.linphone.setup;

import androidx.fragment.app.Fragment;

/**
 * A setup wizard step shown by SetupActivity.
 */
public class MenuFragment extends Fragment {
}

package org.linphone;

/**
 * The app's start activity (MAIN/LAUNCHER). Everything comes from LauncherActivityBase: it starts
 * LinphoneService, waits for it and then opens LinphoneActivity.
 */
public class LinphoneLauncherActivity extends LauncherActivityBase {
}

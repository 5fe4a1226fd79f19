/*
 * Launcher activity that adds nothing of its own; all behaviour comes from LauncherActivityBase.
 */
package org.linphone;

public class LinphoneStartPushActivity extends LauncherActivityBase {
}

package org.linphone.setup;

/**
 * The steps of the setup wizard that SetupActivity can show.
 */
public enum SetupFragmentsEnum {
    MENU,
    WELCOME,
    GENERIC_LOGIN,
    LINPHONE_LOGIN,
    WIZARD,
    REMOTE_PROVISIONING
}

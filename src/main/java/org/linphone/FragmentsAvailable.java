package org.linphone;

/**
 * The screens the main activity shows as fragments. The name of each value is the back-stack
 * name of its fragment transaction.
 */
public enum FragmentsAvailable {
    ABOUT,
    ADVANCED_SETTINGS,
    BLACKLIST_SETTINGS,
    CHAT,
    CONSOLE_LOG,
    CONTACT,
    CONTACT_CENTER_SETTINGS,
    CONTACT_TRANSFER,
    DIALER,
    EXTERNAL_SETTINGS,
    FUNCTION_KEYS,
    HISTORY,
    HISTORY_DETAIL,
    INTERNAL_SETTINGS,
    LEGAL_NOTICE,
    PERSONAL_SETTINGS,
    SETTINGS,
    VOICEMAIL,
    WHITELIST_SETTINGS
}

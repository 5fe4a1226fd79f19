/*
 * Shared constants: icon-font glyph strings for the audio source and the menu tabs, intent extra
 * keys, a permission request code, file extension lists for classifying attachments, an email
 * pattern, handler message codes and a file provider authority suffix.
 */
package com.belribex.cti.util

import java.util.regex.Pattern

const val TEXT_ICON_AUDIO_SOURCE_PHONE: String = "\uEFE5"
const val TEXT_ICON_AUDIO_SOURCE_BLUETOOTH: String = "\uF609"

const val TEXT_ICON_MENU_DIALER: String = "\uEFF8"
const val TEXT_ICON_MENU_DIALER_CALL: String = "\uEFF5"
const val TEXT_ICON_MENU_DIALER_FK: String = "\uEFF6"
const val TEXT_ICON_MENU_CALL_HISTORY: String = "\uEFCC"
const val TEXT_ICON_MENU_CALL_HISTORY_SELECTED: String = "\uEFCB"
const val TEXT_ICON_MENU_CONTACTS: String = "\uEFFF"
const val TEXT_ICON_MENU_CONTACTS_SELECTED: String = "\uEFFA"
const val TEXT_ICON_MENU_SETTINGS: String = "\uEFFB"
const val TEXT_ICON_MENU_SETTINGS_SELECTED: String = "\uEFF7"
const val TEXT_ICON_MENU_CHAT: String = "\uEFFC"
const val TEXT_ICON_MENU_CHAT_SELECTED: String = "\uEFF9"

const val EXTRA_KEY_SHOW_INCOMING_CALL: String = "ShowIncomingCall"
const val EXTRA_KEY_GO_TO_CALL: String = "GoToCall"
const val EXTRA_IS_NEED_END_GSM_CALL: String = "isNeedEndGsmCall"
const val EXTRA_KEY_VIDEO_CALL: String = "VideoCall"
const val EXTRA_IS_PUSH_INCOMING_CALL: String = "IsPushIncomingCall"

const val REQUEST_CODE_PERMISSION_RECORD_AUDIO = 2000

/**
 * Entries are lowercase and have no leading dot.
 */
@JvmField
val FILE_EXTENSIONS_IMAGE = listOf("png", "jpg", "jpeg", "jpe", "jfif", "tiff", "tif", "gif", "bmp", "ico", "heic", "heif")
@JvmField
val FILE_EXTENSIONS_VIDEO = listOf("3gp", "mp4", "m4v", "mov", "avi")
@JvmField
val FILE_EXTENSIONS_AUDIO = listOf("mp3", "ogg", "m4a", "aac", "wav", "caf")
@JvmField
val FILE_EXTENSIONS_DOCUMENT = listOf("txt", "rtf", "pdf", "djvu", "doc", "docx", "xls", "xlsx", "htm", "html")

val emailRegex = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")

@JvmField
val HANDLER_NOTIFY_DISPLAYED_CAN_BE_SENT = 100
@JvmField
val HANDLER_NOTIFY_DISPLAYED_WILL_NOT_BE_SENT = 101

/**
 * Starts with a dot, so on its own it is only a suffix, not a complete authority.
 */
const val FILE_PROVIDER_AUTHORITY = ".file_provider"

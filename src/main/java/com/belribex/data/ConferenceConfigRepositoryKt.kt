/*
 * Maps the two ConferenceConfig fields onto two string keys in whichever SharedPreferences
 * receives the extension.
 */
@file:JvmName("ConferenceConfigRepositoryKt")

package com.belribex.data

import android.content.SharedPreferences
import com.belribex.data.models.ConferenceConfig

private const val GROUP_CHAT_DOMAIN_KEY = "group_chat_domain"
private const val SMS_BOT_DOMAIN_KEY = "sms_bot_domain"

/**
 * A missing key or null value reads back as an empty string, so neither field is ever null.
 */
internal var SharedPreferences.conferenceConfig: ConferenceConfig
    get() = ConferenceConfig(
        groupChatDomain = getString(GROUP_CHAT_DOMAIN_KEY, "") ?: "",
        smsBotDomain = getString(SMS_BOT_DOMAIN_KEY, "") ?: "",
    )
    set(value) {
        // Both puts share one editor, so a single apply stores them together.
        val editor = edit()
        editor.putString(GROUP_CHAT_DOMAIN_KEY, value.groupChatDomain)
        editor.putString(SMS_BOT_DOMAIN_KEY, value.smsBotDomain)
        editor.apply()
    }

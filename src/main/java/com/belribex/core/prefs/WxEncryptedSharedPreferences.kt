/*
 * Marker type for the app's encrypted preferences; it adds no members.
 */
package com.belribex.core.prefs

import android.content.SharedPreferences

interface WxEncryptedSharedPreferences : SharedPreferences

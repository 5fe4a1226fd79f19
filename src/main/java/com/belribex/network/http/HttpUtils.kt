/*
 * Joins the product name and app version with a space for the User-Agent.
 */
package com.belribex.network.http

import android.content.Context
import com.belribex.core.appVersionName

fun getHttpUserAgent(context: Context): String {
    return "$USER_AGENT_NAME ${context.appVersionName}"
}

/*
 * Avatar endpoint pattern; its three %s slots take host, port, then extension.
 */
package com.belribex.cti.util.glide.extensions

const val AVATAR_URL_TEMPLATE =
    "https://%s:%s/collaboration/lua/avatar.lua?%s"

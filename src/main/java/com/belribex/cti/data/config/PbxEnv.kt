/*
 * Holds the mobile collaboration settings as one immutable value. Every field has a default, so
 * callers set only the fields they know.
 */
package com.belribex.cti.data.config

data class PbxEnv @JvmOverloads constructor(
    val collaborationMobileDirectCall: Set<String> = emptySet(),
    val isCollaborationChatAllow: Boolean = true,
    val collaborationMobileDisableSipMode: Boolean = false,
    val collaborationMobileEnableWebRtc: Boolean = false,
    val collaborationMobileFirewallBypass: String = "off",
    val collaborationMobileUserStatusWhenTalkingOnMobile: Boolean = false,
    val collaborationMobileMicGain: Float = 0f,
    val collaborationMobileNativeCallsSupport: Boolean = false,
    val collaborationMobileOutgoingCallsViaBelribex: Boolean = false,
    val collaborationMobileRunInBackground: Boolean = false,
    val collaborationMobileActivateDndMode: Boolean = false,
)

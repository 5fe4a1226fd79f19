package com.belribex.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One voicemail record as the PBX lists it; origtime is in seconds, duration in seconds, both as
 * strings, and origmailbox is the mailbox (extension) that holds it. Every field may be missing.
 */
@Serializable
data class PbxVoiceMail(
    @SerialName("msg_id") val msgId: String? = null,
    @SerialName("callerid") val callerId: String? = null,
    @SerialName("origtime") val originTime: String? = null,
    @SerialName("origmailbox") val originMailbox: String? = null,
    val duration: String? = null,
    val folder: String? = null,
    val path: String? = null,
)

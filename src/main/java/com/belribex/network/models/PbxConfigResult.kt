package com.belribex.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of GET /api/v1/ios/config with the fields personalInfo, pbxInfo, wideband, cdrSettings,
 * sip-rtp, conference, acl and env. personalInfo, pbxInfo and acl must be present; the rest may be
 * missing.
 */
@Serializable
data class PbxConfigResult(
    val personalInfo: PersonalInfo,
    val pbxInfo: PbxInfo,
    val wideband: Boolean = false,
    val cdrSettings: CdrSettings? = null,
    @SerialName("sip-rtp") val sipRtp: SipRtp? = null,
    val conference: Conference? = null,
    val acl: Acl,
    val env: Map<String, String>? = null,
) {
    @Serializable
    data class PersonalInfo(
        val id: String,
        val name: String,
        val extension: String,
        val sipPassword: String? = null,
        val groupDn: String? = null,
        val jid: String? = null,
        val xmppPassword: String? = null,
        val role: String? = null,
        val faxNumber: String? = null,
        val pbxDn: String? = null,
        val department: String? = null,
        val licenseType: String? = null,
        val officePhone: String? = null,
        val mobilePhone: String? = null,
        val email: String? = null,
        val language: String? = null,
    )

    @Serializable
    data class PbxInfo(
        val version: String,
        val externalLinePrefix: String? = null,
        val failovers: List<Failover>? = null,
        val networkAddresses: List<String>? = null,
        val ports: List<String>? = null,
    ) {
        @Serializable
        data class Failover(
            val networkAddresses: List<String> = emptyList(),
            val ports: List<String> = emptyList(),
        )
    }

    @Serializable
    data class CdrSettings(
        val saveChatHistory: Boolean = false,
    )

    @Serializable
    data class SipRtp(
        val dscp: Dscp,
    ) {
        @Serializable
        data class Dscp(
            val rtp: String,
            val sip: String,
        )
    }

    /**
     * The keys follow the request's filter names (filter[yesno], filter[canset], filter[canuse]).
     * A yes/no entry is either a map of group to flag or one flag for everybody.
     */
    @Serializable
    data class Acl(
        @SerialName("yesno")
        val yesNo: Map<String, @Serializable(with = YesNoAclJsonTransformer::class) Map<String, Boolean>>? = null,
        @SerialName("canset") val canSet: Map<String, Boolean>? = null,
        @SerialName("canuse") val canUse: Map<String, Boolean>? = null,
    )

    @Serializable
    data class Conference(
        val groupChatDomain: String = "",
        val smsBotDomain: String = "",
    )
}

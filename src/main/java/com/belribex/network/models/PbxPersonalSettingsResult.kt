/*
 * Holds a PBX personal-settings response decoded with kotlinx.serialization, where each nested
 * data class mirrors one JSON object. @SerialName maps JSON keys whose spelling differs from the
 * Kotlin name. Nullable fields with a null default, such as cwtone, contactCenter and cid, may be
 * missing from the JSON. Nullable fields without a default, such as blacklist, whitelist and
 * REJECT, must still appear under default Json settings, though their value may be null.
 */
package com.belribex.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class PbxPersonalSettingsResult(
    public val personal: Personal,
    @SerialName("fkeys")
    public val fKeys: FKeys,
    public val features: Features,
    @SerialName("sharedvm")
    public val shareDvm: StatusValue,
    @SerialName("cwtone")
    public val cwTone: Status? = null,
    public val contactCenter: ContactCenter? = null,
) {

    @Serializable
    public data class Personal(
        public val email: String,
        public val mobilePhone: String,
    )

    /**
     * Each inner map of list is decoded through FKeysListTransformingSerializer rather than the
     * default map serializer, so the JSON shape it accepts is set by that serializer.
     */
    @Serializable
    public data class FKeys(
        public val keys: List<Key>,
        public val list: Map<String, @Serializable(with = FKeysListTransformingSerializer::class) Map<String, String>>,
    ) {
        @Serializable
        public data class Key(
            public val key: String,
            public val value: String,
            public val title: String,
        )
    }

    @Serializable
    public data class Features(
        public val internal: AwayDndDefault,
        public val external: AwayDndDefault,
        public val blacklist: AwayDndDefault?,
        public val whitelist: AwayDndDefault?,
    ) {

        /**
         * Each call category carries the same three FeaturesMap variants, keyed away, dnd and
         * default in the JSON.
         */
        @Serializable
        public data class AwayDndDefault(
            public val away: FeaturesMap,
            public val dnd: FeaturesMap,
            public val default: FeaturesMap,
        ) {
            /**
             * JSON keys here are uppercase codes. Each code decodes either to a bare Status or to
             * a StatusValue that adds a value string.
             */
            @Serializable
            public data class FeaturesMap(
                @SerialName("_ACTIVATED") public val activated: Status,
                @SerialName("MEXT") public val mext: StatusValue,
                @SerialName("BCF") public val bcf: StatusValue,
                @SerialName("UCF") public val ucf: StatusValue,
                @SerialName("SMSMCN") public val smsMcn: Status,
                @SerialName("REJECT") public val reject: Status?,
                @SerialName("EMAILMCN") public val emailMcn: Status,
                @SerialName("FCF") public val fcf: StatusValue,
                @SerialName("TOUT") public val tout: StatusValue,
                @SerialName("CW") public val cw: Status,
                @SerialName("MOBCONFIRMATION") public val mobConfirmation: Status,
                @SerialName("RING") public val ring: StatusValue,
            )
        }
    }

    @Serializable
    public data class ContactCenter(
        public val enable: Boolean,
        public val statusSync: Boolean,
        public val callGroups: List<CallGroup>,
    ) {
        /**
         * The JSON key active fills isActive, and cid defaults to null when it is missing.
         */
        @Serializable
        public data class CallGroup(
            public val id: String,
            public val isStatic: Boolean,
            public val title: String,
            @SerialName("active")
            public val isActive: Boolean,
            public val cid: String? = null,
        )
    }

    /**
     * Both fields are required strings, so decoding fails if either is missing.
     */
    @Serializable
    public data class StatusValue(
        public val status: String,
        public val value: String,
    )

    @Serializable
    public data class Status(
        public val status: String,
    )
}

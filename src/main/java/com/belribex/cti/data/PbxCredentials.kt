package com.belribex.cti.data

/**
 * hostPort is kept as text and never parsed here.
 */
data class PbxCredentials(
    /** Auth login */
    val login: String,
    /** Auth password*/
    val password: String,
    /** PBX host */
    val host: String,
    /** PBX host port */
    val hostPort: String
)

/*
 * Declares the user's profile, contact, extension and domain fields, plus a flag that reports
 * whether debugging is enabled.
 */
package com.belribex.cti.data.source.feedback

interface UserInfoDataSource {
    val office: String
    val serial: String
    val role: String
    val license: String
    val department: String
    val fax: String
    val uid: String
    val mobile: String
    val language: String
    val extension: String
    val domain: String
    val email: String
    val isDebugEnabled: Boolean
    val name: String
}

/*
 * Pairs a field name with a set of distinct accepted values.
 */
package com.belribex.network.models

data class PbxColleagueFilter(
    val field: String,
    val values: Set<String>
)

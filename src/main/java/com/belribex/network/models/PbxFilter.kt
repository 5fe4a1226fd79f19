package com.belribex.network.models

/**
 * A query filter on one field: Equal gives filter[field]=value, From filter[field][from]=value,
 * Not filter[field][not]=value and To filter[field][to]=value.
 */
sealed class PbxFilter {
    abstract val field: String
    abstract val value: String

    data class Equal(override val field: String, override val value: String) : PbxFilter()
    data class From(override val field: String, override val value: String) : PbxFilter()
    data class Not(override val field: String, override val value: String) : PbxFilter()
    data class To(override val field: String, override val value: String) : PbxFilter()
}

/*
 * Room entity for the location table, with the same columns as GeoData. GeoLocationDAO reads back
 * only one row, so the table serves as a single stored position.
 */
package com.belribex.cti.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign a new row id on insert, and a nonzero id replaces the existing row
 * with that id.
 */
@Entity(tableName = "location")
data class GeoLocation (
    @PrimaryKey(autoGenerate = true)
    var id: Long,
    @ColumnInfo(defaultValue = "")
    val lat: Double,
    @ColumnInfo(defaultValue = "")
    val lon: Double,
    @ColumnInfo(defaultValue = "")
    val accountId: String,
    @ColumnInfo(defaultValue = "")
    val address: String,
    @ColumnInfo(defaultValue = "")
    val route: String,
    @ColumnInfo(defaultValue = "")
    val locality: String,
    @ColumnInfo(defaultValue = "")
    val country: String,
    @ColumnInfo(defaultValue = "")
    val areaLevel1: String,
    @ColumnInfo(defaultValue = "")
    val areaLevel2: String,
    @ColumnInfo(defaultValue = "")
    val postalCode: String,
    @ColumnInfo(defaultValue = "")
    val timestamp: Long
)

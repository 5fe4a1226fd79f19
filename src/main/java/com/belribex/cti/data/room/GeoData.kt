/*
 * Room entity for the appearances table, where each row is one recorded position: its coordinates,
 * an account id, the address broken into parts and a timestamp. GeoDataDAO reads all rows back in
 * bulk and clears them together.
 */
package com.belribex.cti.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room's autoGenerate treats an id of 0 as unset, so inserting with id 0 gets a fresh row id,
 * while a nonzero id replaces that row.
 */
@Entity(tableName = "appearances")
data class GeoData (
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

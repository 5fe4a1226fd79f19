/*
 * Room entity that stores one signature string per model string.
 */
package com.belribex.cti.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "GlideResource")
data class GlideResource(
    @PrimaryKey(autoGenerate = true)
    var id: Long,
    var model: String,
    var signature: String)

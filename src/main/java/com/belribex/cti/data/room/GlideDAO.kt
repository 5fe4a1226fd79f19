/*
 * Blocking Room access to GlideResource rows. insertOrUpdate looks a row up by model, then either
 * rewrites the signature of the row it finds or inserts the given resource.
 */
package com.belribex.cti.data.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface GlideDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(resource: GlideResource)

    @Update
    fun update(resource: GlideResource)

    @Delete
    fun delete(resource: GlideResource)

    @Query("SELECT * FROM GlideResource WHERE model = :model LIMIT 1")
    fun findByModel(model: String): GlideResource?

    fun insertOrUpdate(resource: GlideResource) {
        // When a row already exists, it keeps its own id and only its signature changes, and the
        // id of the passed resource is ignored.
        findByModel(resource.model)?.let {
            it.signature = resource.signature
            update(it)
        } ?: insert(resource)
    }
}

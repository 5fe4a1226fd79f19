/*
 * Reactive access to appearances: insert adds a row or replaces the one with the same id, getAll
 * reads every row, and clear empties the table.
 */
package com.belribex.cti.data.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Maybe

@Dao
interface GeoDataDAO {
    @Query("SELECT * FROM appearances")
    fun getAll(): Maybe<MutableList<GeoData>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: GeoData): Completable

    @Query("DELETE FROM appearances")
    fun clear(): Completable
}

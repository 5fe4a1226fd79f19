/*
 * Reactive access to location. get uses LIMIT 1 with no ORDER BY, so keeping one well-defined
 * position depends on calling clear before insert.
 */
package com.belribex.cti.data.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Maybe

@Dao
interface GeoLocationDAO {
    @Query("SELECT * FROM location LIMIT 1")
    fun get(): Maybe<GeoLocation>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: GeoLocation): Completable

    @Query("DELETE FROM location")
    fun clear(): Completable
}

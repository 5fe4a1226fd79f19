/*
 * Stores and reads GeoData records in the appearances table through Room's Rx helpers. insert and
 * clear return Completables that write inside a transaction, and getAll returns a Maybe holding
 * every stored row. Each statement is prepared inside the helper's block and closed in a finally,
 * so a failed read or write still frees it. Row values are fetched by column name and passed to
 * the GeoData constructor in its parameter order.
 */
package com.belribex.cti.data.room

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement
import io.reactivex.Completable
import io.reactivex.Maybe
import kotlin.reflect.KClass

/**
 * Maps GeoData rows in the `appearances` table to and from the GeoDataDAO calls. Each call returns an Rx source
 * that runs its statement when subscribed.
 */
class GeoDataDAO_Impl(
  __db: RoomDatabase,
) : GeoDataDAO {
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by every insert. With OR REPLACE, a record that clashes with a
   * stored row on a unique column overwrites that row instead of failing.
   */
  private val __insertAdapterOfGeoData: EntityInsertAdapter<GeoData>
  init {
    this.__db = __db
    this.__insertAdapterOfGeoData = object : EntityInsertAdapter<GeoData>() {
      // An id of 0 becomes NULL, so SQLite assigns a fresh row id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `appearances` (`id`,`lat`,`lon`,`accountId`,`address`,`route`,`locality`,`country`,`areaLevel1`,`areaLevel2`,`postalCode`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GeoData) {
        // The twelve binds follow the column list in createQuery. id goes first so that nullif can
        // turn 0 into NULL.
        statement.bindLong(1, entity.id)
        statement.bindDouble(2, entity.lat)
        statement.bindDouble(3, entity.lon)
        statement.bindText(4, entity.accountId)
        statement.bindText(5, entity.address)
        statement.bindText(6, entity.route)
        statement.bindText(7, entity.locality)
        statement.bindText(8, entity.country)
        statement.bindText(9, entity.areaLevel1)
        statement.bindText(10, entity.areaLevel2)
        statement.bindText(11, entity.postalCode)
        statement.bindLong(12, entity.timestamp)
      }
    }
  }

  /**
   * A second subscription runs the insert again. For a record with id 0, that can add another row
   * with a new id.
   */
  public override fun insert(`data`: GeoData): Completable = RxRoom.createCompletable(__db, false, true) { _connection ->
    __insertAdapterOfGeoData.insert(_connection, `data`)
  }

  public override fun getAll(): Maybe<MutableList<GeoData>> {
    val _sql: String = "SELECT * FROM appearances"
    // An empty table still emits an empty list.
    return RxRoom.createMaybe(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Looked up by name, so the order of columns in SELECT * does not matter. A column absent
        // from the table throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfRoute: Int = getColumnIndexOrThrow(_stmt, "route")
        val _columnIndexOfLocality: Int = getColumnIndexOrThrow(_stmt, "locality")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfAreaLevel1: Int = getColumnIndexOrThrow(_stmt, "areaLevel1")
        val _columnIndexOfAreaLevel2: Int = getColumnIndexOrThrow(_stmt, "areaLevel2")
        val _columnIndexOfPostalCode: Int = getColumnIndexOrThrow(_stmt, "postalCode")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<GeoData> = mutableListOf()
        // There is no ORDER BY, so the list follows SQLite's scan order, not timestamp order.
        // Callers that need time order must sort the list.
        while (_stmt.step()) {
          val _item: GeoData
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpRoute: String
          _tmpRoute = _stmt.getText(_columnIndexOfRoute)
          val _tmpLocality: String
          _tmpLocality = _stmt.getText(_columnIndexOfLocality)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpAreaLevel1: String
          _tmpAreaLevel1 = _stmt.getText(_columnIndexOfAreaLevel1)
          val _tmpAreaLevel2: String
          _tmpAreaLevel2 = _stmt.getText(_columnIndexOfAreaLevel2)
          val _tmpPostalCode: String
          _tmpPostalCode = _stmt.getText(_columnIndexOfPostalCode)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // The arguments must follow GeoData's constructor order. Seven of them are Strings, so a
          // swapped pair would still compile but would mix up the address parts.
          _item = GeoData(_tmpId,_tmpLat,_tmpLon,_tmpAccountId,_tmpAddress,_tmpRoute,_tmpLocality,_tmpCountry,_tmpAreaLevel1,_tmpAreaLevel2,_tmpPostalCode,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row in one write transaction. On an empty table it completes without any change.
   */
  public override fun clear(): Completable {
    val _sql: String = "DELETE FROM appearances"
    return RxRoom.createCompletable(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps straight to a Long, a Double or a String, so no type
     * converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

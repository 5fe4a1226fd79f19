/*
 * Keeps GlideResource rows (id, model, signature) through blocking Room calls. insert, delete and
 * update each run one adapter statement inside a write transaction, and findByModel runs one read.
 * The three adapters are built once in init and reused. Delete and update pick their row by id
 * alone, so the other fields of the passed resource do not choose the row.
 */
package com.belribex.cti.data.room

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Maps GlideResource rows in the `GlideResource` table to and from the GlideDAO calls. The calls
 * block the calling thread.
 */
class GlideDAO_Impl(
  __db: RoomDatabase,
) : GlideDAO {
  private val __db: RoomDatabase

  private val __insertAdapterOfGlideResource: EntityInsertAdapter<GlideResource>

  /**
   * Matches on id only. A resource whose id has no row deletes nothing and raises no error.
   */
  private val __deleteAdapterOfGlideResource: EntityDeleteOrUpdateAdapter<GlideResource>

  private val __updateAdapterOfGlideResource: EntityDeleteOrUpdateAdapter<GlideResource>
  init {
    this.__db = __db
    this.__insertAdapterOfGlideResource = object : EntityInsertAdapter<GlideResource>() {
      // An id of 0 becomes NULL, so SQLite assigns a fresh row id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `GlideResource` (`id`,`model`,`signature`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GlideResource) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.model)
        statement.bindText(3, entity.signature)
      }
    }
    this.__deleteAdapterOfGlideResource = object : EntityDeleteOrUpdateAdapter<GlideResource>() {
      protected override fun createQuery(): String = "DELETE FROM `GlideResource` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GlideResource) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfGlideResource = object : EntityDeleteOrUpdateAdapter<GlideResource>() {
      // The id is bound twice, once as the new value and once as the WHERE key, so the id itself
      // never changes. OR ABORT makes a constraint clash fail the statement.
      protected override fun createQuery(): String = "UPDATE OR ABORT `GlideResource` SET `id` = ?,`model` = ?,`signature` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GlideResource) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.model)
        statement.bindText(3, entity.signature)
        statement.bindLong(4, entity.id)
      }
    }
  }

  /**
   * With id 0, a new row is made with an id chosen by SQLite. A clash with a stored row on a
   * unique column replaces that row.
   */
  public override fun insert(resource: GlideResource): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfGlideResource.insert(_connection, resource)
  }

  public override fun delete(resource: GlideResource): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfGlideResource.handle(_connection, resource)
  }

  public override fun update(resource: GlideResource): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfGlideResource.handle(_connection, resource)
  }

  public override fun findByModel(model: String): GlideResource? {
    // When more than one row has this model, the query has no ORDER BY, so SQLite decides which
    // row LIMIT 1 returns.
    val _sql: String = "SELECT * FROM GlideResource WHERE model = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // model is bound to the single ? rather than pasted into the SQL, so quotes in model
        // cannot break the query.
        _stmt.bindText(_argIndex, model)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _result: GlideResource?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpSignature: String
          _tmpSignature = _stmt.getText(_columnIndexOfSignature)
          _result = GlideResource(_tmpId,_tmpModel,_tmpSignature)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty since id, model and signature read straight as a Long and Strings.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

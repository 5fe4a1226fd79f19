/*
 * Runs the VoicemailRecordDAO calls against SQLite through Room's connection helpers. insertAll
 * and delete write inside a transaction, getByIds reads once, and getAll returns a Flow that runs
 * its query again whenever Room sees the voicemail_records table change. Each call prepares its
 * statement in its own block and closes it in a finally, so an error while reading rows still
 * frees the statement. Rows are read by column name, not by position.
 */
package com.belribex.cti.data.history

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Maps VoicemailRecord rows in the `voicemail_records` table to and from the VoicemailRecordDAO
 * calls, one SQLite statement per call.
 */
class VoicemailRecordDAO_Impl(
  __db: RoomDatabase,
) : VoicemailRecordDAO {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertAll. With OR REPLACE, a record that clashes with
   * a stored row on a unique column overwrites that row instead of failing.
   */
  private val __insertAdapterOfVoicemailRecord: EntityInsertAdapter<VoicemailRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfVoicemailRecord = object : EntityInsertAdapter<VoicemailRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `voicemail_records` (`id`,`path`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VoicemailRecord) {
        // Bind indexes start at 1 and fill the two ? in createQuery in order.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.path)
      }
    }
  }

  /**
   * All records go in one write transaction, so if one insert throws, none of the batch is kept.
   */
  public override suspend fun insertAll(vararg record: VoicemailRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVoicemailRecord.insert(_connection, record)
  }

  public override fun getAll(): Flow<List<VoicemailRecord>> {
    val _sql: String = "Select * from voicemail_records"
    // The table name list tells Room which writes should trigger a fresh query and a new emitted
    // list.
    return createFlow(__db, false, arrayOf("voicemail_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name because SELECT * returns columns in table order. A missing
        // column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _result: MutableList<VoicemailRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: VoicemailRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          _item = VoicemailRecord(_tmpId,_tmpPath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByIds(ids: List<String>): List<VoicemailRecord> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM voicemail_records WHERE id in (")
    val _inputSize: Int = ids.size
    // For ids of size 3 this builds "... WHERE id in (?,?,?)", and the loop below binds ids[0],
    // ids[1] and ids[2] to indexes 1, 2 and 3.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _result: MutableList<VoicemailRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: VoicemailRecord
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          _item_1 = VoicemailRecord(_tmpId,_tmpPath)
          _result.add(_item_1)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes each row whose id is in ids, in one transaction. Ids that have no row are simply
   * matched by nothing.
   */
  public override suspend fun delete(ids: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM voicemail_records WHERE id in (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

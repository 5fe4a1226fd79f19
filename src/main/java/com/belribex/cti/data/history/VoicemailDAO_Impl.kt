/*
 * Implements VoicemailDAO on a RoomDatabase with explicit SQL over the voicemails table. Inserts
 * go through one adapter that binds each Voicemail field to a positional placeholder. Each read
 * prepares a statement, finds every column index by name, maps rows into Voicemail objects and
 * closes the statement in a finally block. Suspending methods run through performSuspending,
 * passing read-only true for queries and in-transaction true for writes. getAllVoicemailsFlow
 * instead hands its query to createFlow with the voicemails table, so the list is read again after
 * that table changes.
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

class VoicemailDAO_Impl(
  __db: RoomDatabase,
) : VoicemailDAO {
  private val __db: RoomDatabase

  /**
   * Holds the INSERT text and binding rules; it is built once in init and shared by every
   * insertAllEvents call.
   */
  private val __insertAdapterOfVoicemail: EntityInsertAdapter<Voicemail>
  init {
    this.__db = __db
    this.__insertAdapterOfVoicemail = object : EntityInsertAdapter<Voicemail>() {
      // OR REPLACE means a row that conflicts on a key or unique column is deleted and replaced by
      // the new one. nullif(?, 0) binds an id of 0 as NULL, so an entity whose id is still 0 is
      // not written with key 0. Any other id, say 7, is kept and replaces the existing row 7.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `voicemails` (`id`,`messageId`,`voicemailExtension`,`viewed`,`callerId`,`name`,`phone`,`groupName`,`timeMs`,`isVoicemail`,`duration`,`remotePath`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Binds fields in the same order as the column list above, starting at index 1. Booleans are
      // stored as 1 or 0, and the two nullable fields are bound as SQL NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: Voicemail) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.messageId)
        statement.bindText(3, entity.voicemailExtension)
        val _tmp: Int = if (entity.viewed) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.callerId)
        statement.bindText(6, entity.name)
        statement.bindText(7, entity.phone)
        statement.bindText(8, entity.groupName)
        statement.bindLong(9, entity.timeMs)
        val _tmp_1: Int = if (entity.isVoicemail) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        val _tmpDuration: Int? = entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpDuration.toLong())
        }
        val _tmpRemotePath: String? = entity.remotePath
        if (_tmpRemotePath == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpRemotePath)
        }
      }
    }
  }

  /**
   * Runs writable and inside one transaction, so either every event in the list is stored or, if
   * one insert throws, none are. An empty list writes nothing. If two events in the list share an
   * id, the later one wins because of OR REPLACE.
   */
  public override suspend fun insertAllEvents(events: List<Voicemail>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVoicemail.insert(_connection, events)
  }

  /**
   * Returns the first row whose messageId matches, or null when none does. With no ORDER BY,
   * SQLite decides which row comes back when several rows share a messageId.
   */
  public override suspend fun getByMessageId(messageId: String): Voicemail? {
    val _sql: String = "SELECT * FROM voicemails WHERE messageId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        // Columns are found by name rather than by position, so the mapping does not depend on the
        // column order of SELECT *. A missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfVoicemailExtension: Int = getColumnIndexOrThrow(_stmt,
            "voicemailExtension")
        val _columnIndexOfViewed: Int = getColumnIndexOrThrow(_stmt, "viewed")
        val _columnIndexOfCallerId: Int = getColumnIndexOrThrow(_stmt, "callerId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfTimeMs: Int = getColumnIndexOrThrow(_stmt, "timeMs")
        val _columnIndexOfIsVoicemail: Int = getColumnIndexOrThrow(_stmt, "isVoicemail")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfRemotePath: Int = getColumnIndexOrThrow(_stmt, "remotePath")
        val _result: Voicemail?
        if (_stmt.step()) {
          val _tmpId: Int
          // id is read as a 64-bit value and narrowed to Int.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpVoicemailExtension: String
          _tmpVoicemailExtension = _stmt.getText(_columnIndexOfVoicemailExtension)
          val _tmpViewed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfViewed).toInt()
          // Any nonzero stored value reads as true, not only 1.
          _tmpViewed = _tmp != 0
          val _tmpCallerId: String
          _tmpCallerId = _stmt.getText(_columnIndexOfCallerId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpTimeMs: Long
          _tmpTimeMs = _stmt.getLong(_columnIndexOfTimeMs)
          val _tmpIsVoicemail: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVoicemail).toInt()
          _tmpIsVoicemail = _tmp_1 != 0
          val _tmpDuration: Int?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getLong(_columnIndexOfDuration).toInt()
          }
          val _tmpRemotePath: String?
          if (_stmt.isNull(_columnIndexOfRemotePath)) {
            _tmpRemotePath = null
          } else {
            _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath)
          }
          _result = Voicemail(_tmpId,_tmpMessageId,_tmpVoicemailExtension,_tmpViewed,_tmpCallerId,_tmpName,_tmpPhone,_tmpGroupName,_tmpTimeMs,_tmpIsVoicemail,_tmpDuration,_tmpRemotePath)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closes the statement whether mapping succeeded or threw, so it is not left open on the
        // connection.
        _stmt.close()
      }
    }
  }

  /**
   * Loads every voicemail in one read. viewed ASC puts unviewed rows (0) before viewed ones (1),
   * and timeMs DESC puts the newest first within each group. For example, rows (viewed 1, t 300),
   * (0, 100) and (0, 200) come back as t 200, t 100, t 300. An empty table gives an empty list.
   */
  public override suspend fun getAllVoicemails(): List<Voicemail> {
    val _sql: String = "SELECT * FROM voicemails ORDER BY viewed ASC, timeMs DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfVoicemailExtension: Int = getColumnIndexOrThrow(_stmt,
            "voicemailExtension")
        val _columnIndexOfViewed: Int = getColumnIndexOrThrow(_stmt, "viewed")
        val _columnIndexOfCallerId: Int = getColumnIndexOrThrow(_stmt, "callerId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfTimeMs: Int = getColumnIndexOrThrow(_stmt, "timeMs")
        val _columnIndexOfIsVoicemail: Int = getColumnIndexOrThrow(_stmt, "isVoicemail")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfRemotePath: Int = getColumnIndexOrThrow(_stmt, "remotePath")
        val _result: MutableList<Voicemail> = mutableListOf()
        // Each step() advances to the next row until it returns false, and every row becomes one
        // Voicemail appended in query order.
        while (_stmt.step()) {
          val _item: Voicemail
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpVoicemailExtension: String
          _tmpVoicemailExtension = _stmt.getText(_columnIndexOfVoicemailExtension)
          val _tmpViewed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfViewed).toInt()
          _tmpViewed = _tmp != 0
          val _tmpCallerId: String
          _tmpCallerId = _stmt.getText(_columnIndexOfCallerId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpTimeMs: Long
          _tmpTimeMs = _stmt.getLong(_columnIndexOfTimeMs)
          val _tmpIsVoicemail: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVoicemail).toInt()
          _tmpIsVoicemail = _tmp_1 != 0
          val _tmpDuration: Int?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getLong(_columnIndexOfDuration).toInt()
          }
          val _tmpRemotePath: String?
          if (_stmt.isNull(_columnIndexOfRemotePath)) {
            _tmpRemotePath = null
          } else {
            _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath)
          }
          _item = Voicemail(_tmpId,_tmpMessageId,_tmpVoicemailExtension,_tmpViewed,_tmpCallerId,_tmpName,_tmpPhone,_tmpGroupName,_tmpTimeMs,_tmpIsVoicemail,_tmpDuration,_tmpRemotePath)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same query and ordering as getAllVoicemails, but as a Flow: createFlow watches the
   * voicemails table, and each write to it, such as insertAllEvents or a delete here, runs this
   * block again and emits a fresh list. The block prepares and closes its own statement on every
   * run.
   */
  public override fun getAllVoicemailsFlow(): Flow<List<Voicemail>> {
    val _sql: String = "SELECT * FROM voicemails ORDER BY viewed ASC, timeMs DESC"
    return createFlow(__db, false, arrayOf("voicemails")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfVoicemailExtension: Int = getColumnIndexOrThrow(_stmt,
            "voicemailExtension")
        val _columnIndexOfViewed: Int = getColumnIndexOrThrow(_stmt, "viewed")
        val _columnIndexOfCallerId: Int = getColumnIndexOrThrow(_stmt, "callerId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfTimeMs: Int = getColumnIndexOrThrow(_stmt, "timeMs")
        val _columnIndexOfIsVoicemail: Int = getColumnIndexOrThrow(_stmt, "isVoicemail")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfRemotePath: Int = getColumnIndexOrThrow(_stmt, "remotePath")
        val _result: MutableList<Voicemail> = mutableListOf()
        while (_stmt.step()) {
          val _item: Voicemail
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpVoicemailExtension: String
          _tmpVoicemailExtension = _stmt.getText(_columnIndexOfVoicemailExtension)
          val _tmpViewed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfViewed).toInt()
          _tmpViewed = _tmp != 0
          val _tmpCallerId: String
          _tmpCallerId = _stmt.getText(_columnIndexOfCallerId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpTimeMs: Long
          _tmpTimeMs = _stmt.getLong(_columnIndexOfTimeMs)
          val _tmpIsVoicemail: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVoicemail).toInt()
          _tmpIsVoicemail = _tmp_1 != 0
          val _tmpDuration: Int?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getLong(_columnIndexOfDuration).toInt()
          }
          val _tmpRemotePath: String?
          if (_stmt.isNull(_columnIndexOfRemotePath)) {
            _tmpRemotePath = null
          } else {
            _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath)
          }
          _item = Voicemail(_tmpId,_tmpMessageId,_tmpVoicemailExtension,_tmpViewed,_tmpCallerId,_tmpName,_tmpPhone,_tmpGroupName,_tmpTimeMs,_tmpIsVoicemail,_tmpDuration,_tmpRemotePath)
          _result.add(_item)
        }
        // The lambda's last expression is the value the Flow emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of voicemails inside a transaction; a single step() runs the statement.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM voicemails"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the IN list with one placeholder per id before touching the database, so 3 ids give IN
   * (?,?,?).
   */
  public override suspend fun deleteByMessageIds(messageIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM voicemails WHERE messageId in (")
    val _inputSize: Int = messageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds ids in list order from index 1, matching the placeholders one to one, since their
        // count was fixed from messageIds.size above.
        for (_item: String in messageIds) {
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
    /**
     * Returns no converter classes, since every Voicemail field is bound and read as a plain
     * number or string.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

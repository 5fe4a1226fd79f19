/*
 * Room's database implementation for AppDatabase, covering five tables: GlideResource,
 * appearances, location, voicemails and voicemail_records. Room calls createOpenDelegate when it
 * opens the file. The delegate's createAllTables builds a new schema, and onValidateSchema
 * compares each live table against the expected column and index layout. The same five table names
 * are repeated in dropAllTables, the invalidation tracker and clearAllTables, so adding or
 * renaming a table means editing all of these together. Each DAO accessor hands out one lazily
 * built implementation per database instance, and every implementation is constructed with this
 * database.
 */
package com.belribex.cti.data.room

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.belribex.cti.data.history.VoicemailDAO
import com.belribex.cti.data.history.VoicemailDAO_Impl
import com.belribex.cti.data.history.VoicemailRecordDAO
import com.belribex.cti.data.history.VoicemailRecordDAO_Impl

import kotlin.reflect.KClass

/**
 * Each lazy holder below builds its DAO on the first accessor call and returns that same object
 * afterwards; Kotlin's default lazy is synchronized, so concurrent first calls still share one
 * instance.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class AppDatabase_Impl : AppDatabase() {
  private val _glideDAO: Lazy<GlideDAO> = lazy {
    GlideDAO_Impl(this)
  }

  private val _geoDataDAO: Lazy<GeoDataDAO> = lazy {
    GeoDataDAO_Impl(this)
  }

  private val _geoLocationDAO: Lazy<GeoLocationDAO> = lazy {
    GeoLocationDAO_Impl(this)
  }

  private val _voicemailDAO: Lazy<VoicemailDAO> = lazy {
    VoicemailDAO_Impl(this)
  }

  private val _voicemailRecordDAO: Lazy<VoicemailRecordDAO> = lazy {
    VoicemailRecordDAO_Impl(this)
  }

  /**
   * Room takes the schema version and hashes from this delegate and calls its hooks during open,
   * creation and migration.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash is the same string that createAllTables writes into room_master_table, so a
    // schema change has to update both places together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "51fb28426de4066fd946912682b0bf88", "35a20ed718b5ef308c36b9f6f9f62293") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS lets these statements run against a file that already has some of the
        // tables without failing; the AUTOINCREMENT ids are filled in by SQLite when inserts leave
        // them out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `GlideResource` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `model` TEXT NOT NULL, `signature` TEXT NOT NULL)")
        // appearances and location have identical column lists but are separate tables, each
        // validated on its own below.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `appearances` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `accountId` TEXT NOT NULL, `address` TEXT NOT NULL, `route` TEXT NOT NULL, `locality` TEXT NOT NULL, `country` TEXT NOT NULL, `areaLevel1` TEXT NOT NULL, `areaLevel2` TEXT NOT NULL, `postalCode` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `accountId` TEXT NOT NULL, `address` TEXT NOT NULL, `route` TEXT NOT NULL, `locality` TEXT NOT NULL, `country` TEXT NOT NULL, `areaLevel1` TEXT NOT NULL, `areaLevel2` TEXT NOT NULL, `postalCode` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        // duration and remotePath are the only nullable columns in this table; onValidateSchema
        // expects notNull false for exactly these two.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `voicemails` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `messageId` TEXT NOT NULL, `voicemailExtension` TEXT NOT NULL, `viewed` INTEGER NOT NULL, `callerId` TEXT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT NOT NULL, `groupName` TEXT NOT NULL, `timeMs` INTEGER NOT NULL, `isVoicemail` INTEGER NOT NULL, `duration` INTEGER, `remotePath` TEXT)")
        // Column order in this composite index matters: validation compares the list viewed,
        // timeMs in that order, so swapping them here alone would fail the schema check.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_voicemails_viewed_timeMs` ON `voicemails` (`viewed`, `timeMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_voicemails_messageId` ON `voicemails` (`messageId`)")
        // voicemail_records keys rows by a caller-supplied text id instead of an autoincrement
        // integer, so inserting a duplicate id conflicts on the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `voicemail_records` (`id` TEXT NOT NULL, `path` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // room_master_table stores the identity hash; INSERT OR REPLACE keeps a single row under
        // the fixed id, overwriting any earlier hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '51fb28426de4066fd946912682b0bf88')")
      }

      // Only the five entity tables are dropped; room_master_table stays, and its hash row is
      // replaced when createAllTables runs again.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `GlideResource`")
        connection.execSQL("DROP TABLE IF EXISTS `appearances`")
        connection.execSQL("DROP TABLE IF EXISTS `location`")
        connection.execSQL("DROP TABLE IF EXISTS `voicemails`")
        connection.execSQL("DROP TABLE IF EXISTS `voicemail_records`")
      }

      // No seed rows are inserted after creation.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers the tracked tables on this connection so observers of these tables are
        // notified when their rows change.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS sync triggers before migrations run; none of the five tables here is an FTS
        // table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in a fixed order: GlideResource, appearances, location, voicemails,
      // voicemail_records. For each one it builds the expected TableInfo from entity metadata,
      // reads the actual one from the connection and compares them. The first mismatch returns an
      // invalid result with an expected/found message, and later tables are not checked. For
      // example, a file whose voicemails table lacks remotePath fails at the voicemails step,
      // after the first three tables have passed.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsGlideResource: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, SQL type, notNull, primary key position (1 for the only key
        // column, 0 for any other), default value (none) and the origin marker.
        _columnsGlideResource.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGlideResource.put("model", TableInfo.Column("model", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGlideResource.put("signature", TableInfo.Column("signature", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Empty foreign-key and index sets mean the live table must also have none for equality to
        // hold.
        val _foreignKeysGlideResource: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGlideResource: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGlideResource: TableInfo = TableInfo("GlideResource", _columnsGlideResource,
            _foreignKeysGlideResource, _indicesGlideResource)
        val _existingGlideResource: TableInfo = read(connection, "GlideResource")
        // TableInfo equality covers the table name, columns, foreign keys and indices, so an extra
        // index on the live table also fails the check.
        if (!_infoGlideResource.equals(_existingGlideResource)) {
          // trimMargin strips everything up to each leading pipe, giving the lines
          // "GlideResource(...).", " Expected:", the expected TableInfo, a blank line, " Found:"
          // and the live TableInfo.
          return RoomOpenDelegate.ValidationResult(false, """
              |GlideResource(com.belribex.cti.data.room.GlideResource).
              | Expected:
              |""".trimMargin() + _infoGlideResource + """
              |
              | Found:
              |""".trimMargin() + _existingGlideResource)
        }
        val _columnsappearances: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsappearances.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsappearances.put("lat", TableInfo.Column("lat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsappearances.put("lon", TableInfo.Column("lon", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsappearances.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsappearances.put("address", TableInfo.Column("address", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsappearances.put("route", TableInfo.Column("route", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsappearances.put("locality", TableInfo.Column("locality", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsappearances.put("country", TableInfo.Column("country", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsappearances.put("areaLevel1", TableInfo.Column("areaLevel1", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsappearances.put("areaLevel2", TableInfo.Column("areaLevel2", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsappearances.put("postalCode", TableInfo.Column("postalCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // timestamp is stored as INTEGER and is NOT NULL, matching the CREATE statement above.
        _columnsappearances.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysappearances: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesappearances: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoappearances: TableInfo = TableInfo("appearances", _columnsappearances,
            _foreignKeysappearances, _indicesappearances)
        // read builds TableInfo from the live table's schema on this connection; a missing table
        // gives an empty description that cannot equal the expected one.
        val _existingappearances: TableInfo = read(connection, "appearances")
        if (!_infoappearances.equals(_existingappearances)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |appearances(com.belribex.cti.data.room.GeoData).
              | Expected:
              |""".trimMargin() + _infoappearances + """
              |
              | Found:
              |""".trimMargin() + _existingappearances)
        }
        val _columnslocation: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnslocation.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnslocation.put("lat", TableInfo.Column("lat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnslocation.put("lon", TableInfo.Column("lon", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnslocation.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnslocation.put("address", TableInfo.Column("address", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnslocation.put("route", TableInfo.Column("route", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnslocation.put("locality", TableInfo.Column("locality", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnslocation.put("country", TableInfo.Column("country", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnslocation.put("areaLevel1", TableInfo.Column("areaLevel1", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnslocation.put("areaLevel2", TableInfo.Column("areaLevel2", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnslocation.put("postalCode", TableInfo.Column("postalCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnslocation.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeyslocation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indiceslocation: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infolocation: TableInfo = TableInfo("location", _columnslocation,
            _foreignKeyslocation, _indiceslocation)
        val _existinglocation: TableInfo = read(connection, "location")
        if (!_infolocation.equals(_existinglocation)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |location(com.belribex.cti.data.room.GeoLocation).
              | Expected:
              |""".trimMargin() + _infolocation + """
              |
              | Found:
              |""".trimMargin() + _existinglocation)
        }
        // voicemails is the only table whose expected layout includes indices.
        val _columnsvoicemails: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsvoicemails.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsvoicemails.put("messageId", TableInfo.Column("messageId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsvoicemails.put("voicemailExtension", TableInfo.Column("voicemailExtension", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsvoicemails.put("viewed", TableInfo.Column("viewed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsvoicemails.put("callerId", TableInfo.Column("callerId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsvoicemails.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsvoicemails.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsvoicemails.put("groupName", TableInfo.Column("groupName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsvoicemails.put("timeMs", TableInfo.Column("timeMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsvoicemails.put("isVoicemail", TableInfo.Column("isVoicemail", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false here mirrors the nullable duration column; making the column NOT NULL in
        // createAllTables without changing this would fail validation.
        _columnsvoicemails.put("duration", TableInfo.Column("duration", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsvoicemails.put("remotePath", TableInfo.Column("remotePath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysvoicemails: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesvoicemails: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both indices are expected to be non-unique with ascending columns; the messageId index
        // therefore allows duplicate message ids.
        _indicesvoicemails.add(TableInfo.Index("index_voicemails_viewed_timeMs", false,
            listOf("viewed", "timeMs"), listOf("ASC", "ASC")))
        _indicesvoicemails.add(TableInfo.Index("index_voicemails_messageId", false,
            listOf("messageId"), listOf("ASC")))
        val _infovoicemails: TableInfo = TableInfo("voicemails", _columnsvoicemails,
            _foreignKeysvoicemails, _indicesvoicemails)
        val _existingvoicemails: TableInfo = read(connection, "voicemails")
        if (!_infovoicemails.equals(_existingvoicemails)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |voicemails(com.belribex.cti.data.history.Voicemail).
              | Expected:
              |""".trimMargin() + _infovoicemails + """
              |
              | Found:
              |""".trimMargin() + _existingvoicemails)
        }
        val _columnsvoicemailRecords: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The key is TEXT with primary key position 1, matching PRIMARY KEY(`id`) in
        // createAllTables.
        _columnsvoicemailRecords.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsvoicemailRecords.put("path", TableInfo.Column("path", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysvoicemailRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesvoicemailRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infovoicemailRecords: TableInfo = TableInfo("voicemail_records",
            _columnsvoicemailRecords, _foreignKeysvoicemailRecords, _indicesvoicemailRecords)
        val _existingvoicemailRecords: TableInfo = read(connection, "voicemail_records")
        if (!_infovoicemailRecords.equals(_existingvoicemailRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |voicemail_records(com.belribex.cti.data.history.VoicemailRecord).
              | Expected:
              |""".trimMargin() + _infovoicemailRecords + """
              |
              | Found:
              |""".trimMargin() + _existingvoicemailRecords)
        }
        // This point is reached only when all five tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tracks the five entity tables with no FTS shadow tables or views; change notifications exist
   * only for tables named here.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "GlideResource", "appearances",
        "location", "voicemails", "voicemail_records")
  }

  public override fun clearAllTables() {
    // Deletes rows from the five tables while keeping the schema; false tells Room there are no
    // foreign keys to handle, which agrees with the empty foreign-key sets used in validation.
    super.performClear(false, "GlideResource", "appearances", "location", "voicemails",
        "voicemail_records")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * that the required converters were supplied to the builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(GlideDAO::class, GlideDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(GeoDataDAO::class, GeoDataDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(GeoLocationDAO::class, GeoLocationDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(VoicemailDAO::class, VoicemailDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(VoicemailRecordDAO::class,
        VoicemailRecordDAO_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the returned set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns an empty list, so no migration between schema versions comes from this method.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns its lazily built DAO, creating it on the first call only.
   */
  public override fun glideDAO(): GlideDAO = _glideDAO.value

  public override fun geoDataDAO(): GeoDataDAO = _geoDataDAO.value

  public override fun geoLocationDAO(): GeoLocationDAO = _geoLocationDAO.value

  public override fun voicemailDAO(): VoicemailDAO = _voicemailDAO.value

  public override fun voicemailRecordDAO(): VoicemailRecordDAO = _voicemailRecordDAO.value
}

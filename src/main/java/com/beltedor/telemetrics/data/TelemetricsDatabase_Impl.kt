package com.beltedor.telemetrics.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:class-naming", "ktlint:standard:max-line-length")
internal class TelemetricsDatabase_Impl : TelemetricsDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so the DAO is built once on the first dao() call and
   * shared by all callers.
   */
  private val _telemetricsDao: Lazy<TelemetricsDao> = lazy {
      TelemetricsDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1 and its identity hashes. Any change to the CREATE statements below must
    // also be reflected in onValidateSchema, or every open will fail validation.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "4a894a1d051f39904e0ab29ebade2709", "7fc880cacf3a035dc7eb2397ab6a3c02") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `calls` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sourceId` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `durationSec` INTEGER NOT NULL, `direction` TEXT NOT NULL, `address` TEXT NOT NULL, `contactName` TEXT)")
        // The unique index rejects a second call row with the same sourceId, so the same source
        // record cannot be stored twice.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_calls_sourceId` ON `calls` (`sourceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_calls_startedAt` ON `calls` (`startedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `app` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `captureMethod` TEXT NOT NULL, `threadKey` TEXT NOT NULL, `contactKey` TEXT NOT NULL, `contactName` TEXT, `timestamp` INTEGER NOT NULL, `outgoing` INTEGER NOT NULL, `wordCount` INTEGER NOT NULL, `charCount` INTEGER NOT NULL)")
        // Uniqueness covers the pair, so one sourceId may appear once per app. The same sourceId
        // under two different apps is allowed.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_app_sourceId` ON `messages` (`app`, `sourceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_timestamp` ON `messages` (`timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_contactKey` ON `messages` (`contactKey`)")
        // The composite primary key allows one row per package per day. Because day is TEXT,
        // sorting and range filters on it compare strings. sessionCount is the only nullable
        // count.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_usage_daily` (`packageName` TEXT NOT NULL, `day` TEXT NOT NULL, `foregroundSec` INTEGER NOT NULL, `sessionCount` INTEGER, `method` TEXT NOT NULL, `appLabel` TEXT, PRIMARY KEY(`packageName`, `day`))")
        // Two sessions of one package that start at the same startAt collide on the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_sessions` (`packageName` TEXT NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL, `appLabel` TEXT, PRIMARY KEY(`packageName`, `startAt`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_sessions_startAt` ON `app_sessions` (`startAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The hash written here must equal the identity hash given to the delegate above. Room
        // compares the two when the database opens. INSERT OR REPLACE keeps a single row under the
        // fixed id even if creation runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4a894a1d051f39904e0ab29ebade2709')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Drop order does not matter because no table references another. room_master_table is not
        // dropped here.
        connection.execSQL("DROP TABLE IF EXISTS `calls`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `app_usage_daily`")
        connection.execSQL("DROP TABLE IF EXISTS `app_sessions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // The tracker is set up on every open, so change notifications work from the first query
        // onward.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Runs before any migration step.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCalls: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the column's position in the primary key, and 0 means the column
        // is not part of it. Here id is position 1. In app_usage_daily, packageName is 1 and day
        // is 2, matching the PRIMARY KEY order in the CREATE statement.
        _columnsCalls.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("sourceId", TableInfo.Column("sourceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("address", TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("contactName", TableInfo.Column("contactName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCalls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCalls: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCalls.add(TableInfo.Index("index_calls_sourceId", true, listOf("sourceId"),
            listOf("ASC")))
        _indicesCalls.add(TableInfo.Index("index_calls_startedAt", false, listOf("startedAt"),
            listOf("ASC")))
        val _infoCalls: TableInfo = TableInfo("calls", _columnsCalls, _foreignKeysCalls, _indicesCalls)
        val _existingCalls: TableInfo = read(connection, "calls")
        // Validation stops at the first table that differs, so later tables are not checked. The
        // failure message includes both the expected and the found table description so the
        // mismatch can be diagnosed.
        if (!_infoCalls.equals(_existingCalls)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |calls(com.beltedor.telemetrics.data.CallEntity).
              | Expected:
              |""".trimMargin() + _infoCalls + """
              |
              | Found:
              |""".trimMargin() + _existingCalls)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("app", TableInfo.Column("app", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("captureMethod", TableInfo.Column("captureMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("threadKey", TableInfo.Column("threadKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("contactKey", TableInfo.Column("contactKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("contactName", TableInfo.Column("contactName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("outgoing", TableInfo.Column("outgoing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("wordCount", TableInfo.Column("wordCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("charCount", TableInfo.Column("charCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_app_sourceId", true, listOf("app",
            "sourceId"), listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_timestamp", false, listOf("timestamp"),
            listOf("ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_contactKey", false,
            listOf("contactKey"), listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.beltedor.telemetrics.data.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsAppUsageDaily: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppUsageDaily.put("packageName", TableInfo.Column("packageName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageDaily.put("day", TableInfo.Column("day", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageDaily.put("foregroundSec", TableInfo.Column("foregroundSec", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageDaily.put("sessionCount", TableInfo.Column("sessionCount", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageDaily.put("method", TableInfo.Column("method", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsageDaily.put("appLabel", TableInfo.Column("appLabel", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppUsageDaily: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppUsageDaily: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppUsageDaily: TableInfo = TableInfo("app_usage_daily", _columnsAppUsageDaily,
            _foreignKeysAppUsageDaily, _indicesAppUsageDaily)
        val _existingAppUsageDaily: TableInfo = read(connection, "app_usage_daily")
        if (!_infoAppUsageDaily.equals(_existingAppUsageDaily)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_usage_daily(com.beltedor.telemetrics.data.AppUsageDailyEntity).
              | Expected:
              |""".trimMargin() + _infoAppUsageDaily + """
              |
              | Found:
              |""".trimMargin() + _existingAppUsageDaily)
        }
        val _columnsAppSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppSessions.put("packageName", TableInfo.Column("packageName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSessions.put("startAt", TableInfo.Column("startAt", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSessions.put("endAt", TableInfo.Column("endAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSessions.put("appLabel", TableInfo.Column("appLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAppSessions.add(TableInfo.Index("index_app_sessions_startAt", false, listOf("startAt"),
            listOf("ASC")))
        val _infoAppSessions: TableInfo = TableInfo("app_sessions", _columnsAppSessions,
            _foreignKeysAppSessions, _indicesAppSessions)
        val _existingAppSessions: TableInfo = read(connection, "app_sessions")
        if (!_infoAppSessions.equals(_existingAppSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_sessions(com.beltedor.telemetrics.data.AppSessionEntity).
              | Expected:
              |""".trimMargin() + _infoAppSessions + """
              |
              | Found:
              |""".trimMargin() + _existingAppSessions)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These table names must cover every table created above. A table left out would change
    // without notifying observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "calls", "messages",
        "app_usage_daily", "app_sessions")
  }

  public override fun clearAllTables() {
    // false is passed because no table declares a foreign key; every foreign-key set in
    // onValidateSchema is empty.
    super.performClear(false, "calls", "messages", "app_usage_daily", "app_sessions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converter classes the DAO needs are looked up through this DAO key.
    _typeConvertersMap.put(TelemetricsDao::class, TelemetricsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because this schema declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // Empty because version 1 has no earlier version to migrate from.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): TelemetricsDao = _telemetricsDao.value
}

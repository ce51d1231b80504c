package com.beltedor.telemetrics.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class TelemetricsDao_Impl(
  __db: RoomDatabase,
) : TelemetricsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCallEntity: EntityInsertAdapter<CallEntity>

  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  private val __insertAdapterOfAppSessionEntity: EntityInsertAdapter<AppSessionEntity>

  private val __upsertAdapterOfAppUsageDailyEntity: EntityUpsertAdapter<AppUsageDailyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCallEntity = object : EntityInsertAdapter<CallEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `calls` (`id`,`sourceId`,`startedAt`,`durationSec`,`direction`,`address`,`contactName`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CallEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.sourceId)
        statement.bindLong(3, entity.startedAt)
        statement.bindLong(4, entity.durationSec)
        statement.bindText(5, entity.direction)
        statement.bindText(6, entity.address)
        val _tmpContactName: String? = entity.contactName
        if (_tmpContactName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpContactName)
        }
      }
    }
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `messages` (`id`,`app`,`sourceId`,`captureMethod`,`threadKey`,`contactKey`,`contactName`,`timestamp`,`outgoing`,`wordCount`,`charCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.app)
        statement.bindText(3, entity.sourceId)
        statement.bindText(4, entity.captureMethod)
        statement.bindText(5, entity.threadKey)
        statement.bindText(6, entity.contactKey)
        val _tmpContactName: String? = entity.contactName
        if (_tmpContactName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpContactName)
        }
        statement.bindLong(8, entity.timestamp)
        val _tmp: Int = if (entity.outgoing) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.wordCount.toLong())
        statement.bindLong(11, entity.charCount.toLong())
      }
    }
    this.__insertAdapterOfAppSessionEntity = object : EntityInsertAdapter<AppSessionEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `app_sessions` (`packageName`,`startAt`,`endAt`,`appLabel`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppSessionEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindLong(2, entity.startAt)
        statement.bindLong(3, entity.endAt)
        val _tmpAppLabel: String? = entity.appLabel
        if (_tmpAppLabel == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAppLabel)
        }
      }
    }
    this.__upsertAdapterOfAppUsageDailyEntity = EntityUpsertAdapter<AppUsageDailyEntity>(object : EntityInsertAdapter<AppUsageDailyEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `app_usage_daily` (`packageName`,`day`,`foregroundSec`,`sessionCount`,`method`,`appLabel`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppUsageDailyEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.day)
        statement.bindLong(3, entity.foregroundSec)
        val _tmpSessionCount: Int? = entity.sessionCount
        if (_tmpSessionCount == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpSessionCount.toLong())
        }
        statement.bindText(5, entity.method)
        val _tmpAppLabel: String? = entity.appLabel
        if (_tmpAppLabel == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAppLabel)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<AppUsageDailyEntity>() {
      protected override fun createQuery(): String = "UPDATE `app_usage_daily` SET `packageName` = ?,`day` = ?,`foregroundSec` = ?,`sessionCount` = ?,`method` = ?,`appLabel` = ? WHERE `packageName` = ? AND `day` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AppUsageDailyEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.day)
        statement.bindLong(3, entity.foregroundSec)
        val _tmpSessionCount: Int? = entity.sessionCount
        if (_tmpSessionCount == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpSessionCount.toLong())
        }
        statement.bindText(5, entity.method)
        val _tmpAppLabel: String? = entity.appLabel
        if (_tmpAppLabel == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAppLabel)
        }
        statement.bindText(7, entity.packageName)
        statement.bindText(8, entity.day)
      }
    })
  }

  public override suspend fun insertCalls(calls: List<CallEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfCallEntity.insertAndReturnIdsList(_connection,
        calls)
    _result
  }

  public override suspend fun insertMessages(messages: List<MessageEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfMessageEntity.insertAndReturnIdsList(_connection,
        messages)
    _result
  }

  public override suspend fun insertSessions(rows: List<AppSessionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppSessionEntity.insert(_connection, rows)
  }

  public override suspend fun upsertDaily(rows: List<AppUsageDailyEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAppUsageDailyEntity.upsert(_connection, rows)
  }

  public override fun callsFlow(): Flow<List<CallEntity>> {
    val _sql: String = "SELECT * FROM calls ORDER BY startedAt"
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _result: MutableList<CallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpContactName: String?
          if (_stmt.isNull(_columnIndexOfContactName)) {
            _tmpContactName = null
          } else {
            _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          }
          _item = CallEntity(
            id = _tmpId,
            sourceId = _tmpSourceId,
            startedAt = _tmpStartedAt,
            durationSec = _tmpDurationSec,
            direction = _tmpDirection,
            address = _tmpAddress,
            contactName = _tmpContactName,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun messagesFlow(): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages ORDER BY timestamp"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApp: Int = getColumnIndexOrThrow(_stmt, "app")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfCaptureMethod: Int = getColumnIndexOrThrow(_stmt, "captureMethod")
        val _columnIndexOfThreadKey: Int = getColumnIndexOrThrow(_stmt, "threadKey")
        val _columnIndexOfContactKey: Int = getColumnIndexOrThrow(_stmt, "contactKey")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "wordCount")
        val _columnIndexOfCharCount: Int = getColumnIndexOrThrow(_stmt, "charCount")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpApp: String
          _tmpApp = _stmt.getText(_columnIndexOfApp)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpCaptureMethod: String
          _tmpCaptureMethod = _stmt.getText(_columnIndexOfCaptureMethod)
          val _tmpThreadKey: String
          _tmpThreadKey = _stmt.getText(_columnIndexOfThreadKey)
          val _tmpContactKey: String
          _tmpContactKey = _stmt.getText(_columnIndexOfContactKey)
          val _tmpContactName: String?
          if (_stmt.isNull(_columnIndexOfContactName)) {
            _tmpContactName = null
          } else {
            _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpWordCount: Int
          _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          val _tmpCharCount: Int
          _tmpCharCount = _stmt.getLong(_columnIndexOfCharCount).toInt()
          _item = MessageEntity(
            id = _tmpId,
            app = _tmpApp,
            sourceId = _tmpSourceId,
            captureMethod = _tmpCaptureMethod,
            threadKey = _tmpThreadKey,
            contactKey = _tmpContactKey,
            contactName = _tmpContactName,
            timestamp = _tmpTimestamp,
            outgoing = _tmpOutgoing,
            wordCount = _tmpWordCount,
            charCount = _tmpCharCount,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun dailyFlow(): Flow<List<AppUsageDailyEntity>> {
    val _sql: String = "SELECT * FROM app_usage_daily ORDER BY day"
    return createFlow(__db, false, arrayOf("app_usage_daily")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfForegroundSec: Int = getColumnIndexOrThrow(_stmt, "foregroundSec")
        val _columnIndexOfSessionCount: Int = getColumnIndexOrThrow(_stmt, "sessionCount")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfAppLabel: Int = getColumnIndexOrThrow(_stmt, "appLabel")
        val _result: MutableList<AppUsageDailyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppUsageDailyEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpForegroundSec: Long
          _tmpForegroundSec = _stmt.getLong(_columnIndexOfForegroundSec)
          val _tmpSessionCount: Int?
          if (_stmt.isNull(_columnIndexOfSessionCount)) {
            _tmpSessionCount = null
          } else {
            _tmpSessionCount = _stmt.getLong(_columnIndexOfSessionCount).toInt()
          }
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpAppLabel: String?
          if (_stmt.isNull(_columnIndexOfAppLabel)) {
            _tmpAppLabel = null
          } else {
            _tmpAppLabel = _stmt.getText(_columnIndexOfAppLabel)
          }
          _item = AppUsageDailyEntity(
            packageName = _tmpPackageName,
            day = _tmpDay,
            foregroundSec = _tmpForegroundSec,
            sessionCount = _tmpSessionCount,
            method = _tmpMethod,
            appLabel = _tmpAppLabel,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun sessionsFlow(): Flow<List<AppSessionEntity>> {
    val _sql: String = "SELECT * FROM app_sessions ORDER BY startAt"
    return createFlow(__db, false, arrayOf("app_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfAppLabel: Int = getColumnIndexOrThrow(_stmt, "appLabel")
        val _result: MutableList<AppSessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppSessionEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpAppLabel: String?
          if (_stmt.isNull(_columnIndexOfAppLabel)) {
            _tmpAppLabel = null
          } else {
            _tmpAppLabel = _stmt.getText(_columnIndexOfAppLabel)
          }
          _item = AppSessionEntity(
            packageName = _tmpPackageName,
            startAt = _tmpStartAt,
            endAt = _tmpEndAt,
            appLabel = _tmpAppLabel,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allCalls(): List<CallEntity> {
    val _sql: String = "SELECT * FROM calls ORDER BY startedAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _result: MutableList<CallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDurationSec: Long
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpContactName: String?
          if (_stmt.isNull(_columnIndexOfContactName)) {
            _tmpContactName = null
          } else {
            _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          }
          _item = CallEntity(
            id = _tmpId,
            sourceId = _tmpSourceId,
            startedAt = _tmpStartedAt,
            durationSec = _tmpDurationSec,
            direction = _tmpDirection,
            address = _tmpAddress,
            contactName = _tmpContactName,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allMessages(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages ORDER BY timestamp"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfApp: Int = getColumnIndexOrThrow(_stmt, "app")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfCaptureMethod: Int = getColumnIndexOrThrow(_stmt, "captureMethod")
        val _columnIndexOfThreadKey: Int = getColumnIndexOrThrow(_stmt, "threadKey")
        val _columnIndexOfContactKey: Int = getColumnIndexOrThrow(_stmt, "contactKey")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "wordCount")
        val _columnIndexOfCharCount: Int = getColumnIndexOrThrow(_stmt, "charCount")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpApp: String
          _tmpApp = _stmt.getText(_columnIndexOfApp)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpCaptureMethod: String
          _tmpCaptureMethod = _stmt.getText(_columnIndexOfCaptureMethod)
          val _tmpThreadKey: String
          _tmpThreadKey = _stmt.getText(_columnIndexOfThreadKey)
          val _tmpContactKey: String
          _tmpContactKey = _stmt.getText(_columnIndexOfContactKey)
          val _tmpContactName: String?
          if (_stmt.isNull(_columnIndexOfContactName)) {
            _tmpContactName = null
          } else {
            _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpWordCount: Int
          _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          val _tmpCharCount: Int
          _tmpCharCount = _stmt.getLong(_columnIndexOfCharCount).toInt()
          _item = MessageEntity(
            id = _tmpId,
            app = _tmpApp,
            sourceId = _tmpSourceId,
            captureMethod = _tmpCaptureMethod,
            threadKey = _tmpThreadKey,
            contactKey = _tmpContactKey,
            contactName = _tmpContactName,
            timestamp = _tmpTimestamp,
            outgoing = _tmpOutgoing,
            wordCount = _tmpWordCount,
            charCount = _tmpCharCount,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allDaily(): List<AppUsageDailyEntity> {
    val _sql: String = "SELECT * FROM app_usage_daily ORDER BY day"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfForegroundSec: Int = getColumnIndexOrThrow(_stmt, "foregroundSec")
        val _columnIndexOfSessionCount: Int = getColumnIndexOrThrow(_stmt, "sessionCount")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfAppLabel: Int = getColumnIndexOrThrow(_stmt, "appLabel")
        val _result: MutableList<AppUsageDailyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppUsageDailyEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpForegroundSec: Long
          _tmpForegroundSec = _stmt.getLong(_columnIndexOfForegroundSec)
          val _tmpSessionCount: Int?
          if (_stmt.isNull(_columnIndexOfSessionCount)) {
            _tmpSessionCount = null
          } else {
            _tmpSessionCount = _stmt.getLong(_columnIndexOfSessionCount).toInt()
          }
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpAppLabel: String?
          if (_stmt.isNull(_columnIndexOfAppLabel)) {
            _tmpAppLabel = null
          } else {
            _tmpAppLabel = _stmt.getText(_columnIndexOfAppLabel)
          }
          _item = AppUsageDailyEntity(
            packageName = _tmpPackageName,
            day = _tmpDay,
            foregroundSec = _tmpForegroundSec,
            sessionCount = _tmpSessionCount,
            method = _tmpMethod,
            appLabel = _tmpAppLabel,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allSessions(): List<AppSessionEntity> {
    val _sql: String = "SELECT * FROM app_sessions ORDER BY startAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfAppLabel: Int = getColumnIndexOrThrow(_stmt, "appLabel")
        val _result: MutableList<AppSessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppSessionEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpAppLabel: String?
          if (_stmt.isNull(_columnIndexOfAppLabel)) {
            _tmpAppLabel = null
          } else {
            _tmpAppLabel = _stmt.getText(_columnIndexOfAppLabel)
          }
          _item = AppSessionEntity(
            packageName = _tmpPackageName,
            startAt = _tmpStartAt,
            endAt = _tmpEndAt,
            appLabel = _tmpAppLabel,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun daysWithEventData(): List<String> {
    val _sql: String = "SELECT day FROM app_usage_daily WHERE method = 'usage_events'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun smsKeys(method: String): List<MessageKey> {
    val _sql: String =
        "SELECT contactKey, timestamp, outgoing FROM messages WHERE app IN ('sms', 'mms') AND captureMethod = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, method)
        val _columnIndexOfContactKey: Int = 0
        val _columnIndexOfTimestamp: Int = 1
        val _columnIndexOfOutgoing: Int = 2
        val _result: MutableList<MessageKey> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageKey
          val _tmpContactKey: String
          _tmpContactKey = _stmt.getText(_columnIndexOfContactKey)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          _item = MessageKey(
            contactKey = _tmpContactKey,
            timestamp = _tmpTimestamp,
            outgoing = _tmpOutgoing,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteEventDailyFrom(fromDay: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM app_usage_daily WHERE day >= ? AND method = 'usage_events'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, fromDay)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteSessionsFrom(from: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM app_sessions WHERE startAt >= ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, from)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteMessages(app: String, method: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE app = ? AND captureMethod = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, app)
      _argIndex = 2
      _stmt.bindText(_argIndex, method)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearCalls(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM calls"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearDaily(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM app_usage_daily"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearSessions(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM app_sessions"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Stores and reads queued order records in the queued_orders SQLite table through Room. Writes go
 * through one insert adapter built in init, whose INSERT OR REPLACE statement binds the record's
 * fourteen fields in column order, and through two DELETE statements, each run read-write inside a
 * transaction. Reads prepare a SELECT, bind the scope, day or client id, and resolve every column
 * index by name. They then step through the rows, map SQL NULL to null for the four optional
 * fields, and close the statement in finally. All reads use read-only access without a
 * transaction.
 */
package kz.seltetia.android.core.persistence

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements QueuedOrderDao over the RoomDatabase passed in. Its only state is the database handle
 * and the insert adapter, both set once in init and never reassigned.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "ArrayObjectCast", "RedundantCast", "LocalVariableName")
public class QueuedOrderDao_Impl(
  __db: RoomDatabase,
) : QueuedOrderDao {
  /**
   * Database that every method hands to performSuspending, which supplies the connection each
   * statement is prepared on.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by upsert and upsertAll. It owns the INSERT text and the mapping
   * from record fields to its fourteen placeholders.
   */
  private val __insertAdapterOfQueuedOrderRecord: EntityInsertAdapter<QueuedOrderRecord>
  init {
    // Both fields are declared without initializers, so init must assign them before any method
    // runs; the adapter itself never reads __db.
    this.__db = __db
    this.__insertAdapterOfQueuedOrderRecord = object : EntityInsertAdapter<QueuedOrderRecord>() {
      // OR REPLACE makes SQLite delete any existing row whose primary key or unique constraint
      // clashes with the new one, then insert the new row. Calling upsert twice with the same key
      // therefore leaves one row holding the second call's values.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `queued_orders` (`clientId`,`scopeKey`,`tenantId`,`userId`,`queuedAt`,`performedDay`,`plate`,`total`,`stateRaw`,`attempts`,`lastError`,`lastAttemptAt`,`nextRetryAt`,`payload`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers are 1-based and follow the column list in createQuery, from 1 for
      // clientId to 14 for payload. Reordering the list or these calls without the other would
      // write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: QueuedOrderRecord) {
        statement.bindText(1, entity.clientId)
        statement.bindText(2, entity.scopeKey)
        statement.bindText(3, entity.tenantId)
        statement.bindText(4, entity.userId)
        statement.bindLong(5, entity.queuedAt)
        statement.bindText(6, entity.performedDay)
        // The nullable field is copied to a local so the null check and the bind see the same
        // value. For a record with plate = null, column 7 is stored as NULL; otherwise the text is
        // bound.
        val _tmpPlate: String? = entity.plate
        if (_tmpPlate == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPlate)
        }
        // total is already a Long and is bound unchanged.
        statement.bindLong(8, entity.total)
        statement.bindText(9, entity.stateRaw)
        // attempts is an Int widened to Long for binding, so 3 is stored as 3. The read methods
        // narrow it back with toInt.
        statement.bindLong(10, entity.attempts.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLastError)
        }
        // lastAttemptAt and nextRetryAt follow the same rule as plate: null binds NULL, otherwise
        // the Long is stored as is.
        val _tmpLastAttemptAt: Long? = entity.lastAttemptAt
        if (_tmpLastAttemptAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLastAttemptAt)
        }
        val _tmpNextRetryAt: Long? = entity.nextRetryAt
        if (_tmpNextRetryAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpNextRetryAt)
        }
        // payload is non-null on the record and is bound as text with no null branch.
        statement.bindText(14, entity.payload)
      }
    }
  }

  /**
   * Writes one record with isReadOnly false and inTransaction true. Nothing is returned, so
   * callers cannot tell whether a row was inserted or replaced.
   */
  public override suspend fun upsert(record: QueuedOrderRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQueuedOrderRecord.insert(_connection, record)
  }

  /**
   * Every record goes through the adapter inside one transaction opened by performSuspending, so
   * the rows commit together, and an empty list inserts no rows. If two records in the list share
   * a key, the later one replaces the earlier under OR REPLACE.
   */
  public override suspend fun upsertAll(records: List<QueuedOrderRecord>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQueuedOrderRecord.insert(_connection, records)
  }

  /**
   * Lists every record for one scope, newest queuedAt first: rows with queuedAt 100 and 200 come
   * back as [200, 100]. Rows with equal queuedAt have no fixed order. A scope with no rows yields
   * an empty list, not null.
   */
  public override suspend fun forScope(scopeKey: String): List<QueuedOrderRecord> {
    val _sql: String = "SELECT * FROM queued_orders WHERE scopeKey = ? ORDER BY queuedAt DESC"
    // Passing true and false requests read-only access without a transaction; the lambda's last
    // expression becomes the return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally closes the prepared statement whether the rows map cleanly or an exception is
      // thrown partway through the loop.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scopeKey)
        // Indexes are looked up by name once, before stepping, because SELECT * fixes no column
        // positions in this code. A missing column throws here instead of reading the wrong data.
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfScopeKey: Int = getColumnIndexOrThrow(_stmt, "scopeKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfPerformedDay: Int = getColumnIndexOrThrow(_stmt, "performedDay")
        val _columnIndexOfPlate: Int = getColumnIndexOrThrow(_stmt, "plate")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfStateRaw: Int = getColumnIndexOrThrow(_stmt, "stateRaw")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<QueuedOrderRecord> = mutableListOf()
        // step() returns true while a row is available and false once the result is exhausted,
        // which ends the loop.
        while (_stmt.step()) {
          val _item: QueuedOrderRecord
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpScopeKey: String
          _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpPerformedDay: String
          _tmpPerformedDay = _stmt.getText(_columnIndexOfPerformedDay)
          // isNull is checked before reading, so a NULL plate becomes null rather than being read
          // as text.
          val _tmpPlate: String?
          if (_stmt.isNull(_columnIndexOfPlate)) {
            _tmpPlate = null
          } else {
            _tmpPlate = _stmt.getText(_columnIndexOfPlate)
          }
          val _tmpTotal: Long
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal)
          val _tmpStateRaw: String
          _tmpStateRaw = _stmt.getText(_columnIndexOfStateRaw)
          val _tmpAttempts: Int
          // The stored Long is narrowed with toInt, mirroring the widening done in bind.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastAttemptAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
            _tmpLastAttemptAt = null
          } else {
            _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          }
          val _tmpNextRetryAt: Long?
          if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
            _tmpNextRetryAt = null
          } else {
            _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          // Arguments are positional and must stay in the order of QueuedOrderRecord's constructor
          // parameters.
          _item = QueuedOrderRecord(_tmpClientId,_tmpScopeKey,_tmpTenantId,_tmpUserId,_tmpQueuedAt,_tmpPerformedDay,_tmpPlate,_tmpTotal,_tmpStateRaw,_tmpAttempts,_tmpLastError,_tmpLastAttemptAt,_tmpNextRetryAt,_tmpPayload)
          _result.add(_item)
        }
        // The mutable list is the block's last expression, so performSuspending returns it to the
        // caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as forScope, also filtered by performedDay, newest queuedAt first. The day is
   * compared with = as text, so it must match the stored string exactly; a differently formatted
   * day finds no rows.
   */
  public override suspend fun forDay(scopeKey: String, day: String): List<QueuedOrderRecord> {
    val _sql: String = "SELECT * FROM queued_orders WHERE scopeKey = ? AND performedDay = ? ORDER BY queuedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scopeKey)
        // The second placeholder takes the day, matching the order of the two ? marks in the SQL.
        _argIndex = 2
        _stmt.bindText(_argIndex, day)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfScopeKey: Int = getColumnIndexOrThrow(_stmt, "scopeKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfPerformedDay: Int = getColumnIndexOrThrow(_stmt, "performedDay")
        val _columnIndexOfPlate: Int = getColumnIndexOrThrow(_stmt, "plate")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfStateRaw: Int = getColumnIndexOrThrow(_stmt, "stateRaw")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<QueuedOrderRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: QueuedOrderRecord
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpScopeKey: String
          _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpPerformedDay: String
          _tmpPerformedDay = _stmt.getText(_columnIndexOfPerformedDay)
          val _tmpPlate: String?
          if (_stmt.isNull(_columnIndexOfPlate)) {
            _tmpPlate = null
          } else {
            _tmpPlate = _stmt.getText(_columnIndexOfPlate)
          }
          val _tmpTotal: Long
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal)
          val _tmpStateRaw: String
          _tmpStateRaw = _stmt.getText(_columnIndexOfStateRaw)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastAttemptAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
            _tmpLastAttemptAt = null
          } else {
            _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          }
          val _tmpNextRetryAt: Long?
          if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
            _tmpNextRetryAt = null
          } else {
            _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = QueuedOrderRecord(_tmpClientId,_tmpScopeKey,_tmpTenantId,_tmpUserId,_tmpQueuedAt,_tmpPerformedDay,_tmpPlate,_tmpTotal,_tmpStateRaw,_tmpAttempts,_tmpLastError,_tmpLastAttemptAt,_tmpNextRetryAt,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns records whose stateRaw is 'local' or 'failed', oldest queuedAt first, the reverse of
   * forScope: queuedAt 100 and 200 come back as [100, 200]. Rows in any other state, such as
   * 'syncing', are left out.
   */
  public override suspend fun pending(scopeKey: String): List<QueuedOrderRecord> {
    // The state names are literals in the SQL, so a renamed or added state value has to be changed
    // here too, not only where stateRaw is written.
    val _sql: String = "SELECT * FROM queued_orders WHERE scopeKey = ? AND stateRaw IN ('local', 'failed') ORDER BY queuedAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scopeKey)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfScopeKey: Int = getColumnIndexOrThrow(_stmt, "scopeKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfPerformedDay: Int = getColumnIndexOrThrow(_stmt, "performedDay")
        val _columnIndexOfPlate: Int = getColumnIndexOrThrow(_stmt, "plate")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfStateRaw: Int = getColumnIndexOrThrow(_stmt, "stateRaw")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<QueuedOrderRecord> = mutableListOf()
        // Each row becomes a full record, including attempts and the retry timestamps, so callers
        // read them from the returned objects.
        while (_stmt.step()) {
          val _item: QueuedOrderRecord
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpScopeKey: String
          _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpPerformedDay: String
          _tmpPerformedDay = _stmt.getText(_columnIndexOfPerformedDay)
          val _tmpPlate: String?
          if (_stmt.isNull(_columnIndexOfPlate)) {
            _tmpPlate = null
          } else {
            _tmpPlate = _stmt.getText(_columnIndexOfPlate)
          }
          val _tmpTotal: Long
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal)
          val _tmpStateRaw: String
          _tmpStateRaw = _stmt.getText(_columnIndexOfStateRaw)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastAttemptAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
            _tmpLastAttemptAt = null
          } else {
            _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          }
          val _tmpNextRetryAt: Long?
          if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
            _tmpNextRetryAt = null
          } else {
            _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = QueuedOrderRecord(_tmpClientId,_tmpScopeKey,_tmpTenantId,_tmpUserId,_tmpQueuedAt,_tmpPerformedDay,_tmpPlate,_tmpTotal,_tmpStateRaw,_tmpAttempts,_tmpLastError,_tmpLastAttemptAt,_tmpNextRetryAt,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the scope's records whose stateRaw is 'syncing'. The query has no ORDER BY, so the
   * order of the list is not fixed and callers should not rely on it.
   */
  public override suspend fun interrupted(scopeKey: String): List<QueuedOrderRecord> {
    val _sql: String = "SELECT * FROM queued_orders WHERE scopeKey = ? AND stateRaw = 'syncing'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scopeKey)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfScopeKey: Int = getColumnIndexOrThrow(_stmt, "scopeKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfPerformedDay: Int = getColumnIndexOrThrow(_stmt, "performedDay")
        val _columnIndexOfPlate: Int = getColumnIndexOrThrow(_stmt, "plate")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfStateRaw: Int = getColumnIndexOrThrow(_stmt, "stateRaw")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<QueuedOrderRecord> = mutableListOf()
        // Rows are mapped exactly as in the other list queries; only the WHERE clause differs.
        while (_stmt.step()) {
          val _item: QueuedOrderRecord
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpScopeKey: String
          _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpPerformedDay: String
          _tmpPerformedDay = _stmt.getText(_columnIndexOfPerformedDay)
          val _tmpPlate: String?
          if (_stmt.isNull(_columnIndexOfPlate)) {
            _tmpPlate = null
          } else {
            _tmpPlate = _stmt.getText(_columnIndexOfPlate)
          }
          val _tmpTotal: Long
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal)
          val _tmpStateRaw: String
          _tmpStateRaw = _stmt.getText(_columnIndexOfStateRaw)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastAttemptAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
            _tmpLastAttemptAt = null
          } else {
            _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          }
          val _tmpNextRetryAt: Long?
          if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
            _tmpNextRetryAt = null
          } else {
            _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = QueuedOrderRecord(_tmpClientId,_tmpScopeKey,_tmpTenantId,_tmpUserId,_tmpQueuedAt,_tmpPerformedDay,_tmpPlate,_tmpTotal,_tmpStateRaw,_tmpAttempts,_tmpLastError,_tmpLastAttemptAt,_tmpNextRetryAt,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one record by clientId with no scope filter. LIMIT 1 stops at the first match, and no
   * match gives null.
   */
  public override suspend fun byId(clientId: String): QueuedOrderRecord? {
    val _sql: String = "SELECT * FROM queued_orders WHERE clientId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfScopeKey: Int = getColumnIndexOrThrow(_stmt, "scopeKey")
        val _columnIndexOfTenantId: Int = getColumnIndexOrThrow(_stmt, "tenantId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfPerformedDay: Int = getColumnIndexOrThrow(_stmt, "performedDay")
        val _columnIndexOfPlate: Int = getColumnIndexOrThrow(_stmt, "plate")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfStateRaw: Int = getColumnIndexOrThrow(_stmt, "stateRaw")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: QueuedOrderRecord?
        if (_stmt.step()) {
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpScopeKey: String
          _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey)
          val _tmpTenantId: String
          _tmpTenantId = _stmt.getText(_columnIndexOfTenantId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpPerformedDay: String
          _tmpPerformedDay = _stmt.getText(_columnIndexOfPerformedDay)
          val _tmpPlate: String?
          if (_stmt.isNull(_columnIndexOfPlate)) {
            _tmpPlate = null
          } else {
            _tmpPlate = _stmt.getText(_columnIndexOfPlate)
          }
          val _tmpTotal: Long
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal)
          val _tmpStateRaw: String
          _tmpStateRaw = _stmt.getText(_columnIndexOfStateRaw)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastAttemptAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
            _tmpLastAttemptAt = null
          } else {
            _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          }
          val _tmpNextRetryAt: Long?
          if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
            _tmpNextRetryAt = null
          } else {
            _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = QueuedOrderRecord(_tmpClientId,_tmpScopeKey,_tmpTenantId,_tmpUserId,_tmpQueuedAt,_tmpPerformedDay,_tmpPlate,_tmpTotal,_tmpStateRaw,_tmpAttempts,_tmpLastError,_tmpLastAttemptAt,_tmpNextRetryAt,_tmpPayload)
        } else {
          // Reached when the id matches no row; the caller receives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this clientId in a read-write transaction. An id that matches nothing
   * deletes zero rows and returns normally.
   */
  public override suspend fun delete(clientId: String): Unit {
    val _sql: String = "DELETE FROM queued_orders WHERE clientId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        // One step runs the DELETE; its Boolean result is ignored because a DELETE returns no
        // rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every record for the scope whatever its state, including 'local', 'failed' and
   * 'syncing' rows, in one transaction.
   */
  public override suspend fun deleteScope(scopeKey: String): Unit {
    val _sql: String = "DELETE FROM queued_orders WHERE scopeKey = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scopeKey)
        // One step deletes all matching rows at once; a scope with no rows deletes nothing and
        // does not throw.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to String, Long or Int, so no type
     * converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

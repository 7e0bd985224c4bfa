/*
 * Stores and reads rows of the feed_orders table, where each row is keyed by scopeKey plus id and
 * grouped by day. Writes go through one INSERT OR REPLACE adapter built in init, so saving a row
 * whose scopeKey and id already exist overwrites it. Reads and deletes prepare their own SQL on
 * each call and close the statement in finally. Writes run through performSuspending as write
 * transactions, while forDay runs read-only and outside a transaction.
 */
package kz.seltetia.android.core.persistence

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room-backed cache for the feed_orders table, partitioned by scopeKey.
 */
internal class FeedOrderDao_Impl(__db: RoomDatabase) : FeedOrderDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsertAll call. Its placeholder positions 1 to 8 must
   * stay in the same order as the column list in createQuery.
   */
  private val __insertAdapterOfFeedOrderRecord: EntityInsertAdapter<FeedOrderRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfFeedOrderRecord = object : EntityInsertAdapter<FeedOrderRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `feed_orders` (`scopeKey`,`id`,`day`,`performedAt`,`plate`,`total`,`status`,`payload`) VALUES (?,?,?,?,?,?,?,?)"

      // Fills the eight placeholders from the entity. plate is the only nullable column, so it is
      // the only field bound with bindNull when it is absent.
      protected override fun bind(statement: SQLiteStatement, entity: FeedOrderRecord) {
        statement.bindText(1, entity.scopeKey)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.day)
        statement.bindLong(4, entity.performedAt)
        val _tmpPlate: String? = entity.plate
        if (_tmpPlate == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPlate)
        }
        statement.bindLong(6, entity.total)
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.payload)
      }
    }
  }

  /**
   * Runs as a write transaction, so if any row fails to insert, the whole batch rolls back. Rows
   * are inserted in list order, so if two records share scopeKey and id, the later one is the one
   * that stays. An empty list inserts nothing.
   */
  public override suspend fun upsertAll(records: List<FeedOrderRecord>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFeedOrderRecord.insert(_connection, records)
  }

  /**
   * Returns one scope's rows for a day, newest performedAt first. It returns an empty list when no
   * row matches.
   */
  public override suspend fun forDay(scopeKey: String, day: String): List<FeedOrderRecord> {
    val _sql: String = "SELECT * FROM feed_orders WHERE scopeKey = ? AND day = ? ORDER BY performedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scopeKey)
        _stmt.bindText(2, day)
        // Column positions are looked up by name, so the mapping does not depend on the column
        // order that SELECT * returns. A missing column makes this throw before any row is read.
        val _columnIndexOfScopeKey: Int = getColumnIndexOrThrow(_stmt, "scopeKey")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPerformedAt: Int = getColumnIndexOrThrow(_stmt, "performedAt")
        val _columnIndexOfPlate: Int = getColumnIndexOrThrow(_stmt, "plate")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<FeedOrderRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: FeedOrderRecord
          val _tmpScopeKey: String
          _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpPerformedAt: Long
          _tmpPerformedAt = _stmt.getLong(_columnIndexOfPerformedAt)
          // plate is the only column checked for NULL. The other text columns are read directly as
          // non-null strings.
          val _tmpPlate: String?
          if (_stmt.isNull(_columnIndexOfPlate)) {
            _tmpPlate = null
          } else {
            _tmpPlate = _stmt.getText(_columnIndexOfPlate)
          }
          val _tmpTotal: Long
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = FeedOrderRecord(_tmpScopeKey,_tmpId,_tmpDay,_tmpPerformedAt,_tmpPlate,_tmpTotal,_tmpStatus,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one day's rows for a scope with a single step() of the DELETE. When no row matches,
   * nothing is deleted.
   */
  public override suspend fun deleteDay(scopeKey: String, day: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM feed_orders WHERE scopeKey = ? AND day = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scopeKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, day)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteScope(scopeKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM feed_orders WHERE scopeKey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scopeKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are needed, since every column maps straight to text or a long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

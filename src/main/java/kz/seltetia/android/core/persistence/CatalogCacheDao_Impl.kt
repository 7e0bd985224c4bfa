/*
 * Implements CatalogCacheDao with SQLite statements run through performSuspending on a Room
 * connection. Each method prepares its statement, binds the parameters and closes the statement in
 * a finally block. upsert uses one insert adapter built in init. get maps the first result row,
 * column by column, into a CatalogCacheRecord. deleteScope runs a single delete. The read passes
 * the read-only flag, and both writes run in a transaction.
 */
package kz.seltetia.android.core.persistence

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room-backed cache for the catalog_cache table, one row per scopeKey.
 */
internal class CatalogCacheDao_Impl(__db: RoomDatabase) : CatalogCacheDao {
  private val __db: RoomDatabase

  /**
   * The adapter is built once in init and reused by every upsert.
   */
  private val __insertAdapterOfCatalogCacheRecord: EntityInsertAdapter<CatalogCacheRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfCatalogCacheRecord = object : EntityInsertAdapter<CatalogCacheRecord>() {
      // INSERT OR REPLACE: a newer catalog for the same scope overwrites the stored one.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_cache` (`scopeKey`,`version`,`etag`,`savedAt`,`payload`) VALUES (?,?,?,?,?)"

      // The bind positions must match the column order in the INSERT text above: 1 scopeKey, 2
      // version, 3 etag, 4 savedAt, 5 payload.
      protected override fun bind(statement: SQLiteStatement, entity: CatalogCacheRecord) {
        statement.bindText(1, entity.scopeKey)
        statement.bindText(2, entity.version)
        val _tmpEtag: String? = entity.etag
        // bindText takes no null, so a missing etag is bound as SQL NULL.
        if (_tmpEtag == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpEtag)
        }
        statement.bindLong(4, entity.savedAt)
        statement.bindText(5, entity.payload)
      }
    }
  }

  /**
   * isReadOnly is false and inTransaction is true, so the insert runs inside a write transaction.
   */
  public override suspend fun upsert(record: CatalogCacheRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogCacheRecord.insert(_connection, record)
  }

  /**
   * Returns null when nothing is cached for the scope.
   */
  public override suspend fun get(scopeKey: String): CatalogCacheRecord? {
    val _sql: String = "SELECT * FROM catalog_cache WHERE scopeKey = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding or mapping throws.
      try {
        _stmt.bindText(1, scopeKey)
        // Columns are looked up by name, so the column order returned by SELECT * does not matter.
        // A missing column throws.
        val _columnIndexOfScopeKey: Int = getColumnIndexOrThrow(_stmt, "scopeKey")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfEtag: Int = getColumnIndexOrThrow(_stmt, "etag")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: CatalogCacheRecord?
        if (_stmt.step()) {
          val _tmpEtag: String?
          if (_stmt.isNull(_columnIndexOfEtag)) {
            _tmpEtag = null
          } else {
            _tmpEtag = _stmt.getText(_columnIndexOfEtag)
          }
          _result = CatalogCacheRecord(_stmt.getText(_columnIndexOfScopeKey), _stmt.getText(_columnIndexOfVersion), _tmpEtag,
              _stmt.getLong(_columnIndexOfSavedAt), _stmt.getText(_columnIndexOfPayload))
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting a scope that has no row changes nothing and does not throw.
   */
  public override suspend fun deleteScope(scopeKey: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM catalog_cache WHERE scopeKey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, scopeKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Every column is plain text or a long, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

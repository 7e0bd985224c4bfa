/*
 * Defines the SQLite schema for a Room database that holds three tables: queued orders, cached
 * catalogs and feed orders. When Room opens the database it uses the delegate from
 * createOpenDelegate to create the tables on first run, then checks the live schema against the
 * expected one column by column and index by index. The invalidation tracker and clearAllTables
 * work on the same three table names, so those names must stay the same across the DDL, the
 * validation, the tracker and the clear call. The three DAO accessors each hand out one lazily
 * built instance that is bound to this database.
 */
package kz.seltetia.android.core.persistence

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

internal class TazaDatabase_Impl : TazaDatabase() {
  /**
   * Built on first use and reused afterwards; Kotlin's default lazy is synchronized, so concurrent
   * first calls still share a single DAO instance.
   */
  private val _queuedOrderDao: Lazy<QueuedOrderDao> = lazy {
    QueuedOrderDao_Impl(this)
  }

  private val _catalogCacheDao: Lazy<CatalogCacheDao> = lazy {
    CatalogCacheDao_Impl(this)
  }

  private val _feedOrderDao: Lazy<FeedOrderDao> = lazy {
    FeedOrderDao_Impl(this)
  }

  /**
   * The first constructor argument is schema version 1; the first hash string is the same value
   * that createAllTables writes into room_master_table.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "d1bec8f7ab6028ae6a271d5d789de58e", "3bf23fef41b6839e7660d5197663f370") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // clientId alone is the primary key, and plate, lastError, lastAttemptAt and nextRetryAt
        // are the only nullable columns; onValidateSchema expects exactly these columns, types and
        // nullability.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `queued_orders` (`clientId` TEXT NOT NULL, `scopeKey` TEXT NOT NULL, `tenantId` TEXT NOT NULL, `userId` TEXT NOT NULL, `queuedAt` INTEGER NOT NULL, `performedDay` TEXT NOT NULL, `plate` TEXT, `total` INTEGER NOT NULL, `stateRaw` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `lastAttemptAt` INTEGER, `nextRetryAt` INTEGER, `payload` TEXT NOT NULL, PRIMARY KEY(`clientId`))")
        // These two single-column indexes must match the two Index entries built in
        // onValidateSchema, or validation fails on every open.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_queued_orders_scopeKey` ON `queued_orders` (`scopeKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_queued_orders_stateRaw` ON `queued_orders` (`stateRaw`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_cache` (`scopeKey` TEXT NOT NULL, `version` TEXT NOT NULL, `etag` TEXT, `savedAt` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`scopeKey`))")
        // The composite key (scopeKey, id) lets the same id appear once under each scopeKey, not
        // once overall.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `feed_orders` (`scopeKey` TEXT NOT NULL, `id` TEXT NOT NULL, `day` TEXT NOT NULL, `performedAt` INTEGER NOT NULL, `plate` TEXT, `total` INTEGER NOT NULL, `status` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`scopeKey`, `id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_feed_orders_scopeKey_day` ON `feed_orders` (`scopeKey`, `day`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under the fixed id, so running this again
        // overwrites the stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd1bec8f7ab6028ae6a271d5d789de58e')")
      }

      // Only the three data tables are dropped here and room_master_table is kept; any table added
      // to createAllTables also has to be added to this list.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `queued_orders`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `feed_orders`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on every open, so observers of the three tables are notified
        // after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step, so FTS sync triggers are removed before a migration
        // changes the schema.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in order and returns on the first mismatch, with the expected and found
      // TableInfo in the message; success is returned only if all three tables match. The Column
      // arguments are name, type, notNull, primary key position and default value. For example, if
      // a migration left plate as NOT NULL, notNull would be true where false is expected, equals
      // would fail, and the message would name queued_orders.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsQueuedOrders: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQueuedOrders.put("clientId", TableInfo.Column("clientId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("scopeKey", TableInfo.Column("scopeKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("tenantId", TableInfo.Column("tenantId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("queuedAt", TableInfo.Column("queuedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("performedDay", TableInfo.Column("performedDay", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("plate", TableInfo.Column("plate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("total", TableInfo.Column("total", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("stateRaw", TableInfo.Column("stateRaw", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("nextRetryAt", TableInfo.Column("nextRetryAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQueuedOrders.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys are declared, and the empty set still takes part in the comparison, so
        // adding a foreign key only in the DDL would fail validation.
        val _foreignKeysQueuedOrders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQueuedOrders: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQueuedOrders.add(TableInfo.Index("index_queued_orders_scopeKey", false,
            listOf("scopeKey"), listOf("ASC")))
        _indicesQueuedOrders.add(TableInfo.Index("index_queued_orders_stateRaw", false,
            listOf("stateRaw"), listOf("ASC")))
        val _infoQueuedOrders: TableInfo = TableInfo("queued_orders", _columnsQueuedOrders,
            _foreignKeysQueuedOrders, _indicesQueuedOrders)
        // read looks up the live table's columns, foreign keys and indexes through this
        // connection, for comparison with the expected TableInfo.
        val _existingQueuedOrders: TableInfo = read(connection, "queued_orders")
        if (!_infoQueuedOrders.equals(_existingQueuedOrders)) {
          return ValidationResult(false, """
              |queued_orders(kz.seltetia.android.core.persistence.QueuedOrderRecord).
              | Expected:
              |""".trimMargin() + _infoQueuedOrders + """
              |
              | Found:
              |""".trimMargin() + _existingQueuedOrders)
        }
        val _columnsCatalogCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCatalogCache.put("scopeKey", TableInfo.Column("scopeKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogCache.put("version", TableInfo.Column("version", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogCache.put("etag", TableInfo.Column("etag", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogCache.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogCache.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // catalog_cache declares no indexes, so an index created on it by DDL alone would make the
        // comparison fail.
        val _indicesCatalogCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogCache: TableInfo = TableInfo("catalog_cache", _columnsCatalogCache,
            _foreignKeysCatalogCache, _indicesCatalogCache)
        val _existingCatalogCache: TableInfo = read(connection, "catalog_cache")
        if (!_infoCatalogCache.equals(_existingCatalogCache)) {
          return ValidationResult(false, """
              |catalog_cache(kz.seltetia.android.core.persistence.CatalogCacheRecord).
              | Expected:
              |""".trimMargin() + _infoCatalogCache + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogCache)
        }
        val _columnsFeedOrders: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The primary key position matters: scopeKey is key column 1 and id is column 2, matching
        // PRIMARY KEY(`scopeKey`, `id`) in the DDL.
        _columnsFeedOrders.put("scopeKey", TableInfo.Column("scopeKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedOrders.put("id", TableInfo.Column("id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedOrders.put("day", TableInfo.Column("day", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedOrders.put("performedAt", TableInfo.Column("performedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedOrders.put("plate", TableInfo.Column("plate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedOrders.put("total", TableInfo.Column("total", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedOrders.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFeedOrders.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFeedOrders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFeedOrders: MutableSet<TableInfo.Index> = mutableSetOf()
        // Column order and sort orders are compared as lists, so creating the index as (day,
        // scopeKey) would count as a mismatch.
        _indicesFeedOrders.add(TableInfo.Index("index_feed_orders_scopeKey_day", false,
            listOf("scopeKey", "day"), listOf("ASC", "ASC")))
        val _infoFeedOrders: TableInfo = TableInfo("feed_orders", _columnsFeedOrders,
            _foreignKeysFeedOrders, _indicesFeedOrders)
        val _existingFeedOrders: TableInfo = read(connection, "feed_orders")
        if (!_infoFeedOrders.equals(_existingFeedOrders)) {
          return ValidationResult(false, """
              |feed_orders(kz.seltetia.android.core.persistence.FeedOrderRecord).
              | Expected:
              |""".trimMargin() + _infoFeedOrders + """
              |
              | Found:
              |""".trimMargin() + _existingFeedOrders)
        }
        // Reached only when all three tables match; a null message means there is nothing to
        // report.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Only the three data tables are watched; both maps stay empty because this schema defines no
   * FTS shadow tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "queued_orders",
        "catalog_cache", "feed_orders")
  }

  public override fun clearAllTables() {
    // Deletes the rows of these three tables, keeping their structure; false matches the absence
    // of foreign keys in the validated schema.
    super.performClear(false, "queued_orders", "catalog_cache", "feed_orders")
  }

  /**
   * Each DAO is keyed by its interface and mapped to the converter classes its implementation
   * reports as required.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(QueuedOrderDao::class, QueuedOrderDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CatalogCacheDao::class, CatalogCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FeedOrderDao::class, FeedOrderDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no automatic migrations come from this class, and the given spec map
   * is not read.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same DAO instance, which is created on the first call.
   */
  public override fun queuedOrders(): QueuedOrderDao = _queuedOrderDao.value

  public override fun catalogCache(): CatalogCacheDao = _catalogCacheDao.value

  public override fun feedOrders(): FeedOrderDao = _feedOrderDao.value
}

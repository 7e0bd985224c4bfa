package kz.seltetia.android.core.persistence

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Единая БД клиента: очередь заказов, кэш каталога и лента заказов.
 */
@Database(
    entities = [QueuedOrderRecord::class, CatalogCacheRecord::class, FeedOrderRecord::class],
    version = 2,
    exportSchema = true
)
/**
 * Any entity change needs a version bump and a migration; exportSchema records each version's
 * schema for comparison.
 */
abstract class TazaDatabase : RoomDatabase() {
    abstract fun queuedOrders(): QueuedOrderDao
    abstract fun catalogCache(): CatalogCacheDao
    abstract fun feedOrders(): FeedOrderDao
}

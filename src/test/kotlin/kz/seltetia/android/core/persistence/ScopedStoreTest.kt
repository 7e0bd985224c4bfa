/*
 * Round-trips queued orders, feed pages and the cached catalog through ScopedStore over a single
 * Room database. Each test uses two stores with different random identities to show that a store
 * reads only its own scope.
 */
package kz.seltetia.android.core.persistence

import android.app.Application
import androidx.room.Room
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kz.seltetia.android.core.model.ScopedIdentity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Room round trips through ScopedStore, the database built as AppModule builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScopedStoreTest {
    private lateinit var db: TazaDatabase

    @Before
    fun open() {
        // A named on-disk database, not an in-memory one, opened before each test and closed after
        // it.
        db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), TazaDatabase::class.java, "taza-crm-db").build()
    }

    @After
    fun close() = db.close()

    /**
     * Two random UUIDs give a scope that no other store in the test shares.
     */
    private fun store() = ScopedStore(db, ScopedIdentity(UUID.randomUUID(), UUID.randomUUID()))

    @Test
    fun queuedOrderRoundTripsUnderItsOwnScope() = runBlocking<Unit> {
        val a = store()
        val b = store()
        val record = a.record("c-1", 1_000L, "2026-07-24", "777ABC02", 5_000L, """{"clientUuid":"c-1"}""")

        a.save(record)

        assertEquals(listOf(record), a.queued())
        assertEquals(listOf(record), a.pending())
        // Same database, different scope: the record does not show up there.
        assertEquals(emptyList<QueuedOrderRecord>(), b.queued())
    }

    @Test
    fun feedPageRoundTripsPerScopeAndDay() = runBlocking<Unit> {
        val a = store()
        val b = store()
        val older = a.feedRecord("o1", "2026-07-24", 1_000L, null, 3_000L, "paid", "{}")
        val newer = a.feedRecord("o2", "2026-07-24", 2_000L, "777ABC02", 4_000L, "accepted", "{}")

        a.saveFeed("2026-07-24", listOf(older, newer), replacingExisting = true)
        // b saves an order with the same id o1 under its own scope; it neither replaces nor joins
        // a's page.
        b.saveFeed("2026-07-24", listOf(b.feedRecord("o1", "2026-07-24", 1_000L, null, 1L, "paid", "{}")), replacingExisting = true)

        // The page comes back ordered by the third argument, descending, so newer precedes older
        // even though it was saved after it.
        assertEquals(listOf(newer, older), a.feed("2026-07-24"))
        assertEquals(1, b.feed("2026-07-24").size)
        assertEquals(emptyList<FeedOrderRecord>(), a.feed("2026-07-25"))
    }

    @Test
    fun catalogIsCachedPerScopeKey() = runBlocking<Unit> {
        val a = store()
        val b = store()

        a.saveCatalog("v1", "\"e1\"", """{"v":1}""")
        b.saveCatalog("v2", null, """{"v":2}""")

        val cached = a.catalog()!!
        assertEquals(listOf("v1", "\"e1\"", """{"v":1}"""), listOf(cached.version, cached.etag, cached.payload))
        // A null etag is stored and read back as null.
        assertNull(b.catalog()!!.etag)
        // wipe clears only a's scope; b's catalog survives it.
        a.wipe()
        assertNull(a.catalog())
        assertEquals("v2", b.catalog()?.version)
    }
}

/*
 * Drives AppViewModel through sign-in, refused sign-in, restore after a restart, sign-out and the
 * offline order queue, each against the backend held by AppRule. Each test starts a job on the
 * model, then polls with waitFor until the phase, the busy flag or the launched job shows it is
 * done, and only then asserts. The token is read back through Koin from SecureTokenStore, so the
 * tests check what the device storage keeps and not only the model's fields.
 */
package kz.seltetia.android

import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kz.seltetia.android.core.appModule
import kz.seltetia.android.core.model.QueueState
import kz.seltetia.android.core.model.SecureTokenStore
import kz.seltetia.android.core.network.OrderInput
import kz.seltetia.android.core.network.OrderItemInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The session jobs of AppViewModel as Koin builds it, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val app = AppRule()

    /**
     * A getter rather than a stored value: each read resolves SecureTokenStore from whichever Koin
     * is running at that moment.
     */
    private val storedToken get() = GlobalContext.get().get<SecureTokenStore>().read()

    @Test
    fun ownerSignsInWithTheOwnerTabs() {
        app.server.pay()
        val model = app.signIn("owner", OWNER_PASSWORD)
        assertTrue(model.isOwner)
        // AppSection.tabs takes only isOwner, so this pins both the role and the exact order of
        // the owner's tabs.
        assertEquals(listOf(AppSection.HOME, AppSection.REPORT, AppSection.PAYROLL, AppSection.FEED, AppSection.MORE), AppSection.tabs(model.isOwner))
        assertEquals("Мойка на Абая", model.tenantName)
    }

    @Test
    fun staffSignsInWithTheStaffTabs() {
        app.server.pay()
        val model = app.signIn("admin", ADMIN_PASSWORD)
        assertFalse(model.isOwner)
        assertEquals(listOf(AppSection.INTAKE, AppSection.FEED, AppSection.SHIFT, AppSection.CUSTOMERS, AppSection.MORE), AppSection.tabs(model.isOwner))
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStaysSignedOut() {
        val model = app.newModel()
        model.login("owner", "wrong-pass")
        // isBusy is checked as well, so the assertions run only once the sign-in job has finished
        // and not merely while the phase reads SignedOut.
        waitFor("the refused sign-in") { model.phase == AppPhase.SignedOut && !model.isBusy }
        assertEquals("Неверный логин или пароль.", model.banner?.text)
        assertNull(model.user)
        // A refused sign-in must leave nothing in the secure store.
        assertNull(storedToken)
    }

    @Test
    fun aRestartRestoresTheStoredSession() {
        app.settled("owner", OWNER_PASSWORD)
        // A restart: a new Koin with a new view model, over the same device storage.
        stopKoin()
        // The same appModule the app uses, so the new view model reads the token the first Koin's
        // store wrote to device storage.
        startKoin { androidContext(ApplicationProvider.getApplicationContext()); modules(appModule) }
        val model = app.newModel()
        model.restoreSession()
        waitFor("the restore") { model.phase is AppPhase.SignedIn }
        assertTrue(model.isOwner)
        assertEquals("Ерлан Садыков", model.user?.name)
    }

    @Test
    fun signOutClearsTheStoredToken() {
        val model = app.settled("owner", OWNER_PASSWORD)
        assertTrue(storedToken != null)
        model.logout()
        waitFor("the sign-out") { model.phase == AppPhase.SignedOut && !model.isBusy }
        assertNull(storedToken)
        assertNull(model.user)
    }

    /**
     * Each call draws a fresh clientUuid, so orders from one test never collide in the queue or on
     * the server; the total of 2500 equals the single item's price.
     */
    private fun order(classId: String = SEDAN) = OrderInput(
        clientUuid = UUID.randomUUID().toString(), queuedAt = Instant.now(), performedAt = Instant.now(),
        plate = "123ABC02", classId = classId, items = listOf(OrderItemInput(BODY_WASH, 2500)), total = 2500,
        paymentMethod = "cash", status = "paid",
    )

    private fun queue(model: AppViewModel, order: OrderInput) {
        // saveOrder runs in the model's own viewModelScope, as a screen launches it, and the
        // helper blocks by polling until that job completes.
        val job = model.viewModelScope.launch { model.saveOrder(order) }
        waitFor("the queued order's sync") { job.isCompleted }
    }

    @Test
    fun aQueuedOrderSyncsAndLeavesTheQueue() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val order = order()
        queue(model, order)
        assertTrue(app.server.state.orders.any { it.feed.clientUuid == order.clientUuid })
        // Once the order is synced, the local queue is empty and the order appears in neither the
        // pending count nor the needs-fix count.
        assertEquals(emptyList<Any>(), runBlocking { model.queuedOrders() })
        assertEquals(0, model.pendingCount + model.needsFixCount)
    }

    @Test
    fun aRejectedOrderIsMarkedForFixing() {
        val model = app.settled("owner", OWNER_PASSWORD)
        // A random class id that the price list does not contain makes the server refuse the
        // order.
        val order = order(classId = UUID.randomUUID().toString())
        queue(model, order)
        val record = runBlocking { model.queuedOrders() }.single()
        assertEquals(order.clientUuid, record.clientId)
        // The refused order stays in the queue as FAILED, with the server's message kept in
        // lastError, is counted in needsFixCount, and never reaches the server's order list.
        assertEquals(QueueState.FAILED.raw, record.stateRaw)
        assertEquals("Класс машины не найден в прайсе.", record.lastError)
        assertEquals(1, model.needsFixCount)
        assertFalse(app.server.state.orders.any { it.feed.clientUuid == order.clientUuid })
    }

    private companion object {
        const val SEDAN = "30000000-0000-4000-8000-000000000001"
        const val BODY_WASH = "40000000-0000-4000-8000-000000000001"
    }
}

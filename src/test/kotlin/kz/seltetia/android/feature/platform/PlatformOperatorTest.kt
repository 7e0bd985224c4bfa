/*
 * Tests the platform operator's work on tenants and its effect on a tenant owner's app. The
 * operator signs in through the ordinary login, after which model.platform supplies the
 * PlatformModel that the helpers use. tenants() runs the home screen's load. change() runs a
 * tenant edit through patchPlatformTenant, with a Loadable state seeded with the tenant, and
 * returns the updated tenant. A second model signed in as owner is refreshed after each change to
 * show its lock, unlock or read-only state.
 */
package kz.seltetia.android.feature.platform

import androidx.compose.runtime.mutableStateOf
import java.time.Duration
import java.time.Instant
import kz.seltetia.android.AppPhase
import kz.seltetia.android.AppRule
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.OWNER_PASSWORD
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.AccessReason
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.feature.idle
import kz.seltetia.android.feature.loaded
import kz.seltetia.android.feature.run
import kz.seltetia.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The platform operator's jobs through PlatformModel and the tenant screen's functions, seen by the owner's app. */
@RunWith(RobolectricTestRunner::class)
class PlatformOperatorTest {
    @get:Rule val app = AppRule()
    /**
     * Set by operator(), which every test calls first; platform reads through it.
     */
    private lateinit var model: AppViewModel
    /**
     * Non-null once the operator's sign-in has reached the Platform phase.
     */
    private val platform get() = model.platform!!

    /** The operator signs in on the tenant sign-in screen: the tenant login's 401 falls back to the platform. */
    private fun operator() {
        model = app.newModel()
        model.login("operator", "operator-pass-1")
        waitFor("the operator's sign-in") { model.phase == AppPhase.Platform && !model.isBusy }
    }

    /** The home screen's load: the list with the trash appended. */
    private fun tenants(): PlatformTenantList =
        idle<PlatformTenantList>().also { s -> model.run("the tenants") { platformHomeScreenLoad(platform, model, s) } }.loaded

    private fun tenant(name: String) = tenants().items.single { it.name == name }

    /** A tenant-screen change as the screen's patch runs it; fails with the banner when refused. */
    private fun change(what: String, t: PlatformTenant, block: suspend PlatformModel.(PlatformTenant) -> PlatformTenant): PlatformTenant {
        val state = mutableStateOf<Loadable<PlatformTenant>>(Loadable.Loaded(t))
        // patchPlatformTenant reports whether the change went through and, on success, writes the
        // new tenant into state. The assertion message carries the banner, so a refusal shows its
        // reason.
        val done = model.run(what) { patchPlatformTenant({}, platform, mutableStateOf(false), state, model) { platform.block(t) } }
        assertTrue("$what: ${model.banner?.text}", done)
        return state.loaded
    }

    private fun owner() = app.settled("owner", OWNER_PASSWORD)

    /**
     * Asks the model to reload its context, then polls until the given condition on it holds.
     */
    private fun AppViewModel.refreshed(what: String, done: AppViewModel.() -> Boolean) { refreshContext(); waitFor(what) { done() } }

    /**
     * The summary counts total 1, paying 0, trial 0 and in the trash 1. With two tenants listed,
     * the trashed one is therefore outside the total.
     */
    @Test
    fun theOperatorSignsInAndSeesTheSeededTenants() {
        operator()
        val list = tenants()
        // Both start unpaid: the first with its paid period over, the second a week past its trial (in the trash by term).
        assertEquals(listOf("Мойка на Абая" to PlatformStatus.Expired, "Мойка на Сатпаева" to PlatformStatus.Trashed), list.items.map { it.name to it.status })
        assertEquals(listOf(1, 0, 0, 1), list.summary.run { listOf(total, paying, trial, inTrash) })
        assertEquals("Ерлан Садыков", list.items.first().ownerName)
    }

    @Test
    fun anExpiredOperatorSessionReturnsToSignIn() {
        operator()
        val p = platform
        // Revoking every session of the operator makes the next load fail, and the app must then
        // return to signed out.
        app.server.state.revokeAll(app.server.state.operators.single().id)
        model.run("the tenants") { platformHomeScreenLoad(p, model, idle()) }
        assertEquals(AppPhase.SignedOut, model.phase)
    }

    @Test
    fun disablingATenantLocksItsOwnerAndEnablingUnlocks() {
        operator()
        val owner = owner()
        val off = change("disabling", tenant("Мойка на Абая")) { tenantDisablePatchJob(this, it) }
        assertFalse(off.isActive)
        // The refreshed list entry must also match the disabled filter, not just the tenant
        // returned by the patch.
        assertTrue(PlatformFilter.DISABLED.matches(tenant("Мойка на Абая")))
        owner.refreshed("the owner's lock") { phase == AppPhase.Locked }
        change("enabling", off) { tenantActivePatchJob(this, it) }
        assertEquals(PlatformStatus.Active, tenant("Мойка на Абая").status)
        owner.refreshed("the owner's unlock") { phase == AppPhase.SignedIn }
    }

    /**
     * The seeded owner signs in locked, with reason expired. A billing patch then extends
     * paidUntil by one month, to the end of that day, with 15 000 paid. This makes the tenant
     * active, counts the sum as collected this month and lets the owner write again.
     */
    @Test
    fun theUnpaidOwnerIsLockedUntilTheOperatorMarksAPayment() {
        operator()
        val owner = app.newModel().apply { login("owner", OWNER_PASSWORD) }
        waitFor("the owner's lock") { owner.phase == AppPhase.Locked && !owner.isBusy }
        assertEquals(AccessReason.expired, owner.accessReason)
        // The sheet's body for the month chip with its price paid by Kaspi.
        val unpaid = tenant("Мойка на Абая")
        val until = BusinessDate.endOfDay(PlatformTariffs.extended(unpaid.paidUntil, 1))
        change("a paid month", unpaid) { tenantBillingPatchJob(this, it, PlatformBillingBody(until, "month", 15_000, "kaspi")) }
        val paid = tenant("Мойка на Абая")
        assertEquals(until, paid.paidUntil)
        assertEquals(PlatformStatus.Active, paid.status)
        assertEquals(15_000L, tenants().summary.collectedThisMonth)
        // «Проверить ещё раз» on the locked view.
        owner.refreshed("the owner's unlock") { phase == AppPhase.SignedIn && canWrite }
        // A paid period that ended yesterday leaves a week of read-only access.
        change("paid until yesterday", paid) { tenantBillingPatchJob(this, it, PlatformBillingBody(Instant.now().minus(Duration.ofDays(1)))) }
        owner.refreshed("read-only") { phase == AppPhase.SignedIn && canRead && !canWrite }
    }

    @Test
    fun aDisabledTenantGoesToTheTrashAndComesBack() {
        operator()
        val off = change("disabling", tenant("Мойка на Абая")) { tenantDisablePatchJob(this, it) }
        // The tenant is disabled first and then trashed. The trash then holds both seeded tenants,
        // and restoring brings this one back as disabled.
        change("trashing", off) { moveToTrash(it) }
        val list = tenants()
        assertEquals(listOf("Мойка на Абая", "Мойка на Сатпаева"), list.items.filter { PlatformFilter.TRASHED.matches(it) }.map { it.name }.sorted())
        assertEquals(2, list.summary.inTrash)
        change("restoring", off) { restoreFromTrash(it) }
        assertEquals(PlatformStatus.Disabled, tenant("Мойка на Абая").status)
    }

    @Test
    fun purgingNeedsTheWashNameAndLeavesOnlyThePurgedRow() {
        operator()
        val t = tenant("Мойка на Сатпаева")
        var left = 0
        // Each call counts both callbacks, so a successful purge adds 2 and a refused one adds
        // nothing.
        suspend fun purge(typed: String) = platform.purge(t, mutableStateOf(typed), model, { left++ }, { left++ })
        model.run("a wrong name") { purge("Мойка на Абая") }
        assertEquals(0, left)
        assertTrue(tenants().items.any { it.id == t.id })
        // Typed as the button accepts it: other case, spaces around.
        model.run("the purge") { purge("  мойка на САТПАЕВА ") }
        assertEquals(2, left)
        assertEquals(listOf("Мойка на Абая"), tenants().items.map { it.name })
        // The purged tenant appears in its own list, which keeps the name and the owner's phone.
        val purged = idle<PurgedTenantList>().also { s -> model.run("the purged") { loadPurgedTenants(platform, model, s) } }.loaded.items
        assertEquals(listOf("Мойка на Сатпаева" to "+77011234567"), purged.map { it.name to it.ownerPhone })
    }
}

package kz.seltetia.android.feature.platform

import androidx.compose.runtime.mutableStateOf
import java.time.Duration
import java.time.Instant
import kz.seltetia.android.AppPhase
import kz.seltetia.android.AppRule
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.OWNER_PASSWORD
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.feature.finance.run
import kz.seltetia.android.feature.finance.settled
import kz.seltetia.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 19: the platform operator's area against the owner's app. */
@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    @get:Rule val app = AppRule()

    /** The operator signs in on the app's own sign-in and gets the tenant list. */
    private fun operator(): Pair<AppViewModel, PlatformModel> {
        val model = app.newModel()
        model.login("operator", "operator-pass-1")
        waitFor("the operator's sign-in") { model.phase == AppPhase.Platform && !model.isBusy }
        return model to model.platform!!
    }

    private fun tenants(model: AppViewModel, platform: PlatformModel): List<PlatformTenant> {
        val state = mutableStateOf<Loadable<PlatformTenantList>>(Loadable.Idle)
        model.run("the tenant list") { platformHomeScreenLoad(platform, model, state) }
        return (state.value as Loadable.Loaded).value.items
    }

    private fun AppViewModel.refreshed(): AppPhase {
        val before = phase
        refreshContext()
        waitFor("the context refresh") { phase != before }
        return phase
    }

    @Test
    fun theOperatorSignsInAndSeesTheSeededTenants() {
        val (model, platform) = operator()
        val list = tenants(model, platform)
        assertEquals(listOf("Мойка на Абая", "Мойка на Сатпаева"), list.map { it.name })
        assertEquals(PlatformStatus.Active, list[0].status)
        assertEquals(PlatformStatus.Trial, list[1].status)
    }

    @Test
    fun disablingATenantLocksItsOwnerAndEnablingUnlocks() {
        val (model, platform) = operator()
        val abai = tenants(model, platform).first()
        val owner = app.settled("owner", OWNER_PASSWORD)
        assertFalse(model.run("disabling") { platformTenantLoad(platform, abai) }.isActive)
        assertEquals(AppPhase.Locked, owner.refreshed())
        assertTrue(model.run("enabling") { tenantActivePatchJob(platform, abai) }.isActive)
        assertTrue(owner.refreshed() is AppPhase.SignedIn)
    }

    @Test
    fun extendingPaidUntilMakesAnExpiredTenantWritableAgain() {
        val (model, platform) = operator()
        app.server.state.tenants.first().paidUntil = Instant.now().minus(Duration.ofDays(1))
        val owner = app.settled("owner", OWNER_PASSWORD)
        assertFalse(owner.canWrite)
        val abai = tenants(model, platform).first()
        assertEquals(PlatformStatus.Expired, abai.status)
        val until = PlatformTariffs.extended(abai.paidUntil, 1)
        val body = PlatformBillingBody(kz.seltetia.android.core.model.BusinessDate.startOfDay(until), "month", 15_000, "kaspi")
        assertEquals(PlatformStatus.Active, model.run("extending") { tenantBillingPatchJob(platform, abai, body) }.status)
        owner.refreshContext()
        waitFor("the owner's write access") { owner.canWrite }
    }

    @Test
    fun purgingNeedsTheExactWashNameAndMovesTheTenantToThePurgedList() {
        val (model, platform) = operator()
        val satpayev = tenants(model, platform).last()
        model.run("disabling") { platformTenantLoad(platform, satpayev) }
        assertTrue(model.run("to the trash") { platform.moveToTrash(satpayev) }.inTrash)
        var left = 0
        model.run("a wrong name") { platform.purge(satpayev, mutableStateOf("Мойка"), model, {}, { left++ }) }
        assertEquals(0, left)
        assertEquals(1, tenants(model, platform).count { it.id == satpayev.id })
        model.run("purging") { platform.purge(satpayev, mutableStateOf(" Мойка на Сатпаева "), model, {}, { left++ }) }
        assertEquals(model.banner?.text, 1, left)
        assertEquals(listOf("Мойка на Абая"), tenants(model, platform).map { it.name })
        val purged = mutableStateOf<Loadable<PurgedTenantList>>(Loadable.Idle)
        model.run("the purged list") { loadPurgedTenants(platform, model, purged) }
        assertEquals(listOf(satpayev.id), (purged.value as Loadable.Loaded).value.items.map { it.id })
    }

    @Test
    fun anExpiredOperatorSessionReturnsToSignIn() {
        val (model, platform) = operator()
        app.server.state.revokeAll("a0000000-0000-4000-8000-000000000001")
        val state = mutableStateOf<Loadable<PlatformTenantList>>(Loadable.Idle)
        model.run("the tenant list") { platformHomeScreenLoad(platform, model, state) }
        assertEquals(AppPhase.SignedOut, model.phase)
        assertEquals(null, model.platform)
    }
}

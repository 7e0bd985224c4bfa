/*
 * Each test signs in the owner and calls one settings job directly. Compose mutable states stand
 * in for the screen's own state. The test then looks for the effect elsewhere in the app: the day
 * report, the payment methods offered at intake, the payroll accrual, or what an admin signed in
 * on another device receives.
 */
package kz.seltetia.android.feature.settings

import androidx.compose.runtime.mutableStateOf
import kz.seltetia.android.AppRule
import kz.seltetia.android.OWNER_PASSWORD
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.feature.otherDevice
import kz.seltetia.android.core.network.DeviceBody
import kz.seltetia.android.core.network.CurrentContext
import kz.seltetia.android.ADMIN_PASSWORD
import kz.seltetia.android.feature.order
import kz.seltetia.android.feature.finance.payroll
import kz.seltetia.android.feature.finance.NURLAN
import kz.seltetia.android.core.network.SettingsResponse
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.feature.finance.order
import kz.seltetia.android.feature.finance.report
import kz.seltetia.android.feature.finance.run
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings applied by the backend and seen elsewhere in the app. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val app = AppRule()

    @Test
    fun aLaterDayStartMovesALateNightOrderToThePreviousDay() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val day = model.businessToday.minusDays(1)
        model.order(2500, at = BusinessDate.at(day, "02:00")!!)
        fun revenue(d: java.time.LocalDate) = model.report(Period.day(d)).report.revenue
        assertEquals(2500, revenue(day))
        val error = mutableStateOf<String?>(null)
        val done = mutableStateOf(false)
        // The job reports through the states passed in: on success error stays null and done turns
        // true, and the asserts below rely on both.
        model.run("saving the day start") { dayStartSaveJob(model, 4 * 60, {}, error, done, mutableStateOf(true)) }
        assertNull(error.value)
        assertTrue(done.value)
        assertEquals(240, model.dayStart)
        assertEquals(0, revenue(day))
        assertEquals(2500, revenue(day.minusDays(1)))
    }

    @Test
    fun anAddedPaymentMethodShowsInIntakeUntilSwitchedOff() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val name = mutableStateOf("Halyk QR")
        val methods = mutableStateOf<List<PaymentMethodItem>?>(null)
        // Only active methods reach the intake choice, and an empty list is used while the catalog
        // is still null.
        fun intakeChoice() = model.catalog?.paymentMethods.orEmpty().filter { it.isActive }.map { it.name }
        // The job clears the name field on success. Both the settings list and the bootstrap are
        // reloaded so that methods and the catalog show the change.
        model.run("adding") { paymentMethodCreateJob(model, "Halyk QR", name); loadPaymentMethodsAndReloadBootstrap(model, methods) }
        assertEquals("", name.value)
        // single fails if the name is missing or appears twice, so this also checks that the
        // method was added only once.
        val method = methods.value!!.single { it.name == "Halyk QR" }
        assertTrue("Halyk QR" in intakeChoice())
        // The method is switched off by its id. It stays in the settings list with isActive false
        // but drops out of the intake choice.
        model.run("switching off") { paymentMethodToggleJob(model, method, false); loadPaymentMethodsAndReloadBootstrap(model, methods) }
        assertEquals(false, methods.value!!.single { it.id == method.id }.isActive)
        assertTrue("Halyk QR" !in intakeChoice())
    }

    @Test
    fun aRewashEarnsTheWashersPercentOnlyOnceTheSettingsPayForIt() {
        val model = app.settled("owner", OWNER_PASSWORD)
        model.run("the rewash") {
            // The rewash is saved with total 0 and assigned to NURLAN.
            model.saveOrder(order(employeeId = NURLAN).copy(isRewash = true, total = 0))
        }
        // A missing payroll line for NURLAN counts as 0, so the first assert holds whether or not
        // a line exists.
        fun accrued() = model.payroll(Period.month(model.businessToday)).items.firstOrNull { it.employeeId == NURLAN }?.accrued ?: 0
        assertEquals(0, accrued())
        val state = mutableStateOf<Loadable<SettingsResponse>>(Loadable.Idle)
        // The last two arguments end up as payFreePromo false and payRewash true, as the next line
        // reads back from the Loaded state.
        model.run("paying for rewashes") { saveFreeWashes(model, mutableStateOf(false), state, mutableStateOf(null), false, true) }
        assertEquals(false to true, (state.value as Loadable.Loaded).value.tenant.let { it.payFreePromo to it.payRewash })
        assertEquals(750, accrued())
    }

    @Test
    fun theWashDetailsAndTheDefaultAdminRightsReachTheAdmin() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val error = mutableStateOf<String?>(null)
        var saved = false
        model.run("saving the wash") {
            // The name is sent padded with spaces and the other text fields blank. The asserts
            // expect the trimmed name and a null city. The trailing lambda runs only on success.
            saveWash(model, mutableStateOf(" Мойка у моста "), mutableStateOf(""), mutableStateOf(" "), mutableStateOf(false), mutableStateOf(true), error) { saved = true }
        }
        assertTrue(error.value == null && saved)
        assertEquals(listOf("Мойка у моста", null), listOf(model.tenantName, model.tenantCity))
        val state = mutableStateOf<Loadable<SettingsResponse>>(Loadable.Idle)
        model.run("the default rights") { savePermissions(model, mutableStateOf(false), state, mutableStateOf(null), true, false, false) }
        // A second device signs in as the seeded admin, so /auth/me shows the wash details and
        // rights as the admin sees them, not as the owner sees them.
        val (admin, _) = app.otherDevice("admin", ADMIN_PASSWORD, DeviceBody("admin-phone", "Redmi"))
        val me = model.run("the admin's context") { admin.get<CurrentContext>("/auth/me") }
        assertEquals("Мойка у моста", me.tenant.name)
        // The seeded admin manages staff in their own right; the defaults add finance and leave export off.
        assertEquals(listOf(true, true, false), me.permissions.let { listOf(it.canSeeFinance, it.canManageStaff, it.canExport) })
    }
}

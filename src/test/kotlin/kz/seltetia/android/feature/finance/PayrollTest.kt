/*
 * Checks how orders, shifts, advances and repayments add up to payroll, how closing a month
 * freezes it, how late replies for another period are dropped, and how a salary payout passes from
 * the owner's home screen to the employee's own pay and back. Most tests call the screens' suspend
 * functions in the model scope through run and read the filled state holder. One test hosts
 * PayrollScreen in compose and stops the backend midway. Shifts and employee pay schemes are
 * written straight into app.server.state before the app reads them.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kz.seltetia.android.ADMIN_PASSWORD
import kz.seltetia.android.AppRule
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.OWNER_PASSWORD
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ClosedPeriodsResponse
import kz.seltetia.android.core.network.PayScheme
import kz.seltetia.android.core.network.PayrollResponse
import kz.seltetia.android.feature.home.OwnerSummary
import kz.seltetia.android.feature.home.loadOwnerHomeScreen
import kz.seltetia.android.feature.home.sendSalaryPayout
import kz.seltetia.android.feature.keepsAfterAFailedSwitch
import kz.seltetia.android.waitFor
import kz.seltetia.stubs.WorkShift
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * ABAI is used below as a tenant id, and AIGERIM as the id of one of that tenant's employees.
 */
internal const val AIGERIM = "20000000-0000-4000-8000-000000000003"
internal const val ABAI = "10000000-0000-4000-8000-000000000001"

/**
 * Loads one period's payroll into a fresh state holder and casts it to Loaded, so a failed load
 * fails the test with a ClassCastException.
 */
internal fun AppViewModel.payroll(period: Period): PayrollResponse {
    val state = mutableStateOf<Loadable<PayrollResponse>>(Loadable.Idle)
    run("the payroll") { loadPayroll(period, this, state) }
    return (state.value as Loadable.Loaded).value
}

/** Payroll, the money sheet, closed periods, salary payouts and my pay. */
@RunWith(RobolectricTestRunner::class)
class PayrollTest {
    /**
     * Order 0 makes AppRule the outer rule, so its setup runs before the compose activity starts
     * and its teardown runs after the activity closes.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.activityRule()

    /**
     * Records a GIVE or a REPAY of amount for one employee through the money sheet's save, and
     * fails the test if the sheet reports an error.
     */
    private fun AppViewModel.money(employeeId: String, kind: PayrollMoney.Kind, amount: Long) {
        val error = mutableStateOf<String?>(null)
        run("the money sheet") { saveEmployeeMoney(this, employeeId, amount, {}, mutableStateOf(kind), error, mutableStateOf(true)) }
        assertNull(error.value)
    }

    @Test
    fun payrollAddsShiftEarningsLessAdvances() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val today = model.businessToday
        // A shift started an hour ago on today's business day with AIGERIM on it, so today's order
        // counts toward that shift.
        app.server.state.shifts += WorkShift(UUID.randomUUID().toString(), ABAI, null, today, Instant.now().minus(Duration.ofHours(1)), "", mutableListOf(AIGERIM))
        model.order(2500)
        model.money(AIGERIM, PayrollMoney.Kind.GIVE, 1000)
        val items = model.payroll(Period.month(today)).items
        // The admin: 3000 a shift and 5% of the shift's takings; the washer: 30% of his car.
        val aigerim = items.single { it.employeeId == AIGERIM }
        // 3000 for the shift plus 5 % of the 2500 order (125) gives 3125; less the 1000 given,
        // 2125 is paid out.
        assertEquals(3125, aigerim.accrued)
        assertEquals(1000, aigerim.advancesTotal)
        assertEquals(2125, aigerim.payout)
        // 30 % of 2500 is 750.
        assertEquals(750, items.single { it.employeeId == NURLAN }.payout)
    }

    @Test
    fun givingMoneyThenARepaymentChangesWhatIsOwed() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val month = Period.month(model.businessToday)
        model.order(2500)
        model.money(NURLAN, PayrollMoney.Kind.GIVE, 5000)
        // NURLAN earned 750 and was given 5000, so the payout is -4250, and debt reports that as
        // 4250 owed.
        assertEquals(4250, PayrollMoney.debt(model.payroll(month).items.single { it.employeeId == NURLAN }.payout))
        model.money(NURLAN, PayrollMoney.Kind.REPAY, 1000)
        // Repaying 1000 reduces what is owed: -4250 + 1000 = -3250.
        assertEquals(-3250, model.payroll(month).items.single { it.employeeId == NURLAN }.payout)
    }

    @Test
    fun aClosedMonthIsListedAndItsPayrollNoLongerChanges() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val last = model.businessToday.withDayOfMonth(1).minusMonths(1)
        val period = Period.month(last)
        // The order falls on the third day of last month at 12:00, inside the period about to be
        // closed.
        model.order(2500, at = BusinessDate.at(last.plusDays(2), "12:00")!!)
        val state = mutableStateOf<Loadable<PayrollResponse>>(Loadable.Idle)
        val closing = mutableStateOf(true)
        model.run("closing the month") { closePayrollPeriod(model, period, state, closing) }
        // The closing flag is cleared when the job ends, and the state holds the closed month's
        // payroll.
        assertFalse(closing.value)
        assertEquals(750, (state.value as Loadable.Loaded).value.totals.accrued)

        val list = mutableStateOf<Loadable<ClosedPeriodsResponse>>(Loadable.Idle)
        model.run("closed periods") { loadClosedPeriods(model, list) }
        val closed = (list.value as Loadable.Loaded).value.items.single()
        assertEquals(period.from, closed.from)
        assertEquals(2500, closed.revenue)
        assertEquals(750, closed.payrollTotal)
        // Profit is revenue less payroll: 2500 - 750 = 1750.
        assertEquals(1750, closed.profit)

        // A late order for the closed month is refused and its payroll stays as closed.
        model.order(5000, at = BusinessDate.at(last.plusDays(3), "12:00")!!)
        // The server refuses the late order, so it stays in the local queue marked as needing a
        // fix.
        assertEquals(1, model.needsFixCount)
        assertEquals(750, model.payroll(period).totals.accrued)
    }

    @Test
    fun aReplyForAPeriodNoLongerShownIsDropped() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val month = Period.month(model.businessToday)
        val last = Period.month(model.businessToday.withDayOfMonth(1).minusMonths(1))
        val state = mutableStateOf<Loadable<PayrollResponse>>(Loadable.Idle)
        // The trailing lambda names last month as the shown period while the current month is
        // requested, so the reply is discarded and the state stays Loading.
        model.run("the payroll") { loadPayroll(month, model, state) { last } }
        assertEquals(Loadable.Loading, state.value)
        // The reload after closing a month, when another period is shown by then.
        model.run("closing the month") { closePayrollPeriod(model, last, state, mutableStateOf(true)) { month } }
        assertEquals(Loadable.Loading, state.value)
    }

    @Test
    fun anotherMonthThatFailsToLoadShowsTheErrorAndNotTheShownMonthsTotals() {
        val model = app.settled("owner", OWNER_PASSWORD)
        // keepsAfterAFailedSwitch reports whether the close-month button text is still on screen
        // after the previous month fails to load; false means the screen no longer shows the
        // earlier month's content.
        assertFalse(app.keepsAfterAFailedSwitch(compose, { PayrollScreen(model, rememberNavController()) }, "Закрыть месяц") { compose.onNodeWithContentDescription("Предыдущий месяц").performClick() })
    }

    @Test
    fun aPayoutConfirmedInMyPayShowsAsReceivedToTheOwner() {
        val owner = app.settled("owner", OWNER_PASSWORD)
        val today = owner.businessToday
        app.server.state.tenant(ABAI).employees.single { it.id == AIGERIM }.apply {
            // Gives AIGERIM a payday of today and a salary of 100 000 under a scheme starting on
            // the first of this month.
            payday = today.dayOfMonth; schemes = listOf(PayScheme("s", BusinessDate.string(today.withDayOfMonth(1)), salary = 100_000))
        }
        val day = BusinessDate.string(today)
        val week = mutableStateOf<String?>(null)
        val home = mutableStateOf<Loadable<OwnerSummary>>(Loadable.Idle)
        fun paydays() = (home.value as Loadable.Loaded).value.paydays.single()
        owner.run("home") { loadOwnerHomeScreen(day, owner, null, week, home, owner.dayStart) }
        val row = paydays()
        assertEquals(100_000, row.rest)
        // Paying the salary brings the rest to zero, but received stays false until the employee
        // confirms.
        owner.run("the payout") { sendSalaryPayout(owner, row, day, null, week, home, owner.dayStart) }
        assertEquals(0, paydays().rest)
        assertFalse(paydays().received)
        owner.logout()
        // The sign-out must finish before the next settled sign-in, so that sign-in starts from a
        // signed-out app.
        waitFor("sign-out") { owner.user == null && !owner.isBusy }

        val staff = app.settled("admin", ADMIN_PASSWORD)
        val month = mutableStateOf(today)
        val pay = mutableStateOf<Loadable<MyPayState>>(Loadable.Idle)
        staff.run("my pay") { loadMyPay(staff, month, pay) }
        // The salary payout sent above shows up in the admin's own pay, not yet received.
        val payout = (pay.value as Loadable.Loaded).value.response.pay!!.payouts.single { it.kind == "salary" }
        assertNull(payout.receivedAt)
        staff.run("confirming") { confirmPayoutReceived(staff, payout, month, pay, mutableStateOf(payout.id)) }
        // The confirmation reloads my pay into the same state, which now carries a received time.
        assertNotNull((pay.value as Loadable.Loaded).value.response.pay!!.payouts.single().receivedAt)
        staff.logout()
        waitFor("sign-out") { staff.user == null && !staff.isBusy }

        val again = app.settled("owner", OWNER_PASSWORD)
        again.run("home") { loadOwnerHomeScreen(day, again, null, week, home, again.dayStart) }
        // The same home state holder is reused, and after reloading as owner the payday row reads
        // as received.
        assertTrue(paydays().received)
    }
}

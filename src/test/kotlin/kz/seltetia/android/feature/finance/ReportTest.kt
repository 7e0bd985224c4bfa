/*
 * Checks the figures the owner reads: a day's and a period's report, payroll inside a report, and
 * the home summary, all built against the stub backend after signing in. Three helpers drive the
 * model's suspend work from the test thread. `run` starts a block in the model's scope and waits
 * for it while the looper turns. `order` saves one order through `run`, and `report` loads a
 * `Period` into a `Loadable` holder and unwraps the loaded value. Each test first gets a settled
 * owner model, places orders with known totals and times, then asserts counts, revenue, payment
 * split, payroll and the traces behind them.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import androidx.navigation.compose.rememberNavController
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kz.seltetia.android.AppRule
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.OWNER_PASSWORD
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.OrderInput
import kz.seltetia.android.core.network.OrderItemInput
import kz.seltetia.android.core.network.PayScheme
import kz.seltetia.android.core.network.ReportResponse
import kz.seltetia.android.feature.home.OwnerHomeScreen
import kz.seltetia.android.feature.home.OwnerSummary
import kz.seltetia.android.feature.home.loadOwnerHomeScreen
import kz.seltetia.android.feature.keepsAfterAFailedSwitch
import kz.seltetia.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs [block] in the model's scope while the main looper turns; returns its result. */
internal fun <T> AppViewModel.run(what: String, block: suspend () -> T): T {
    // The job is started before anything blocks, because blocking the test thread on an unfinished
    // job would stop the main looper that the scope's work needs. `waitFor` polls until it
    // completes, and only then does `runBlocking` await it, which returns at once or rethrows the
    // block's failure.
    val job = viewModelScope.async { block() }
    waitFor(what) { job.isCompleted }
    return runBlocking { job.await() }
}

/** Records an order through the app's offline queue and its sync. */
internal fun AppViewModel.order(
    total: Long, method: String = "cash", at: Instant = Instant.now(), status: String = "paid", employeeId: String? = NURLAN,
    classId: String? = SEDAN, service: String? = BODY_WASH,
) = run("the order's sync") {
    // A fresh random clientUuid on each call keeps repeated orders distinct. Queue time and
    // performed time both take `at`, and the whole total sits on one item line.
    saveOrder(OrderInput(
        clientUuid = UUID.randomUUID().toString(), queuedAt = at, performedAt = at, plate = "123ABC02", classId = classId,
        employeeId = employeeId, items = listOf(OrderItemInput(service, total)), total = total, paymentMethod = method, status = status,
    ))
}

/**
 * The holder starts Idle and `loadReport` fills it. The cast below throws if the load ended in any
 * state other than Loaded, which fails the calling test with that exception.
 */
internal fun AppViewModel.report(period: Period): ReportResponse {
    val state = mutableStateOf<Loadable<ReportResponse>>(Loadable.Idle)
    run("the report") { loadReport(period, this, state) }
    return (state.value as Loadable.Loaded).value
}

/**
 * Fixed ids used as `order`'s defaults so every order has a class, a service and an employee
 * unless a test clears them.
 */
internal const val SEDAN = "30000000-0000-4000-8000-000000000001"
internal const val BODY_WASH = "40000000-0000-4000-8000-000000000001"
internal const val NURLAN = "70000000-0000-4000-8000-000000000001"

/** The report, its traces and the owner's home summary. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    /**
     * AppRule is applied first, and the activity rule it hands out is applied inside it.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.activityRule()

    @Test
    fun aDaysReportCountsPaidOrdersByMethodAndItsTraceAddsUp() {
        val model = app.settled("owner", OWNER_PASSWORD)
        model.order(2500, "cash")
        model.order(5000, "kaspi")
        model.order(3000, "cash", status = "accepted")
        val r = model.report(Period.day(model.businessToday))
        // All three orders count, including the one only accepted. Revenue is 2500 + 5000 = 7500
        // because the accepted 3000 is left out, and that one order is what `pending.count`
        // reports.
        assertEquals(3, r.report.orderCount)
        assertEquals(7500, r.report.revenue)
        assertEquals(2500, r.report.byPayment.cash)
        assertEquals(5000, r.report.byPayment.kaspi)
        assertEquals(1, r.pending.count)
        val trace = r.report.traces.revenue
        assertEquals(r.report.revenue, trace.value)
        // The revenue trace is consistent only if its children sum back to its own value; an
        // absent child list sums to 0.
        assertEquals(trace.value, trace.children.orEmpty().sumOf { it.value })
    }

    @Test
    fun aPeriodWithHoursLeavesOutOrdersOutsideThem() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val day: LocalDate = model.businessToday.minusDays(1)
        // Two orders on yesterday's business date at 10:00 and 15:00, by different employees, so
        // an hours window can separate them.
        model.order(2500, at = BusinessDate.at(day, "10:00")!!)
        model.order(5000, at = BusinessDate.at(day, "15:00")!!, employeeId = "70000000-0000-4000-8000-000000000002")
        val d = BusinessDate.string(day)
        // Without hours the whole day counts: 2500 + 5000 = 7500.
        assertEquals(7500, model.report(Period(d, d)).report.revenue)
        // A window of 09:00 to 12:00 keeps the 10:00 order only: one order, 2500.
        val timed = model.report(Period(d, d, "09:00", "12:00")).report
        assertEquals(1, timed.orderCount)
        assertEquals(2500, timed.revenue)
        // Pay, its washers and the profit come from the same order: 30% of Нурлан's car.
        assertEquals(listOf("Нурлан" to 750L), timed.payroll.items.map { it.name to it.accrued })
        // Profit is 2500 revenue minus the 750 accrued pay.
        assertEquals(1750, timed.profit)
        // A separate payroll load for the same window must agree with the report's 750.
        val payroll = model.payroll(Period(d, d, "09:00", "12:00"))
        assertEquals(750, payroll.totals.accrued)
    }

    @Test
    fun aMonthlySalaryCountsInTheMonthButNotInADay() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val today = model.businessToday
        // The schedule is changed straight in the stub server's state: a salary scheme of 100 000
        // valid from the first of the current month.
        app.server.state.tenant(ABAI).employees.single { it.id == AIGERIM }.schemes =
            listOf(PayScheme("s", BusinessDate.string(today.withDayOfMonth(1)), salary = 100_000))
        // Within a single day the salary accrues nothing.
        assertEquals(0, model.report(Period.day(today)).report.payroll.totalAccrued)
        val month = model.report(Period.month(today)).report.payroll.items.single { it.employeeId == AIGERIM }
        assertEquals(100_000, month.accrued)
        // The month's accrual is traced by exactly one child, labelled «Оклад».
        assertEquals(listOf("Оклад"), month.trace!!.children!!.map { it.label })
    }

    @Test
    fun anotherPeriodThatFailsToLoadShowsTheErrorAndNotTheShownReport() {
        val model = app.settled("owner", OWNER_PASSWORD)
        // Asserts that «Прибыль» does not stay on screen after tapping «7 дней» when that load
        // fails.
        assertFalse(app.keepsAfterAFailedSwitch(compose, { ReportScreen(model, rememberNavController()) }, "Прибыль") { compose.onNodeWithText("7 дней").performClick() })
    }

    @Test
    fun yesterdayFailingToLoadOnOwnersHomeShowsTheErrorAndNotTodaysSummary() {
        val model = app.settled("owner", OWNER_PASSWORD)
        // Same check on the owner's home: «Выручка» must not stay once «Вчера» fails to load.
        assertFalse(app.keepsAfterAFailedSwitch(compose, { OwnerHomeScreen(model, rememberNavController()) }, "Выручка") { compose.onNodeWithText("Вчера").performClick() })
    }

    @Test
    fun ownersHomeShowsTodaysRevenueAndTheWeekChartsDay() {
        val model = app.settled("owner", OWNER_PASSWORD)
        model.order(4000, "card")
        val today = BusinessDate.string(model.businessToday)
        val week = mutableStateOf<String?>(null)
        val state = mutableStateOf<Loadable<OwnerSummary>>(Loadable.Idle)
        // Besides filling `state`, the loader sets `week`, which `dayBars` needs below; a null
        // week there would fail the test.
        model.run("the home summary") { loadOwnerHomeScreen(today, model, null, week, state, model.dayStart) }
        val summary = (state.value as Loadable.Loaded).value
        assertEquals(4000, summary.report.report.revenue)
        assertEquals(4000, summary.month.revenue)
        // One card order of 4000 shows as today's revenue, the month's revenue and today's bar in
        // the week chart.
        assertEquals(4000, summary.dayBars(week.value!!).single { it.id == today }.value)
    }
}

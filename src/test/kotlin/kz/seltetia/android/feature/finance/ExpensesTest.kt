/*
 * Calls the finance screens' suspend functions for saving, loading, deleting, toggling and
 * reloading directly in the signed-in owner's model scope. It passes in the same kind of state
 * holders a screen would and reads the results from them. Expenses and advances are also checked
 * through the report and payroll the backend computes, so each test shows a write reaching the
 * month's figures and a delete taking it back out.
 */
package kz.seltetia.android.feature.finance

import androidx.compose.runtime.mutableStateOf
import kz.seltetia.android.AppRule
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.OWNER_PASSWORD
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.AdvancesResponse
import kz.seltetia.android.core.network.ExpenseType
import kz.seltetia.android.core.network.ExpensesResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Expenses, expense templates and advances. */
@RunWith(RobolectricTestRunner::class)
class ExpensesTest {
    @get:Rule val app = AppRule()

    /**
     * Casts without checking, so a state that is not Loaded fails the test with a
     * ClassCastException.
     */
    private fun <T> loaded(state: androidx.compose.runtime.MutableState<Loadable<T>>) = (state.value as Loadable.Loaded).value

    @Test
    fun anExpenseShowsInItsMonthAndTheReportUntilDeleted() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val month = Period.month(model.businessToday)
        val error = mutableStateOf<String?>(null)
        var saved = false
        model.run("saving the expense") {
            // The test relies on the success callback running, recorded in saved, and on error
            // staying null after a successful save.
            saveExpense(model, "Аренда", 120_000, { saved = true }, mutableStateOf("new"), mutableStateOf(model.businessToday),
                mutableStateOf("за бокс"), mutableStateOf(ExpenseType.FIXED), error, mutableStateOf(true))
        }
        assertNull(error.value)
        assertTrue(saved)
        val state = mutableStateOf<Loadable<ExpensesResponse>>(Loadable.Idle)
        model.run("expenses") { expensesScreenLoad(month, model, state) }
        val row = loaded(state).rows.single { it.category == "Аренда" }
        assertEquals(ExpenseType.FIXED, row.type)
        assertEquals(120_000, row.amount)
        // The row's category id must be among the categories loaded alongside the rows.
        assertTrue(loaded(state).categories.any { it.id == row.categoryId })
        val report = model.report(month).report
        assertEquals(120_000, report.expensesTotal)
        // Profit equals minus the expense, so nothing else counts toward this month in this setup.
        assertEquals(-120_000, report.profit)

        // The delete action writes into the same state, so the row's absence is read from it
        // without another load.
        model.run("deleting") { ExpenseDeleteAction(model, row, month, state)() }
        assertTrue(loaded(state).rows.none { it.id == row.id })
        assertEquals(0, model.report(month).report.expensesTotal)
    }

    @Test
    fun aRetrysReplyForAMonthNoLongerShownIsDropped() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val last = Period.month(model.businessToday.withDayOfMonth(1).minusMonths(1))
        val state = mutableStateOf<Loadable<ExpensesResponse>>(Loadable.Idle)
        // The lambda reports last month as the one shown while the reload asks for the current
        // month, so the reply belongs to a month no longer shown.
        model.run("the retry") { ExpensesReloadAction(Period.month(model.businessToday), model, state) { last }() }
        // The state moved from Idle to Loading when the reload began, and the dropped reply never
        // replaced it.
        assertEquals(Loadable.Loading, state.value)
    }

    @Test
    fun anActiveTemplateIsListedAndCanBeSwitchedOff() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val month = Period.month(model.businessToday)
        val error = mutableStateOf<String?>(null)
        model.run("saving the template") {
            saveExpenseTemplate(model, "Интернет", 9000, {}, mutableStateOf(""), mutableStateOf(28), mutableStateOf(""), error, mutableStateOf(true))
        }
        assertNull(error.value)
        val state = mutableStateOf<Loadable<ExpensesResponse>>(Loadable.Idle)
        model.run("templates") { loadExpenseTemplatesScreen(model, month, state) }
        val template = loaded(state).templates.single()
        assertEquals("Интернет", template.category)
        assertTrue(template.isActive)
        // Switching off keeps the template in the list with isActive false rather than removing
        // it.
        model.run("switching off") { ExpenseTemplateToggleAction(model, template, false, month, state)() }
        assertFalse(loaded(state).templates.single().isActive)
    }

    @Test
    fun anAdvanceShowsInTheListAndInPayrollUntilDeleted() {
        val model = app.settled("owner", OWNER_PASSWORD)
        val month = Period.month(model.businessToday)
        val error = mutableStateOf<String?>(null)
        model.run("saving the advance") {
            saveAdvance(model, 3000, {}, mutableStateOf(NURLAN), mutableStateOf(model.businessToday), mutableStateOf("на обед"), error, mutableStateOf(true))
        }
        assertNull(error.value)
        val state = mutableStateOf<Loadable<AdvancesResponse>>(Loadable.Idle)
        model.run("advances") { loadAdvances(month, model, state) }
        val row = loaded(state).rows.single()
        assertEquals(NURLAN, row.employeeId)
        assertEquals(3000, row.amount)
        // With no earnings in the month, NURLAN's payout is minus the 3000 advance.
        assertEquals(-3000, model.payroll(month).items.single { it.employeeId == NURLAN }.payout)

        model.run("deleting") { deleteAdvance(model, row, month, state) }
        assertTrue(loaded(state).rows.isEmpty())
        // Once the advance is gone, NURLAN has nothing in the month and drops out of the payroll
        // items entirely.
        assertTrue(model.payroll(month).items.none { it.employeeId == NURLAN })
    }
}

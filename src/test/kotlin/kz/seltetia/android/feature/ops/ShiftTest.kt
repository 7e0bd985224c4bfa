/*
 * Tests the shift lifecycle: opening, closing with a counted cash sum, the history with its
 * difference, payouts against an employee's earnings, and the day plan. Function-level tests call
 * loadShifts, shiftCloseSubmit and the shift-detail effects through model.run. UI tests set
 * ShiftDetailScreen or ShiftPlanScreen as the activity content, then poll the semantics tree or
 * the backend state until the expected text or plan appears. Orders are added with
 * take(order(...)) after openShift, and the tests expect them to count toward that open shift.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.activity.compose.setContent
import java.time.LocalDate
import kz.seltetia.android.ADMIN_PASSWORD
import kz.seltetia.android.AppRule
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.ShiftDetail
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.ShiftWindowsResponse
import kz.seltetia.android.core.network.ShiftsResponse
import kz.seltetia.android.feature.idle
import kz.seltetia.android.feature.loaded
import kz.seltetia.android.feature.openShift
import kz.seltetia.android.feature.order
import kz.seltetia.android.feature.owner
import kz.seltetia.android.feature.run
import kz.seltetia.android.feature.take
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ShiftScreen, the shift plan and the shift detail through their own functions, the plan through its screen. */
@RunWith(RobolectricTestRunner::class)
class ShiftTest {
    /**
     * AppRule is the outer rule, so its setup wraps the activity rule it creates on the next line.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.activityRule()

    /**
     * Holds the same state objects the shifts screen passes to loadShifts. One instance can be
     * reloaded repeatedly and its latest response read back.
     */
    private class Screen(val model: AppViewModel) {
        val state = idle<ShiftsResponse>()
        val templates = mutableStateOf<List<ShiftTemplate>>(emptyList())
        val day = mutableStateOf(model.businessToday)
        val windows = mutableStateOf<ShiftWindowsResponse?>(null)
        fun load(): ShiftsResponse = model.run("the shifts") { loadShifts(model, state, templates, day, windows) }.let { state.loaded }
    }

    /**
     * Submits a close with the given counted cash, zeros for the two other amounts and a fixed
     * note. Returns whether the success callback ran; a refused close leaves done false and puts
     * the message into error.
     */
    private fun close(model: AppViewModel, shiftId: String, cash: Long, error: MutableState<String?>): Boolean {
        var done = false
        model.run("the closing") { shiftCloseSubmit(model, shiftId, cash, 0, 0, { done = true }, mutableStateOf("недостача"), error, mutableStateOf(true)) }
        return done
    }

    /**
     * One order makes the expected cash 2500. Counting 2000 at close gives a difference of 2000 −
     * 2500 = −500. The closed shift then leaves current empty and heads the history.
     */
    @Test
    fun anOpenedThenClosedShiftIsInTheHistoryWithItsDifference() {
        val screen = Screen(app.owner())
        val id = screen.model.openShift()
        screen.model.take(order())
        assertEquals(2500L, screen.load().expected.cash)
        val error = mutableStateOf<String?>(null)
        assertEquals(true, close(screen.model, id, 2000, error))
        assertNull(error.value)
        val after = screen.load()
        assertNull(after.current)
        assertEquals(id to -500L, after.history.first().let { it.id to it.diff })
    }

    /**
     * The first close succeeds. The second on the same id must fail without calling back and must
     * carry the backend's message.
     */
    @Test
    fun closingAShiftThatIsNotOpenIsRefusedWithTheMessage() {
        val screen = Screen(app.owner())
        val id = screen.model.openShift()
        close(screen.model, id, 0, mutableStateOf(null))
        val error = mutableStateOf<String?>(null)
        assertFalse(close(screen.model, id, 0, error))
        assertEquals("Смена уже закрыта.", error.value)
    }

    /**
     * The employee accrues 750 on one order. Paying out 500 must leave paidOut 500 and rest 750 −
     * 500 = 250 once the detail is reloaded.
     */
    @Test
    fun aShiftPayoutIsRecordedInTheDetail() {
        val screen = Screen(app.owner())
        val id = screen.model.openShift()
        val model = screen.model
        model.take(order(employeeId = NURLAN))
        val detail = idle<ShiftDetail>()
        model.run("the detail") { ShiftDetailLoadEffect(model, id, "shift/$id", detail) }
        val earning = detail.loaded.earnings.single { it.employeeId == NURLAN }
        assertEquals(750L, earning.accrued)
        var error: String? = null
        model.run("the payout") { ShiftPayoutEffect(model, id, earning, 500, {}, { error = it }, {}) }
        assertNull(error)
        model.run("the detail") { ShiftDetailLoadEffect(model, id, "shift/$id", detail) }
        assertEquals(500L to 250L, detail.loaded.earnings.single { it.employeeId == NURLAN }.let { it.paidOut to it.rest })
    }

    /**
     * Guards the row layout: with the «Выдать» button present, every node showing the name must
     * still have a width above zero.
     */
    @Test
    fun anEarningsRowWithItsPayoutButtonStillShowsTheName() {
        val model = app.owner()
        val id = model.openShift()
        model.take(order(employeeId = NURLAN))
        compose.runOnUiThread { compose.activity.setContent { ShiftDetailScreen(model, id) {} } }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Выдать", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val names = compose.onAllNodesWithText("Нурлан").fetchSemanticsNodes()
        assertTrue(names.isNotEmpty() && names.all { it.size.width > 0 })
    }

    /** On the plan screen, ticks [person] for today's day shift and saves; waits for the backend to hold the plan. */
    private fun planToday(model: AppViewModel, person: String) {
        compose.runOnUiThread { compose.activity.setContent { ShiftPlanScreen(model) {} } }
        // Seven «Дневная» labels mean the plan's days have rendered. The first is treated as
        // today's day shift.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Дневная").fetchSemanticsNodes().size == 7 }
        compose.onAllNodesWithText("Дневная")[0].performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText(person).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(person).performClick()
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Сохранить").fetchSemanticsNodes().isEmpty() }
        // The label also goes while the button shows its spinner, before the plan has arrived.
        compose.waitUntil(15_000) { app.server.state.plan.singleOrNull() != null }
    }

    @Test
    fun aPlanEntryIsSavedAndShownForItsDay() {
        val model = app.owner()
        planToday(model, "Нурлан")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Нурлан").fetchSemanticsNodes().isNotEmpty() }
        val today: LocalDate = model.businessToday
        // The backend must hold a single plan cell, dated the business day and listing only this
        // employee's id.
        val cell = app.server.state.plan.single()
        assertEquals(today to listOf(NURLAN), cell.date to cell.employeeIds)
    }

    @Test
    fun anAdminPutsThemselvesOnTheDaysPlan() {
        // Signs in as the seeded admin. The people offered for the day must include «Айгерим», and
        // the saved cell must hold the admin's own user id.
        val model = app.settled("admin", ADMIN_PASSWORD)
        planToday(model, "Айгерим")
        assertEquals(listOf(model.user!!.id.toString()), app.server.state.plan.single().employeeIds)
    }

    private companion object {
        /**
         * Employee id whose earnings row and plan entry are shown as «Нурлан».
         */
        const val NURLAN = "70000000-0000-4000-8000-000000000001"
    }
}

/*
 * Covers pay setup: schemes saved through PayScreen's own functions and through its scheme sheet,
 * and what shifts earn under them. `scheme` builds a scheme valid from the business today with
 * only a percentage set in basis points, saves it, and asserts no error. The first test reads the
 * setup back and checks the summary text, and the second opens a shift to compare two employees'
 * earnings. The last drives the sheet in the UI and reads the saved bonus from the stub server's
 * state.
 */
package kz.seltetia.android.feature.ops

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kz.seltetia.android.AppRule
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.PayDescribe
import kz.seltetia.android.core.network.BonusRule
import kz.seltetia.android.core.network.PaySchemeBody
import kz.seltetia.android.core.network.ShiftDetail
import kz.seltetia.android.feature.idle
import kz.seltetia.android.feature.loaded
import kz.seltetia.android.feature.openShift
import kz.seltetia.android.feature.order
import kz.seltetia.android.feature.owner
import kz.seltetia.android.feature.run
import kz.seltetia.android.feature.take
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PayScreen: schemes saved through its own functions and its scheme sheet, and what shifts earn by them. */
@RunWith(RobolectricTestRunner::class)
class PayTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.activityRule()

    private fun scheme(model: AppViewModel, roleId: String? = null, employeeId: String? = null, percentBp: Int) {
        val error = mutableStateOf<String?>(null)
        // The scheme is valid from today's business date, and `percentBp` is in basis points, so
        // 3500 is 35%.
        val body = PaySchemeBody(roleId, employeeId, BusinessDate.string(model.businessToday), 0, 0, emptyList(), percentBp, 0, emptyList())
        model.run("the scheme") { saveScheme(model, body, {}, error, mutableStateOf(true)) }
        assertNull(error.value)
    }

    @Test
    fun aRolesSchemeIsSavedAndShownInItsSummary() {
        val model = app.owner()
        scheme(model, roleId = WASHER_ROLE, percentBp = 3500)
        val setup = idle<PaySetupState>()
        model.run("the pay setup") { loadPaySetup(model, "staff-pay", setup) }
        val role = setup.loaded.setup.roles.single { it.id == WASHER_ROLE }
        // Picks the scheme in force on today's date from the role's list; the `!!` fails the test
        // if there is none.
        val current = PayDescribe.current(role.schemes, BusinessDate.string(model.businessToday))!!
        // 3500 basis points are summarised as «35% от своих машин».
        assertEquals("35% от своих машин", PayDescribe.schemeSummary(current, setup.loaded.templates))
    }

    @Test
    fun anEmployeesOwnSchemeWinsOverTheRolesInAShiftsEarnings() {
        val model = app.owner()
        scheme(model, employeeId = NURLAN, percentBp = 5000)
        val id = model.openShift()
        model.take(order(employeeId = NURLAN))
        model.take(order(employeeId = DANIYAR))
        val detail = idle<ShiftDetail>()
        model.run("the detail") { ShiftDetailLoadEffect(model, id, "shift/$id", detail) }
        val earned = detail.loaded.earnings.associate { it.employeeId to it.accrued }
        // With a 2500 car each, Нурлан's own 50% scheme gives 1250, while Даниияр stays on the
        // role's rate and gets 750, which is 30%.
        assertEquals(1250L to 750L, earned[NURLAN] to earned[DANIYAR])
    }

    @Test
    fun aBonusRuleIsSentWithTheModelsValues() {
        val model = app.owner()
        compose.runOnUiThread { compose.activity.setContent { PayScreen(model) {} } }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Изменить оплату").fetchSemanticsNodes().isNotEmpty() }
        // Opens the sheet of the first scheme listed.
        compose.onAllNodesWithText("Изменить оплату")[0].performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Добавить премию").fetchSemanticsNodes().isNotEmpty() }
        // The semantics action clicks the node without relying on its position on screen inside
        // the sheet.
        compose.onNodeWithText("Добавить премию").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Машины").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Сумма").performSemanticsAction(SemanticsActions.OnClick)
        val fields = compose.onAllNodes(hasSetTextAction())
        val count = fields.fetchSemanticsNodes().size
        // The new bonus's two fields are taken as the last two text fields; threshold 10, then
        // amount 2000. Adding a field after them would shift these indexes.
        fields[count - 2].performScrollTo().performTextReplacement("10")
        fields[count - 1].performScrollTo().performTextReplacement("2000")
        compose.onNodeWithText("Сохранить оплату").performSemanticsAction(SemanticsActions.OnClick)
        // The button shows a spinner while saving, so the server's state is what tells the save has landed.
        val role = { app.server.state.tenants.first().roles.single { it.id == WASHER_ROLE } }
        // The bonus is read from the role's newest scheme by validFrom.
        compose.waitUntil(15_000) { role().schemes.maxBy { it.validFrom }.bonuses.isNotEmpty() }
        val bonus = role().schemes.maxBy { it.validFrom }.bonuses.single()
        // The expected rule counts cars, needs 10, rewards a fixed 2000 over the total, per day.
        // Its id is taken from the stored bonus because the server assigns it.
        assertEquals(BonusRule(bonus.id, BonusRule.METRIC_CARS, 10, BonusRule.REWARD_FIXED, 2000, BonusRule.BASE_TOTAL, BonusRule.SCOPE_DAY), bonus)
    }

    private companion object {
        /**
         * Ids the tests look up by; NURLAN matches the default employee of orders in the finance
         * tests.
         */
        const val WASHER_ROLE = "60000000-0000-4000-8000-000000000001"
        const val NURLAN = "70000000-0000-4000-8000-000000000001"
        const val DANIYAR = "70000000-0000-4000-8000-000000000002"
    }
}

/*
 * Tests staff management against the test backend. It covers adding, editing, relinking,
 * deactivating and deleting employees, inviting an admin, per-period staff stats, an admin's
 * rights and access, and hiding reviews. Employee changes go through the form and action functions
 * via model.run and are checked in two places: the StaffResponse loaded by
 * employeeDetailInitialLoad, and model.catalog. The stats, admin and review tests render a screen,
 * click through it and poll for text. Tests that need a second signed-in client get one from
 * otherDevice and check its access with refreshError or direct requests.
 */
package kz.seltetia.android.feature.ops

import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kz.seltetia.android.ADMIN_PASSWORD
import kz.seltetia.android.AppPhase
import kz.seltetia.android.AppRule
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.CreatedInvite
import kz.seltetia.android.core.network.CurrentContext
import kz.seltetia.android.core.network.DeviceBody
import kz.seltetia.android.core.network.PayType
import kz.seltetia.android.core.network.Review
import kz.seltetia.android.core.network.StaffEmployee
import kz.seltetia.android.core.network.StaffResponse
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.feature.idle
import kz.seltetia.android.feature.keepsAfterAFailedSwitch
import kz.seltetia.android.feature.loaded
import kz.seltetia.android.feature.order
import kz.seltetia.android.feature.otherDevice
import kz.seltetia.android.feature.refreshError
import kz.seltetia.android.feature.owner
import kz.seltetia.android.feature.run
import kz.seltetia.android.feature.settings.AdminDetailScreen
import kz.seltetia.android.feature.take
import kz.seltetia.android.feature.tap
import kz.seltetia.android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** StaffScreen, EmployeeDetailScreen and the staff stats through their own functions and screens. */
@RunWith(RobolectricTestRunner::class)
class StaffTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.activityRule()

    /**
     * Loads the staff list the way the employee detail screen does and returns the loaded
     * response.
     */
    private fun staff(model: AppViewModel): StaffResponse {
        val state = idle<StaffResponse>()
        model.run("the staff") { employeeDetailInitialLoad(model, state) }
        return state.loaded
    }

    /**
     * Saves a new employee with the name padded by spaces, a fixed phone and percent pay. Fails
     * the test if the form reported an error.
     */
    private fun add(model: AppViewModel, name: String) {
        val error = mutableStateOf<String?>(null)
        model.run("the new employee") {
            saveEmployeeForm(model, null, {}, mutableStateOf(" $name "), mutableStateOf("+77050001122"), mutableStateOf(PayType.PERCENT), error, mutableStateOf(true))
        }
        assertNull(error.value)
    }

    /** Adds [name], then loads the staff as the employee screen does: its state and the new employee. */
    private fun added(model: AppViewModel, name: String): Pair<MutableState<Loadable<StaffResponse>>, StaffEmployee> {
        add(model, name)
        val state = idle<StaffResponse>()
        model.run("the staff") { employeeDetailInitialLoad(model, state) }
        return state to state.loaded.employees.single { it.name == name }
    }

    /**
     * The name is expected back trimmed and the pay type as the string percent. The new employee
     * must also be offered in the intake catalog.
     */
    @Test
    fun anAddedEmployeeIsListedAndOffered() {
        val model = app.owner()
        add(model, "Олжас")
        val listed = staff(model).employees.single { it.name == "Олжас" }
        assertEquals("+77050001122" to "percent", listed.phone to listed.payType)
        assertTrue(model.catalog!!.employees.any { it.name == "Олжас" })
    }

    /**
     * Clearing the phone must store null rather than an empty string. Relinking must give a
     * workerLink different from the one before the edit, while the id stays the same.
     */
    @Test
    fun anEditedEmployeeKeepsTheirPlaceAndGetsANewLink() {
        val model = app.owner()
        val (state, before) = added(model, "Олжас")
        val error = mutableStateOf<String?>(null)
        model.run("the edit") {
            saveEmployeeForm(model, before, {}, mutableStateOf("Олжас Б."), mutableStateOf(""), mutableStateOf(PayType.SALARY), error, mutableStateOf(true))
        }
        assertNull(error.value)
        model.run("the new link") { linkEmployee(model, before, state, mutableStateOf(true)) }
        val after = state.loaded.employees.single { it.id == before.id }
        assertEquals(listOf("Олжас Б.", null, "salary"), listOf(after.name, after.phone, after.payType))
        assertFalse(state.loaded.employees.any { it.name == "Олжас" })
        assertTrue(after.workerLink != null && after.workerLink != before.workerLink)
    }

    @Test
    fun anInvitedAdminAcceptsTheInviteFromASignedOutApp() {
        val model = app.owner()
        val issued = mutableStateOf<CreatedInvite?>(null)
        val error = mutableStateOf<String?>(null)
        model.run("the invite") {
            // The three flags after the name end up as canSeeFinance, canManageStaff and canExport
            // on the created user; the test checks them at the end as true, false, true.
            saveInviteForm(model, {}, mutableStateOf("Мадина"), mutableStateOf(true), mutableStateOf(false), mutableStateOf(true), issued, error, mutableStateOf(true))
        }
        assertNull(error.value)
        val invite = issued.value!!
        assertTrue(invite.code.isNotBlank())
        // The invite link is opened only after sign-out completes. pendingInvite is therefore set
        // on a signed-out app, and accepting it signs in as the new non-owner admin.
        model.logout()
        waitFor("the sign-out") { model.phase == AppPhase.SignedOut && !model.isBusy }
        model.receiveInviteLink(Uri.parse(invite.url))
        model.acceptInvite(model.pendingInvite!!, "madina", "madina-pass-1")
        waitFor("the accepted invite") { model.phase is AppPhase.SignedIn }
        assertFalse(model.isOwner)
        assertEquals("Мадина", model.user?.name)
        val admin = app.server.state.users.single { it.name == "Мадина" }
        assertEquals(listOf(true, false, true), listOf(admin.canSeeFinance, admin.canManageStaff, admin.canExport))
    }

    @Test
    fun anEmployeeIsDeactivatedThenDeleted() {
        val model = app.owner()
        val (state, active) = added(model, "Олжас")
        var left = false
        // Deleting an active employee is refused: the leave callback does not run, and the banner
        // asks to switch the employee off first.
        model.run("the refused deletion") { deleteEmployee(model, active, { left = true }, mutableStateOf(true)) }
        assertEquals(false to "Сначала отключите сотрудника.", left to model.banner?.text)
        // Deactivation updates the shared state in place and drops the employee from the intake
        // catalog. After that, the same delete succeeds and calls back.
        model.run("the deactivation") { toggleEmployeeActive(model, active, state, mutableStateOf(true)) }
        val inactive = state.loaded.employees.single { it.name == "Олжас" }
        assertFalse(inactive.isActive)
        assertFalse(model.catalog!!.employees.any { it.name == "Олжас" })
        model.run("the deletion") { deleteEmployee(model, inactive, { left = true }, mutableStateOf(true)) }
        assertTrue(left)
        assertFalse(staff(model).employees.any { it.name == "Олжас" })
    }

    @Test
    fun theStatsForAPeriodCountThatPeriodsCars() {
        val model = app.owner()
        val now = Instant.now()
        // Orders are placed 0, 3 and 10 days back. Today counts 1 car, the 7-day period counts 2,
        // and the 10-day-old order falls outside both.
        listOf(0L, 3L, 10L).forEach { days -> model.take(order(employeeId = NURLAN, at = now.minus(Duration.ofDays(days)))) }
        var opened: Pair<String, Int>? = null
        compose.runOnUiThread { compose.activity.setContent { StaffStatsScreen(model, {}) { id, _, period -> opened = id to period } } }
        compose.onNodeWithText("Сегодня").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Машин: 1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("7 дней").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Машин: 2").fetchSemanticsNodes().isNotEmpty() }
        // Clicking the row opens the employee with the selected period; the 7-day chip is expected
        // to pass period 1.
        compose.onNodeWithText("Машин: 2").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(NURLAN to 1, opened)
    }

    @Test
    fun anotherPeriodThatFailsToLoadShowsTheErrorAndNotTheShownFigures() {
        val model = app.owner()
        model.take(order(employeeId = NURLAN))
        // The helper switches to another period that fails to load and reports whether the earlier
        // figure «Машин: 1» is still shown. The test requires that it is not.
        assertFalse(app.keepsAfterAFailedSwitch(compose, { StaffStatsScreen(model, {}) { _, _, _ -> } }, "Машин: 1") { compose.onNodeWithText("7 дней").performClick() })
    }

    @Test
    fun anAdminLosesARightIsSwitchedOffThenDeleted() {
        val model = app.owner()
        // A second signed-in session for the seed admin, together with its refresh token, used to
        // see each change from the admin's side.
        val (admin, refresh) = app.otherDevice("admin", ADMIN_PASSWORD, DeviceBody("admin-phone", "Redmi Note 12"))
        var left = false
        compose.runOnUiThread { compose.activity.setContent { AdminDetailScreen(model, AIGERIM) { left = true } } }
        val rightsOn = isToggleable() and isOn()
        // The seed admin starts with exactly one right switched on. A single toggle in the on
        // state therefore marks the screen as loaded.
        compose.waitUntil(15_000) { compose.onAllNodes(rightsOn).fetchSemanticsNodes().size == 1 }
        compose.onNode(rightsOn).tap() // «Ведёт сотрудников», the seed admin's one right
        compose.waitUntil(15_000) { compose.onAllNodes(rightsOn).fetchSemanticsNodes().isEmpty() }
        // Confirms the right is gone on the server, not only in the switch.
        assertFalse(runBlocking { admin.get<CurrentContext>("/auth/me") }.permissions.canManageStaff)
        compose.onNodeWithText("Отключить доступ").tap()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Включить доступ").fetchSemanticsNodes().isNotEmpty() }
        // Switching access off ends the admin's sessions: the refresh is refused, and a new
        // sign-in returns status 401.
        assertEquals(ApiError.Unauthorized, admin.refreshError(refresh))
        val signIn = runCatching { app.otherDevice("admin", ADMIN_PASSWORD, DeviceBody("admin-phone", "Redmi Note 12")) }.exceptionOrNull()
        assertEquals(401, (signIn as ApiError.Problem).problem.status)
        compose.onNodeWithText(StaffDeletion.BUTTON_TITLE).tap()
        // The first click opens the confirmation. The second targets the same title inside the
        // dialog, which deletes the admin and calls back.
        compose.onNode(hasText(StaffDeletion.BUTTON_TITLE) and hasClickAction() and hasAnyAncestor(isDialog())).tap()
        compose.waitUntil(15_000) { left }
        assertFalse(staff(model).users.any { it.id == AIGERIM })
    }

    @Test
    fun aHiddenReviewLeavesTheRatingUntilItIsReturned() {
        val model = app.owner()
        val now = Instant.now()
        val tenant = app.server.state.tenants.first { it.id == model.user!!.tenantId.toString() }
        // Ratings 3.0 and 5.0 average to 4.0. Hiding the first leaves 5.0, and returning it
        // restores 4.0.
        tenant.reviews = listOf(Review("r-1", NURLAN, 3.0, now, comment = "Пятна на стекле"), Review("r-2", NURLAN, 5.0, now))
        compose.runOnUiThread { compose.activity.setContent { EmployeeStatsScreen(model, NURLAN, "Нурлан", 0) {} } }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("4.0").fetchSemanticsNodes().isNotEmpty() }
        // The first hide button belongs to the first review, so only r-1 becomes hidden on the
        // backend.
        compose.onAllNodesWithText("Скрыть отзыв")[0].tap()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("5.0").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(true, false), tenant.reviews.map { it.hidden })
        compose.onNodeWithText("Скрыт").assertExists()
        compose.onNodeWithText("Вернуть отзыв").tap()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("4.0").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(tenant.reviews.any { it.hidden })
    }

    private companion object {
        /**
         * User id of the seed admin opened on the admin detail screen and looked up in the staff
         * users.
         */
        const val AIGERIM = "20000000-0000-4000-8000-000000000003"
        const val NURLAN = "70000000-0000-4000-8000-000000000001"
    }
}

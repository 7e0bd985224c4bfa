/*
 * Checks what an owner sees across several car washes and what the More tab offers and keeps.
 * `openMore` launches the real MainActivity, signs in through the login form and opens the More
 * tab scrolled to «Настройки», returning the scenario. The class keeps that scenario in a field so
 * `@After` closes it. One test drives the model directly: it places orders in two locations,
 * switches between them and compares each location's figures and feed. The others go through the
 * UI for role-dependent entries and the theme choice.
 */
package kz.seltetia.android.feature.locations

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kz.seltetia.android.ADMIN_PASSWORD
import kz.seltetia.android.AppRule
import kz.seltetia.android.MainActivity
import kz.seltetia.android.OWNER_PASSWORD
import kz.seltetia.android.SECOND_WASH
import kz.seltetia.android.pay
import kz.seltetia.android.core.designsystem.Appearance
import kz.seltetia.android.core.designsystem.AppearanceStore
import kz.seltetia.android.feature.finance.order
import kz.seltetia.android.feature.finance.run
import kz.seltetia.android.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A yes/no probe: an empty match list is false, not a failure.
 */
internal fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** Starts the app, signs in by hand and opens the More tab, scrolled to «Настройки». */
internal fun ComposeTestRule.openMore(login: String, password: String): ActivityScenario<MainActivity> {
    // Starts the whole app rather than a single screen, so sign-in and navigation run as in use.
    val activity = ActivityScenario.launch<MainActivity>(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
    waitUntil(15_000) { shows("Логин") }
    onNode(hasText("Логин") and hasSetTextAction()).performTextInput(login)
    onNode(hasText("Пароль") and hasSetTextAction()).performTextInput(password)
    onNodeWithText("Войти").performClick()
    // Matching the Tab role as well keeps any other «Ещё» text from being taken for the tab.
    val more = hasText("Ещё") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    waitUntil(15_000) { onAllNodes(more).fetchSemanticsNodes().isNotEmpty() }
    onNode(more).performClick()
    // Waits for a scrollable container before scrolling, since the tab's content loads after the
    // tap.
    waitUntil(15_000) { onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasScrollAction()).performScrollToNode(hasText("Настройки"))
    return activity
}

/** The owner's locations and switching, the More screen's links and theme. */
@RunWith(RobolectricTestRunner::class)
class LocationsTest {
    @get:Rule(order = 0) val app = AppRule()
    /**
     * The compose rule starts no activity, since `openMore` launches MainActivity itself.
     */
    @get:Rule(order = 1) val compose = app.emptyRule()
    /**
     * Holds the scenario `openMore` returned so `closeActivity` can close it after each test.
     */
    private var activity: ActivityScenario<MainActivity>? = null

    @After fun closeActivity() { activity?.close() }

    @Test
    fun anOwnerSeesBothWashesWithFiguresAndAfterSwitchingTheOthersFeed() {
        val model = app.settled("owner", OWNER_PASSWORD)
        app.server.pay(SECOND_WASH)
        model.order(2500)
        // Exactly one listed location is not the current one.
        val other = model.run("locations") { model.loadLocations() }.single { !it.isCurrent }
        assertEquals("Мойка на Сатпаева", other.name)
        model.switchLocation(other.tenantId)
        // Switching runs in the background; the wait ends when the model shows the other name and
        // is no longer busy.
        waitFor("the switch") { model.tenantName == other.name && !model.isBusy }
        // Class, service and employee are cleared, as the default ids are not used at this
        // location.
        model.order(4000, classId = null, service = null, employeeId = null)
        val list = model.run("locations") { model.loadLocations() }
        assertTrue(list.single { it.name == other.name }.isCurrent)
        // Each location reports only its own order, listed current-first before the switch order:
        // 2500 then 4000, one car each, the same for today and the month.
        assertEquals(listOf(2500L, 4000L), list.map { it.today.revenue })
        assertEquals(listOf(1, 1), list.map { it.today.cars })
        assertEquals(listOf(2500L, 4000L), list.map { it.month.revenue })
        val feed = model.run("the feed") { model.refreshFeedPage(model.businessToday) }.items
        // After the switch the feed lists only the second location's order.
        assertEquals(listOf(4000L), feed.map { it.total })
    }

    private fun shows(text: String) = compose.shows(text)

    /**
     * `app.server.pay()` runs before launch, and the scenario is kept for closing.
     */
    private fun openMore(login: String, password: String) { app.server.pay(); activity = compose.openMore(login, password) }

    @Test
    fun staffHaveNoLocationsEntry() {
        openMore("admin", ADMIN_PASSWORD)
        // Signed in as admin, the More tab has no «Точки» entry.
        assertFalse(shows("Точки"))
    }

    @Test
    fun ownersSeeTheLocationsEntry() {
        openMore("owner", OWNER_PASSWORD)
        assertTrue(shows("Точки"))
    }

    @Test
    fun theDarkThemeChosenInMoreIsKeptAfterARestart() {
        openMore("owner", OWNER_PASSWORD)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(Appearance.DARK.title))
        compose.onNodeWithText(Appearance.DARK.title).performClick()
        compose.waitForIdle()
        // Closing the activity first means the value read below comes from what a new
        // `AppearanceStore` finds on the device, not from the screen.
        activity?.close()
        assertEquals(Appearance.DARK, AppearanceStore(ApplicationProvider.getApplicationContext()).value)
    }
}

/*
 * Tests the owner's devices screen and account deletion by rendering each screen and driving it
 * with clicks and text input. Results are checked from three sides: the text on screen, the other
 * client's refresh or the stored token, and the backend's user records.
 */
package kz.seltetia.android.feature.settings

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import kz.seltetia.android.AppPhase
import kz.seltetia.android.AppRule
import kz.seltetia.android.OWNER_PASSWORD
import kz.seltetia.android.core.model.SecureTokenStore
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.DeviceBody
import kz.seltetia.android.feature.otherDevice
import kz.seltetia.android.feature.owner
import kz.seltetia.android.feature.refreshError
import kz.seltetia.android.feature.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** DevicesScreen and AccountDeletionScreen through the Compose screens. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.activityRule()

    /**
     * True when at least one node shows exactly this text; used as a polling condition.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * A tablet session is added beside this app's own. Signing the tablet out must remove it from
     * the list and make its refresh fail as unauthorized. This device must stay listed, with no
     * sign-out button of its own.
     */
    @Test
    fun theOtherDeviceIsListedAndSignedOut() {
        val model = app.owner()
        val (tablet, refresh) = app.otherDevice("owner", OWNER_PASSWORD, DeviceBody("tablet-1", "Samsung Galaxy Tab"))
        compose.runOnUiThread { compose.activity.setContent { DevicesScreen(model) {} } }
        compose.waitUntil(15_000) { shown("Samsung Galaxy Tab") }
        assertTrue(shown(model.api.deviceName) && shown("это устройство"))
        compose.onNodeWithText("Выйти на этом устройстве").tap()
        compose.onNode(hasText("Выйти") and hasClickAction() and hasAnyAncestor(isDialog())).tap()
        compose.waitUntil(15_000) { !shown("Samsung Galaxy Tab") }
        assertEquals(ApiError.Unauthorized, tablet.refreshError(refresh))
        assertTrue(shown(model.api.deviceName) && !shown("Выйти на этом устройстве"))
    }

    @Test
    fun aWrongPasswordIsRefusedAndTheRightOneDeletesAndSignsOut() {
        val model = app.owner()
        // Reads the token store from the Koin container on each call, so every check sees the
        // value at that moment.
        val storedToken = { GlobalContext.get().get<SecureTokenStore>().read() }
        compose.runOnUiThread { compose.activity.setContent { AccountDeletionScreen(model, rememberNavController()) {} } }
        // The first field takes the password and the second the tenant's name, which the deletion
        // asks to be typed in.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("wrong-pass")
        fields[1].performTextInput(model.tenantName)
        fun delete() {
            compose.onNode(hasText("Удалить аккаунт") and hasClickAction()).tap()
            compose.onNode(hasText("Удалить") and hasClickAction() and hasAnyAncestor(isDialog())).tap()
        }
        // A wrong password must show the message and change nothing: the app stays signed in, the
        // token is kept and every user stays active.
        delete()
        compose.waitUntil(15_000) { shown("Неверный пароль.") }
        assertTrue(model.phase is AppPhase.SignedIn)
        assertNotNull(storedToken())
        assertTrue(app.server.state.users.all { it.isActive })
        fields[0].performTextClearance()
        fields[0].performTextInput(OWNER_PASSWORD)
        // With the right password the app signs out, the stored token is cleared, and the tenant's
        // admin user is deactivated as well.
        delete()
        compose.waitUntil(15_000) { model.phase == AppPhase.SignedOut }
        assertNull(storedToken())
        assertFalse(app.server.state.users.single { it.login == "admin" }.isActive)
    }
}

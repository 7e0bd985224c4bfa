package kz.seltetia.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as Android starts it: TazaApplication from the manifest, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun signInByHand(login: String, password: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Логин") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Логин") and hasSetTextAction()).performTextInput(login)
        compose.onNode(hasText("Пароль") and hasSetTextAction()).performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    @Test
    fun ownerSignsInAndSeesTheOwnerTabs() {
        signInByHand("owner", OWNER_PASSWORD)
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Сводка").fetchSemanticsNodes().isNotEmpty() }
        for (tab in listOf("Отчёт", "Зарплата", "Лента", "Ещё")) compose.onNodeWithText(tab).assertExists()
        compose.onNodeWithText("Приём").assertDoesNotExist()
    }
}

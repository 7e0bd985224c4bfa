package kz.seltetia.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kz.seltetia.android.core.designsystem.Appearance
import kz.seltetia.android.core.designsystem.AppearanceStore
import kz.seltetia.android.core.designsystem.TazaColors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app as Android starts it: TazaApplication from the manifest, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 so the server, base URL and keystore are ready before the compose rule starts.
     */
    @get:Rule(order = 0) val app = AppRule()
    /**
     * An empty rule, because each test launches MainActivity itself with its own intent.
     */
    @get:Rule(order = 1) val compose = app.emptyRule()

    /**
     * The text alone could match a label; the set-text action keeps it to the editable field.
     */
    private val loginField = hasText("Логин") and hasSetTextAction()

    /**
     * Null until launch; closed after each test.
     */
    private var activity: ActivityScenario<MainActivity>? = null

    /** Starts MainActivity as the launcher, a notification tap or an opened [link] does. */
    private fun launch(section: String? = null, link: String? = null) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // A link opens as ACTION_VIEW with the URL as data, as an opened app link arrives.
        link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        activity = ActivityScenario.launch(intent.apply { section?.let { putExtra("section", it) } })
    }

    @After fun closeActivity() { activity?.close() }

    /**
     * Unlike assertExists, fetching nodes does not throw when none match.
     */
    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun awaitShown(matcher: SemanticsMatcher) = compose.waitUntil(15_000) { shows(matcher) }

    /**
     * Role.Tab keeps a heading or button with the same text from counting as a tab.
     */
    private fun tab(title: String) = hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun signInByHand(login: String, password: String) {
        awaitShown(loginField)
        compose.onNode(loginField).performTextInput(login)
        compose.onNode(hasText("Пароль") and hasSetTextAction()).performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    private fun assertTabs(shown: List<String>, hidden: List<String>) {
        // Waits only for the first tab; the rest are checked at once after it appears.
        awaitShown(tab(shown.first()))
        for (title in shown) assertEquals(title, true, shows(tab(title)))
        for (title in hidden) assertEquals(title, false, shows(tab(title)))
    }

    /** A pixel at the lower left of the app's screen, drawn as the window draws it. */
    private fun cornerPixel(): Color {
        var pixel = 0
        activity!!.onActivity {
            // Child 0 of the content frame is the view the app set as its content.
            val view = it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Inset a few pixels from the lower-left corner; the test expects the theme's canvas
            // colour there.
            pixel = bitmap.getPixel(2, view.height - 3)
        }
        return Color(pixel)
    }

    @Test
    fun theLaunchedAppShowsTheSignInScreen() {
        launch()
        awaitShown(loginField)
        compose.onNodeWithText("Войти").assertExists()
    }

    @Test
    fun ownerSignsInAndSeesTheOwnerTabs() {
        app.server.pay()
        launch()
        signInByHand("owner", OWNER_PASSWORD)
        assertTabs(listOf("Сводка", "Отчёт", "Зарплата", "Лента", "Ещё"), hidden = listOf("Приём", "Смена"))
    }

    @Test
    fun staffSignsInAndSeesTheStaffTabs() {
        app.server.pay()
        launch()
        signInByHand("admin", ADMIN_PASSWORD)
        assertTabs(listOf("Приём", "Лента", "Смена", "Клиенты", "Ещё"), hidden = listOf("Сводка", "Отчёт"))
    }

    @Test
    fun theReportSectionOpensTheReportForTheOwner() {
        app.server.pay()
        launch(section = "report")
        signInByHand("owner", OWNER_PASSWORD)
        awaitShown(hasText("Период отчёта"))
    }

    @Test
    fun anInviteLinkOpenedWithAStoredSessionAsksToSignOutFirst() {
        app.settled("owner", OWNER_PASSWORD)
        // The session stored by settled is what the new activity finds.
        launch(link = "https://crm.example/join/inv.4f9c2d7e1a6b8c3d5e0f2a4b6c8d0e1f3a5b7c9d")
        awaitShown(hasText("Чтобы принять приглашение, сначала выйдите из аккаунта."))
        // The owner tabs still show: the link does not sign the stored session out.
        assertTabs(listOf("Сводка", "Отчёт", "Зарплата", "Лента", "Ещё"), hidden = listOf("Приём"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theThemeChosenInTheAppearanceStoreIsTheOneShown() {
        launch()
        awaitShown(loginField)
        val store = GlobalContext.get().get<AppearanceStore>()
        for ((appearance, colors) in listOf(Appearance.DARK to TazaColors.Dark, Appearance.LIGHT to TazaColors.Light)) {
            store.set(appearance)
            // Lets recomposition with the new colours finish before the pixel is read.
            compose.waitForIdle()
            // appearance.key in the message names the theme that failed.
            assertEquals(appearance.key, colors.canvas, cornerPixel())
        }
    }
}

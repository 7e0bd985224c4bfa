package kz.seltetia.android.feature

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kz.seltetia.android.AppRule
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.MainActivity
import kz.seltetia.android.OWNER_PASSWORD
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.OrderInput
import kz.seltetia.android.core.network.OrderItemInput
import java.time.Instant
import java.util.UUID
import kz.seltetia.android.waitFor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.coroutines.runBlocking
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.AccessTokenStore
import kz.seltetia.android.core.network.DeviceBody
import kz.seltetia.android.core.network.LoginRequest
import kz.seltetia.android.core.network.RefreshRequest
import kz.seltetia.android.core.network.TokenBundle

/** Runs one of a screen's suspend functions in the model's scope, as the screen does, and returns its result. */
fun <T> AppViewModel.run(what: String, step: suspend () -> T): T {
    // Started in the model's scope so the step runs on the same dispatcher a screen would use;
    // waitFor polls until it finishes.
    val job = viewModelScope.async { step() }
    waitFor(what) { job.isCompleted }
    // getCompleted is experimental API, hence the suppression; it rethrows the step's failure, so
    // a failing step fails the test here.
    @Suppress("OPT_IN_USAGE") return job.getCompleted()
}

/** The owner of the first wash, paid for by the operator first, signed in with the sign-in's bootstrap and sync over. */
fun AppRule.owner(): AppViewModel = settled("owner", OWNER_PASSWORD)

/** A screen's state holder, empty as the screen starts it. */
fun <T> idle(): MutableState<Loadable<T>> = mutableStateOf(Loadable.Idle)

/** The loaded value of a screen's state, failing with its message otherwise. */
val <T> MutableState<Loadable<T>>.loaded: T get() = when (val v = value) {
    is Loadable.Loaded -> v.value
    is Loadable.Failed -> throw AssertionError("failed: ${v.message}")
    else -> throw AssertionError("not loaded: $v")
}

/** An order as intake builds it: one body wash for a sedan. */
fun order(plate: String = "123ABC02", phone: String? = null, status: String = "paid", employeeId: String? = null, at: Instant = Instant.now()) = OrderInput(
    clientUuid = UUID.randomUUID().toString(), queuedAt = at, performedAt = at, plate = plate, classId = SEDAN,
    employeeId = employeeId, items = listOf(OrderItemInput(BODY_WASH, 2500)), total = 2500, customerPhone = phone,
    paymentMethod = "cash".takeIf { status == "paid" }, status = status,
)

/** Takes [order] as intake does: into the queue, then the sync. */
fun AppViewModel.take(order: OrderInput) = run("the order's sync") { saveOrder(order) }

/**
 * These ids match the same-named constants in the finance tests and must stay equal to them.
 */
const val SEDAN = "30000000-0000-4000-8000-000000000001"
const val BODY_WASH = "40000000-0000-4000-8000-000000000001"
const val COMPLEX = "40000000-0000-4000-8000-000000000002"

/** Opens the suggested shift as the shift tab does; returns its id. */
fun AppViewModel.openShift(): String {
    val state = idle<kz.seltetia.android.core.network.ShiftsResponse>()
    val templates = mutableStateOf<List<kz.seltetia.android.core.network.ShiftTemplate>>(emptyList())
    val day = mutableStateOf(businessToday)
    val windows = mutableStateOf<kz.seltetia.android.core.network.ShiftWindowsResponse?>(null)
    run("the shifts") { kz.seltetia.android.feature.ops.loadShifts(this, state, templates, day, windows) }
    val response = state.loaded
    // With no suggestion the predicate reads it.id == it.id and picks the first template; an
    // unknown suggested id throws.
    val chosen = response.templates!!.first { it.id == (response.suggested?.templateId ?: it.id) }
    run("the opening") {
        kz.seltetia.android.feature.ops.submitShiftOpen(this, response, chosen, templates, mutableStateOf(chosen.id), state, day, windows,
            androidx.test.core.app.ApplicationProvider.getApplicationContext(), mutableStateOf(true))
    }
    // A failed opening shows up in the model's banner rather than as an exception, so it is
    // checked here.
    check(banner == null) { "the opening failed: ${banner?.text}" }
    // The id comes from the state as reloaded after the opening.
    return state.loaded.current!!.id
}

/** Another device signed in as [login] over HTTP with its own [device]: its client (holding the access token) and refresh token. */
fun AppRule.otherDevice(login: String, password: String, device: DeviceBody): Pair<APIClient, String> {
    // A store of its own, so this device's token never replaces the app's.
    val tokens = AccessTokenStore()
    val api = APIClient(server.mobileBaseUrl, tokens)
    val bundle = runBlocking { api.post<LoginRequest, TokenBundle>("/auth/login", LoginRequest(login, password, device)) }
    // Set only after login, since the login request itself goes out without a token.
    tokens.token = bundle.accessToken
    return api to bundle.refreshToken
}

/** That device's refresh with [token]: the error it gets, or null when it is let in. */
fun APIClient.refreshError(token: String): Throwable? =
    runCatching { runBlocking { post<RefreshRequest, TokenBundle>("/auth/refresh", RefreshRequest(token)) } }.exceptionOrNull()

/** Taps an enabled node through its click action (also where it lies below the fold). */
fun SemanticsNodeInteraction.tap() {
    // A semantic click reaches nodes outside the visible area; asserting enabled first makes a
    // disabled button fail the test rather than do nothing.
    assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
}

/**
 * Hosts [screen] and waits until it shows [shown], stops the backend and takes [step] to another period; waits for the
 * screen's load error and tells whether [shown] is still on screen.
 */
fun AppRule.keepsAfterAFailedSwitch(
    compose: AndroidComposeTestRule<*, MainActivity>, screen: @Composable () -> Unit, shown: String, step: () -> Unit,
): Boolean {
    fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    // setContent has to run on the UI thread.
    compose.runOnUiThread { compose.activity.setContent { screen() } }
    compose.waitUntil(15_000) { shows(shown) }
    // With the backend stopped, the load for the next period is bound to fail.
    server.stop()
    step()
    // Waiting for the error text makes sure the check below sees the screen after the failed load,
    // not before it.
    compose.waitUntil(15_000) { shows("Не удалось загрузить") }
    // True means the old period's content is still on screen; callers expect false.
    return shows(shown)
}

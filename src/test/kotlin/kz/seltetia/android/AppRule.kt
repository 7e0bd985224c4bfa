package kz.seltetia.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.AccessTokenStore
import kz.seltetia.android.core.network.DeviceBody
import kz.seltetia.android.core.network.LoginRequest
import kz.seltetia.android.feature.platform.PlatformBillingBody
import kz.seltetia.android.feature.platform.PlatformTenant
import kz.seltetia.stubs.AndroidKeyStoreStandIn
import kz.seltetia.stubs.PlatformTokenBundle
import kz.seltetia.stubs.StubServer
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the app against the backend replacement: starts it on a free loopback port, points the app's base-URL
 * setting at it and installs the keystore stand-in before the app's code runs; stops Koin and the server after.
 * Give it `@get:Rule(order = 0)` so that it runs before an activity rule.
 */
class AppRule : ExternalResource() {
    /**
     * Set in before; reading it earlier throws.
     */
    lateinit var server: StubServer

    /**
     * The effect context of the test's compose rules. Its dispatcher queues a screen's coroutine that resumes after a
     * request, and the test thread runs it while it waits (the rule's frames, [queued], [waitFor]), as a device resumes
     * it on the main thread; the rules' own dispatcher would go on, and lay out the next frame, on the request's thread.
     */
    private val effects = StandardTestDispatcher()

    /**
     * Runs what [effects] holds whenever the test waits for the main thread to be idle, then applies the state written
     * outside a snapshot, as Compose does on a device's main thread: a write left pending would keep the rule from ever
     * finding the app idle («Compose did not get idle after … 60 SECONDS»).
     */
    private val queued = object : IdlingResource {
        override fun getName() = "queued effects"
        override fun isIdleNow(): Boolean {
            // Runs only what is due at the scheduler's current virtual time; delayed tasks wait.
            effects.scheduler.runCurrent()
            Snapshot.sendApplyNotifications()
            // Always reports idle; the draining is a side effect of the idle check itself.
            return true
        }
        // Never busy, so no idle transition is ever reported.
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    /** The compose rule that launches MainActivity, with [effects]. */
    @OptIn(ExperimentalTestApi::class)
    fun activityRule() = createAndroidComposeRule<MainActivity>(effects)

    /** The compose rule for an activity that the test starts itself, with [effects]. */
    @OptIn(ExperimentalTestApi::class)
    fun emptyRule() = createEmptyComposeRule(effects)

    override fun before() {
        // Registered first, so every idle wait of the compose rules already drains effects.
        IdlingRegistry.getInstance().register(queued)
        server = StubServer()
        // Must be set before the activity rule starts the app, hence order 0.
        System.setProperty("taza.apiBaseUrl", server.mobileBaseUrl)
        // Installed before any app code touches the keystore.
        AndroidKeyStoreStandIn.install()
        // Robolectric's default network has no capabilities, which the app reads as offline; a device here is online.
        val net = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, internet)
    }

    override fun after() {
        // Unregistered so a later test's idle checks do not drain this test's dispatcher.
        IdlingRegistry.getInstance().unregister(queued)
        // The next test's application starts Koin again, so this one's context must be gone.
        stopKoin()
        server.stop()
    }

    /** A view model as Koin builds it for an activity. */
    fun newModel(): AppViewModel = GlobalContext.get().get()

    /** Signs in through the view model and waits for the signed-in phase. */
    fun signIn(login: String, password: String, model: AppViewModel = newModel()): AppViewModel {
        model.login(login, password)
        waitFor("sign-in as $login") { model.phase is AppPhase.SignedIn }
        return model
    }

    /** Pays for the first wash as the operator does, signs in and waits until the sign-in's bootstrap and first sync are over. */
    fun settled(login: String, password: String): AppViewModel =
        server.pay().let { signIn(login, password) }.also { m -> waitFor("sign-in of $login to settle") { !m.isBusy } }
}

/** Runs the main looper and the screens' queued coroutines while background requests finish, until [done] holds (15 s at most). */
fun waitFor(what: String, done: () -> Boolean) {
    // Wall-clock budget of 15 000 ms; on expiry check throws with [what].
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Advances the main looper's clock 50 ms so posted and delayed main-thread work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Consults the idling resources, which drains [queued]'s effects.
        Espresso.onIdle()
        // Real time for background request threads to finish.
        Thread.sleep(20)
    }
}

/**
 * Marks a month's payment for [tenantId] as the platform operator does: the operator's sign-in, then
 * PATCH /tenants/{id}/billing. The seeded washes start unpaid; a test that needs an open wash calls this.
 */
fun StubServer.pay(tenantId: String = FIRST_WASH) = runBlocking {
    // A separate token store and client, so the operator's sign-in leaves the app's own session
    // untouched.
    val tokens = AccessTokenStore()
    val api = APIClient(platformBaseUrl, tokens)
    tokens.token = api.post<LoginRequest, PlatformTokenBundle>("/auth/login", LoginRequest("operator", "operator-pass-1", DeviceBody("operator-pc", "PC"))).accessToken
    // Paid until 30 days from now, long enough to cover any test run.
    api.patch<PlatformBillingBody, PlatformTenant>("/tenants/$tenantId/billing", PlatformBillingBody(Instant.now().plus(Duration.ofDays(30)), "month", 15_000, "kaspi"))
}

/**
 * Ids of the stub server's seeded washes.
 */
const val FIRST_WASH = "10000000-0000-4000-8000-000000000001"
const val SECOND_WASH = "10000000-0000-4000-8000-000000000002"
const val OWNER_PASSWORD = "owner-pass-1"
const val ADMIN_PASSWORD = "admin-pass-1"

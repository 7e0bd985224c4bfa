/*
 * Covers order intake from queue to feed: orders taken while the backend is down, their later
 * sync, payments and their revert, backend rejection, a feed read from the device, hand and voice
 * intake, ready-car messages and the pending counter. `goOffline` stops the stub server and
 * returns a step that brings it back with the same port and state, so a test can flip connectivity
 * in the middle. The small helpers set the feed as the activity's content, probe the semantics
 * tree for text, and read an order from the server's state by clientUuid. Tests mostly take an
 * order through the model, show a screen, wait for a text, tap, and then compare what the server
 * stored.
 */
package kz.seltetia.android.feature.intake

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kz.seltetia.android.AppRule
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.feature.feed.FeedScreen
import kz.seltetia.android.feature.order
import kz.seltetia.android.feature.owner
import kz.seltetia.android.feature.run
import kz.seltetia.android.feature.take
import kz.seltetia.android.waitFor
import kz.seltetia.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Orders taken into the offline queue, their sync, and the day's feed with its status steps. */
@RunWith(RobolectricTestRunner::class)
class IntakeTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.activityRule()

    /** Stops the backend; the returned step starts it again on the same port with the same data. */
    private fun goOffline(): () -> Unit {
        // Port and state are read before stopping so the restarted server answers at the same
        // address with the orders it already held. Reassigning `app.server` makes later reads such
        // as `stored` go to the new instance.
        val port = app.server.port
        val state = app.server.state
        app.server.stop()
        return { app.server = StubServer(port, state = state) }
    }

    /**
     * Content is set on the UI thread, as the activity requires.
     */
    private fun showFeed(model: AppViewModel) = compose.runOnUiThread { compose.activity.setContent { FeedScreen(model) } }

    /**
     * `fetchSemanticsNodes` returns an empty list rather than failing when nothing matches, so
     * this is a plain yes/no probe fit for polling.
     */
    private fun shows(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails with a timeout after 15 seconds if the text never appears.
     */
    private fun awaitShown(text: String, substring: Boolean = false) = compose.waitUntil(15_000) { shows(text, substring) }

    /**
     * Null while the server has no order with that clientUuid.
     */
    private fun stored(clientUuid: String) = app.server.state.orders.firstOrNull { it.feed.clientUuid == clientUuid }?.feed

    @Test
    fun anOrderTakenOfflineIsQueuedThenSyncsAndShowsInTheFeed() {
        val model = app.owner()
        val back = goOffline()
        val order = order(plate = "555OFF02")
        model.take(order)
        // While offline the device queue holds exactly this order and the server holds nothing.
        assertEquals(listOf(order.clientUuid), runBlocking { model.queuedOrders() }.map { it.clientId })
        assertNull(stored(order.clientUuid))
        back()
        // Both conditions are needed: the server has the order and the device queue has drained.
        waitFor("the retried sync") { stored(order.clientUuid) != null && runBlocking { model.queuedOrders() }.isEmpty() }
        showFeed(model)
        awaitShown("555OFF02")
        // Once synced, the order is listed normally and the «Не отправлены» section is gone.
        assertFalse(shows("Не отправлены"))
    }

    @Test
    fun aResentOrderJoinsTheDaysListOnceAccepted() {
        val model = app.owner()
        val back = goOffline()
        model.take(order(plate = "606RES02"))
        showFeed(model)
        // The resend button appears for an order whose send failed while offline.
        awaitShown("Отправить снова")
        back()
        compose.onNodeWithText("Отправить снова").performClick()
        // After the resend the unsent section is gone and the plate is in the day's list. The next
        // assert checks that this list is not the device copy.
        compose.waitUntil(15_000) { !shows("Не отправлены") && shows("606RES02") }
        assertFalse(shows("Показано сохранённое на устройстве.", substring = true))
    }

    @Test
    fun anOrderIsPaidWithItsMethodAndTheOwnerRevertsIt() {
        val model = app.owner()
        // Status "ready" is what brings up «Принять оплату» in the feed.
        val order = order(plate = "777PAY02", status = "ready")
        model.take(order)
        showFeed(model)
        awaitShown("Принять оплату")
        compose.onNodeWithText("Принять оплату").performClick()
        awaitShown("Kaspi перевод")
        compose.onNodeWithText("Kaspi перевод").performClick()
        compose.onNodeWithText("Оплачено").performClick()
        awaitShown("Вернуть оплату")
        // The server holds status "paid" with method "kaspi" before any revert.
        assertEquals("paid" to "kaspi", stored(order.clientUuid)!!.let { it.status to it.paymentMethod })
        compose.onNodeWithText("Оплачен").assertExists()
        compose.onNodeWithText("Kaspi перевод").assertExists()
        compose.onNodeWithText("Вернуть оплату").performClick()
        // «Вернуть» confirms the revert asked for by the previous tap.
        compose.onNodeWithText("Вернуть").performClick()
        awaitShown("Принять оплату")
        // The payment is off; the method stays with the order as the next payment's preset.
        assertEquals("ready" to null, stored(order.clientUuid)!!.let { it.status to it.paidAt })
        assertEquals("kaspi", stored(order.clientUuid)!!.paymentMethod)
    }

    @Test
    fun anOrderTheBackendRejectsIsShownForFixingAndCanBeDeleted() {
        val model = app.owner()
        // A random classId is not in the price list, so the server rejects the order and the feed
        // shows the reason.
        model.take(order(plate = "404BAD02").copy(classId = UUID.randomUUID().toString()))
        showFeed(model)
        awaitShown("Сервер не принял")
        compose.onNodeWithText("Класс машины не найден в прайсе.").assertExists()
        compose.onNodeWithText("Удалить").performClick()
        // After the first tap two nodes read «Удалить», and the last one found is tapped to
        // confirm.
        compose.onAllNodesWithText("Удалить").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitUntil(15_000) { !shows("Сервер не принял") }
        // Deleting removes the rejected order from the device queue as well.
        assertEquals(emptyList<Any>(), runBlocking { model.queuedOrders() })
    }

    @Test
    fun theFeedIsReadFromTheDeviceWhenTheBackendIsDown() {
        val model = app.owner()
        model.take(order(plate = "321OLD02"))
        // Loading the feed while online stores it on the device; going offline afterwards leaves
        // only that copy to show.
        model.run("the feed") { model.refreshFeedPage(model.businessToday) }
        val back = goOffline()
        showFeed(model)
        awaitShown("Показано сохранённое на устройстве.", substring = true)
        awaitShown("321OLD02")
        // Brings the server back before the test ends.
        back()
    }

    @Test
    fun anOrderTakenByHandCarriesTheCatalogPriceAndTheCustomersDiscount() {
        val model = app.owner()
        // The screen opens in its "manual" mode.
        compose.runOnUiThread { compose.activity.setContent { IntakeScreen(model, "manual") {} } }
        awaitShown("Госномер")
        compose.onNode(hasText("Госномер") and hasSetTextAction()).performTextInput("123abc02")
        compose.onNodeWithText("Седан").performClick()
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("Кузов"))
        // Taps the first toggleable node once «Кузов» is scrolled into view.
        compose.onAllNodes(isToggleable())[0].performClick()
        // Scrolls to the phone field, found by its sample number.
        list.performScrollToNode(hasText("+7 700 123 45 67"))
        // Typed a key at a time, as the field formats each one.
        val phone = hasSetTextAction() and (hasText("+7 700 123 45 67") or hasText("+7", substring = true))
        "7019998877".forEach { compose.onNode(phone).performTextInput(it.toString()) }
        compose.onNode(hasText("+7 701 999 88 77") and hasSetTextAction()).assertExists()
        list.performScrollToNode(hasText("Принять машину"))
        compose.onNodeWithText("Принять машину").performClick()
        waitFor("the taken order") { app.server.state.orders.isNotEmpty() }
        val taken = app.server.state.orders.single().feed
        // «Асель» is never typed here, yet it must reach the server as the customer's name
        // alongside the typed plate, upper-cased, and the digits-only phone.
        assertEquals(listOf("123ABC02", "Асель", "+77019998877"), listOf(taken.plate, taken.customerName, taken.customerPhone))
        // A fixed total, so it moves with any change to the stub catalog's price or the customer's
        // discount.
        assertEquals(2250L, taken.total)
    }

    @Test
    fun aDictatedOrderFillsThePlateAndClassAfterTheConsent() {
        val model = app.owner()
        compose.runOnUiThread { compose.activity.setContent { IntakeScreen(model, "voice") {} } }
        awaitShown("Распознавание голосового текста")
        // The first «Продолжить» accepts the speech-recognition consent.
        compose.onAllNodesWithText("Продолжить")[0].performClick()
        compose.waitForIdle()
        // Robolectric's shadow records the activity started for a result; it must be the system
        // speech recognizer.
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("номер 777 KZA 02, кроссовер"))
        // Sends back a recognised phrase as a successful result. The plate shows as 777KZA02 and
        // the «Кроссовер» class ends up selected.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, heard) }
        awaitShown("777KZA02")
        compose.onNodeWithText("Кроссовер").assertIsSelected()
    }

    @Test
    fun aReadyCarIsToldByWhatsAppOrACall() {
        val model = app.owner()
        model.take(order(plate = "808WAX02", phone = "+77015550011", status = "ready"))
        showFeed(model)
        awaitShown("Машина готова")
        compose.onNodeWithText("Машина готова").performClick()
        // The first activity started after the tap carries the chat link as its data.
        val chat = shadowOf(compose.activity).nextStartedActivity.data!!
        // The query is cut off to compare only the chat target built from the phone without its
        // plus sign.
        assertEquals("https://wa.me/77015550011", chat.toString().substringBefore("?"))
        assertTrue(chat.getQueryParameter("text")!!.contains("*808WAX02* готов"))
        assertTrue(chat.getQueryParameter("text")!!.contains("*${model.tenantName}*"))
        compose.onNodeWithText("Позвонить").performClick()
        // «Позвонить» starts a second activity with a tel: link to the same phone.
        assertEquals("tel:+77015550011", shadowOf(compose.activity).nextStartedActivity.data.toString())
    }

    @Test
    fun theIntakeHomeCountsTheOrdersWaitingToBeSent() {
        val model = app.owner()
        compose.runOnUiThread { compose.activity.setContent { ReceptionHomeScreen(model, rememberNavController()) } }
        awaitShown("Продиктуйте номер, марку и класс")
        val back = goOffline()
        model.take(order(plate = "111WAI02"))
        // Taken while offline, the order raises the model's pending count to 1.
        compose.waitUntil(15_000) { model.pendingCount == 1 }
        // Scrolling to the counter text fails if it is not on screen, so this doubles as the check
        // that it is shown.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Ждут отправки: 1", substring = true))
        back()
        waitFor("the retried sync") { model.pendingCount == 0 }
        // After the sync the counter line disappears and the server holds the order.
        assertFalse(shows("Ждут отправки", substring = true))
        assertEquals("111WAI02", app.server.state.orders.single().feed.plate)
    }
}

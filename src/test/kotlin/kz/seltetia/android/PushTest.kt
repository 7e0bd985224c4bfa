/*
 * Checks that a data-only push message becomes exactly one posted notification whose tap opens
 * MainActivity at the section named in the message's data. The message goes straight into
 * onMessageReceived of a service Robolectric sets up, and the result is read back from the shadow
 * NotificationManager.
 */
package kz.seltetia.android

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kz.seltetia.android.core.notifications.TazaMessagingService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val app = AppRule()

    @Test
    fun theNotificationOfAMessageOpensItsSection() {
        // Only data fields are set, with no notification payload, so the title asserted below can
        // only have come from the data map.
        val message = RemoteMessage.Builder("device@push")
            .addData("title", "Отчёт за сегодня").addData("body", "Смена закрыта").addData("section", "report").build()
        Robolectric.setupService(TazaMessagingService::class.java).onMessageReceived(message)

        val context = ApplicationProvider.getApplicationContext<Context>()
        // single() fails the test if the service posted no notification or more than one.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("report", tap.getStringExtra("section"))
        assertEquals("Отчёт за сегодня", shadowOf(posted).contentTitle)
    }
}

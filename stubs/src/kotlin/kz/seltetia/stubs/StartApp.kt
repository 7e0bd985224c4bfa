// The README's start command: starts the backend replacement on 127.0.0.1, points the app's base URL
// at it, installs the keystore stand-in, then launches MainActivity under Robolectric (TazaApplication
// comes from the manifest, as on a device) and saves its first screen as target/first-screen.png.
package kz.seltetia.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import kz.seltetia.android.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

const val FIRST_SCREEN = "target/first-screen.png"

fun main() {
    val server = StubServer()
    println("Backend replacement at ${server.mobileBaseUrl}")
    System.setProperty("taza.apiBaseUrl", server.mobileBaseUrl)
    AndroidKeyStoreStandIn.install()
    val result = JUnitCore.runClasses(FirstScreen::class.java)
    result.failures.forEach { println(it.trace) }
    server.stop()
    if (result.wasSuccessful()) println("First screen: ${File(FIRST_SCREEN).absolutePath}")
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Launches the app as Android does and draws its first screen into a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FirstScreen {
    @Test
    fun firstScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the session restore and Compose settle: the clock moves on, background work gets time.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(FIRST_SCREEN).apply { parentFile?.mkdirs() }.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}

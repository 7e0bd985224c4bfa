/*
 * Sets up app-wide services when the process is created: push handling is initialized first, then
 * Koin starts with the application context and appModule.
 */
package kz.seltetia.android

import android.app.Application
import kz.seltetia.android.core.appModule
import kz.seltetia.android.core.notifications.TazaPush
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class TazaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        TazaPush.initialize(this)
        startKoin {
            androidContext(this@TazaApplication)
            modules(appModule)
        }
    }
}

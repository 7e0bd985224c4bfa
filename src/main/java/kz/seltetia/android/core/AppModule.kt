/*
 * Koin module wiring the app's singletons: two preference-backed stores, an access-token holder,
 * an API client that uses that holder, an order sync engine on top of the client, a Room database,
 * and the AppViewModel factory. Koin resolves each get() from these definitions.
 */
package kz.seltetia.android.core

import androidx.room.Room
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BuildConfig
import kz.seltetia.android.core.designsystem.AppearanceStore
import kz.seltetia.android.core.model.SecureTokenStore
import kz.seltetia.android.core.network.APIClient
import kz.seltetia.android.core.network.AccessTokenStore
import kz.seltetia.android.core.network.OrderSyncEngine
import kz.seltetia.android.core.persistence.TazaDatabase
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    single { SecureTokenStore(androidContext()) }
    single { AppearanceStore(androidContext()) }
    single { AccessTokenStore() }
    // trimEnd strips any trailing slash so joined endpoint paths never contain a double slash.
    // The system property taza.apiBaseUrl overrides the built-in base (tests, local server).
    single {
        APIClient(
            baseUrl = (System.getProperty("taza.apiBaseUrl") ?: BuildConfig.API_BASE_URL).trimEnd('/'),
            tokens = get(),
        )
    }
    single { OrderSyncEngine(api = get()) }
    single {
        // The name taza-crm-db is the on-disk database file, so renaming it opens a new, empty
        // database.
        Room.databaseBuilder(androidContext(), TazaDatabase::class.java, "taza-crm-db").build()
    }
    // Each get() is matched by the type of its constructor parameter; this factory builds a
    // ViewModel per owner instead of sharing one.
    viewModel { AppViewModel(androidApplication(), get(), get(), get(), get(), get()) }
}

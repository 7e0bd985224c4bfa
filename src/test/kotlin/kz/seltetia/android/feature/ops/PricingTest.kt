/*
 * Drives the pricing functions directly against the AppRule backend and checks that each change
 * reaches two places: the pricing response and the owner's intake catalog in model.catalog. Each
 * test signs in as owner and runs one save, toggle or load through model.run. It then reads the
 * result from the idle Loadable state that a load fills, or from the catalog.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.mutableStateOf
import kz.seltetia.android.AppRule
import kz.seltetia.android.core.network.PriceType
import kz.seltetia.android.core.network.PricingResponse
import kz.seltetia.android.feature.BODY_WASH
import kz.seltetia.android.feature.SEDAN
import kz.seltetia.android.feature.idle
import kz.seltetia.android.feature.loaded
import kz.seltetia.android.feature.owner
import kz.seltetia.android.feature.run
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PricingScreen and ServiceDetailScreen through their own load and save functions. */
@RunWith(RobolectricTestRunner::class)
class PricingTest {
    /**
     * Source of the owner model and the backend that every test here uses.
     */
    @get:Rule val app = AppRule()

    /**
     * The saved price 2700 must show twice: at once in the catalog the intake reads, and again
     * after a new loadPricingInit. So the save updates local state and is also kept by the
     * backend.
     */
    @Test
    fun anEditedPriceIsThePriceIntakeOffersNext() {
        val model = app.owner()
        val error = mutableStateOf<String?>(null)
        var saved = false
        model.run("the price") { savePrice(model, BODY_WASH, SEDAN, 2700, { saved = true }, error, mutableStateOf(true)) }
        assertNull(error.value)
        assertTrue(saved)
        assertEquals(2700L, model.catalog!!.prices.single { it.serviceId == BODY_WASH && it.classId == SEDAN }.price)
        val pricing = idle<PricingResponse>()
        model.run("the pricing") { loadPricingInit(model, pricing) }
        assertEquals(2700L, pricing.loaded.prices.single { it.serviceId == BODY_WASH && it.classId == SEDAN }.price)
    }

    /**
     * Toggling the active service must flip isActive in the same pricing state object and also
     * remove the service from the intake catalog.
     */
    @Test
    fun aDeactivatedServiceLeavesTheIntakeCatalog() {
        val model = app.owner()
        val state = idle<PricingResponse>()
        model.run("the pricing") { load(model, state) }
        val service = state.loaded.services.single { it.id == BODY_WASH }
        model.run("the deactivation") { serviceToggleActive(model, service, state) }
        assertFalse(state.loaded.services.single { it.id == BODY_WASH }.isActive)
        assertFalse(model.catalog!!.services.any { it.id == BODY_WASH })
    }

    @Test
    fun anAddedClassAndServiceShowInPricingAndIntake() {
        val model = app.owner()
        val error = mutableStateOf<String?>(null)
        // The class name is passed padded with spaces and expected back as «Минивэн», so saveClass
        // trims it. The service form gets an empty third field and PriceType.FROM, which the
        // pricing response reports as the string from.
        model.run("the class") { saveClass(model, {}, mutableStateOf("  Минивэн "), error, mutableStateOf(true)) }
        model.run("the service") {
            saveServiceForm(model, null, {}, mutableStateOf("Воск"), mutableStateOf(PriceType.FROM), mutableStateOf(""), error, mutableStateOf(true))
        }
        assertNull(error.value)
        val pricing = idle<PricingResponse>()
        model.run("the pricing") { load(model, pricing) }
        assertEquals("Минивэн", pricing.loaded.classes.last().name)
        assertEquals("from", pricing.loaded.services.single { it.name == "Воск" }.priceType)
        assertEquals("Минивэн", model.catalog!!.classes.last().name)
        assertTrue(model.catalog!!.services.any { it.name == "Воск" })
    }
}

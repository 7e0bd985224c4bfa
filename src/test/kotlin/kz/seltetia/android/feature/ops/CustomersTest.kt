/*
 * Covers the customer book by calling its screen functions straight from the test, with state
 * holders in place of the UI, plus one UI run of the list's archive chips. `add` saves a customer
 * and asserts no error came back, and `find` runs a search and returns the loaded items. Tests
 * combine them with orders taken through the model to check search by plate, the visits list,
 * counts and archiving.
 */
package kz.seltetia.android.feature.ops

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import kz.seltetia.android.AppRule
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.Customer
import kz.seltetia.android.core.network.CustomerBody
import kz.seltetia.android.core.network.CustomerListResponse
import kz.seltetia.android.core.network.CustomerVisit
import kz.seltetia.android.feature.idle
import kz.seltetia.android.feature.loaded
import kz.seltetia.android.feature.order
import kz.seltetia.android.feature.owner
import kz.seltetia.android.feature.run
import kz.seltetia.android.feature.take
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The customer book: CustomersScreen and CustomerDetailScreen through their own functions and the list's archive chip. */
@RunWith(RobolectricTestRunner::class)
class CustomersTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = app.activityRule()

    private fun add(model: kz.seltetia.android.AppViewModel, name: String, phone: String) {
        val error = mutableStateOf<String?>(null)
        // The error holder stays null on success, which is asserted right after.
        model.run("the new customer") { saveNewCustomer(model, CustomerBody(name = name, phone = phone), {}, error, mutableStateOf(true)) }
        assertNull(error.value)
    }

    private fun find(model: kz.seltetia.android.AppViewModel, query: String): List<Customer> {
        val state = idle<CustomerListResponse>()
        model.run("the search") { searchCustomers(model, state, query) }
        return state.loaded.items
    }

    @Test
    fun anAddedCustomerIsFoundByTheirPlate() {
        val model = app.owner()
        add(model, "Болат", "+7 701 555 44 33")
        model.take(order(plate = "777KZA02", phone = "+77015554433"))
        // The customer was saved with a spaced phone and the order with a compact one. A
        // lower-case partial plate still finds only «Болат».
        assertEquals(listOf("Болат"), find(model, "777kza").map { it.name })
    }

    @Test
    fun aCustomersVisitsListTheirOrders() {
        val model = app.owner()
        add(model, "Болат", "+77015554433")
        val id = find(model, "Болат").single().id
        model.take(order(plate = "777KZA02", phone = "+77015554433"))
        model.take(order(plate = "001AAA02", phone = "+77015554433", status = "accepted"))
        val visits = mutableStateOf<Loadable<List<CustomerVisit>>>(Loadable.Idle)
        model.run("the visits") { loadCustomerVisits(model, id, visits) }
        // Visits come back newest first: the accepted 001AAA02 before 777KZA02.
        assertEquals(listOf("001AAA02", "777KZA02"), visits.loaded.map { it.plate })
        val customer = mutableStateOf<Customer?>(null)
        model.run("the detail") { reloadCustomer(model, id, customer, mutableStateOf<String?>(null)) }
        // Both orders count as visits, while revenue is the single figure 2500.
        assertEquals(2, customer.value!!.visits)
        assertEquals(2500L, customer.value!!.revenue)
    }

    @Test
    fun anArchivedCustomerShowsOnlyWithTheArchive() {
        val model = app.owner()
        add(model, "Болат", "+77015554433")
        val current = find(model, "Болат").single()
        val customer = mutableStateOf<Customer?>(current)
        // Archives the customer, and the result is written back into `customer`.
        model.run("the archiving") { toggleCustomerActive(model, current, current.id, customer, mutableStateOf<String?>(null)) }
        assertFalse(customer.value!!.isActive)
        compose.runOnUiThread { compose.activity.setContent { CustomersScreen(model, rememberNavController(), null) } }
        // Waiting for another customer, «Асель», proves the list has loaded. Without it, the
        // absence check on «Болат» could pass before anything is shown.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Асель")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Болат").assertDoesNotExist()
        compose.onNodeWithText("С архивом").performClick()
        compose.onNodeWithText("Болат").assertExists()
        compose.onNodeWithText("Активные").performClick()
        compose.onNodeWithText("Болат").assertDoesNotExist()
        // The same both ways with a query.
        compose.onNode(hasSetTextAction()).performTextInput("Бол")
        // With the query typed, «С архивом» must bring the archived match back, and «Активные»
        // must hide it again.
        compose.onNodeWithText("С архивом").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Болат")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Активные").performClick()
        compose.onNodeWithText("Болат").assertDoesNotExist()
    }
}

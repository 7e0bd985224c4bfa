/*
 * Exports a seeded wash's data as an .xlsx file, then adds a second, empty wash for the same owner
 * straight into the server state. The owner switches to that wash and imports the file there. The
 * test then checks the import report's counts and checks, and checks that the new wash's day
 * report, staff and vehicles hold what was exported.
 */
package kz.seltetia.android.feature.settings

import java.time.Instant
import kz.seltetia.android.AppRule
import kz.seltetia.android.OWNER_PASSWORD
import kz.seltetia.android.pay
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.network.ImportReport
import kz.seltetia.android.feature.finance.order
import kz.seltetia.android.feature.finance.report
import kz.seltetia.android.feature.finance.run
import kz.seltetia.android.waitFor
import kz.seltetia.stubs.Tenant
import kz.seltetia.stubs.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data screen's export and import. */
@RunWith(RobolectricTestRunner::class)
class DataExchangeTest {
    @get:Rule val app = AppRule()

    @Test
    fun anExportImportedIntoAnEmptyTenantReportsMatchingChecks() {
        val model = app.settled("owner", OWNER_PASSWORD)
        // The three orders total 2500 + 5000 + 3000, but the import checks and the day report
        // expect revenue 7500. So the 3000 order with status "accepted" counts as an order but not
        // as revenue.
        model.order(2500)
        model.order(5000, "kaspi")
        model.order(3000, status = "accepted")
        val (bytes, name) = model.run("the export") { model.api.download("/export") }
        assertTrue(name, name.startsWith("Мойка на Абая") && name.endsWith(".xlsx"))

        // A third wash of the same owner with nothing in it.
        val empty = "10000000-0000-4000-8000-000000000003"
        // The tenant and its user are added together inside one block locked on the state object.
        // The user has the same login and password as the signed-in owner, so this wash becomes
        // one of that owner's locations.
        synchronized(app.server.state) {
            app.server.state.tenants += Tenant(empty, "Мойка в Есиле", phoneVerifiedAt = Instant.now())
            app.server.state.users += User("20000000-0000-4000-8000-000000000009", empty, "owner", OWNER_PASSWORD, "Ерлан Садыков", "owner")
        }
        app.server.pay(empty)
        model.run("locations") { model.loadLocations() }
        model.switchLocation(empty)
        // The switch finishes asynchronously, so the test polls until the model shows the new
        // wash's name and is no longer busy.
        waitFor("the switch") { model.tenantName == "Мойка в Есиле" && !model.isBusy }

        val r = model.run("the import") {
            // The bootstrap is reloaded right after the upload so that the catalog asserts below
            // see the imported staff and vehicles.
            model.api.upload<ImportReport>("/import", bytes, name).also { model.reloadBootstrap() }
        }
        assertEquals(listOf(3, 3, 9, 4, 2, 3, 0, 0), with(r) { listOf(classes, services, prices, employees, vehicles, orders, advances, expenses) })
        // The first two checks are the order count and the revenue, 3 and 7500, which match the
        // exported orders.
        assertEquals(listOf("Заказы" to 3L, "Выручка" to 7500L), r.checks.take(2).map { it.label to it.actual })
        assertTrue(r.checks.toString(), r.checks.all { it.ok })
        val report = model.report(Period.day(model.businessToday)).report
        assertEquals(3, report.orderCount)
        assertEquals(7500, report.revenue)
        assertTrue(model.catalog!!.employees.any { it.name == "Нурлан" })
        assertEquals(listOf("123ABC02"), model.catalog!!.vehicles.map { it.plate })
    }
}

/*
 * Builds navigation route strings. Fixed screens are constants, and functions put ids or query
 * values into path patterns, so every caller uses the same spelling for each route.
 */
package kz.seltetia.android

import android.net.Uri
import kz.seltetia.android.core.model.Period

internal object Routes {
    const val EXPENSES = "expenses"
    const val EXPENSE_TEMPLATES = "expenses/templates"
    const val INTAKE_FORM = "intake/new"
    fun intakeForm(mode: String) = "intake/new?mode=$mode"
    const val SHIFT_PLAN = "shift/plan"
    fun shift(id: String) = "shift/view/$id"
    const val MY_PAY = "my-pay"
    const val PAY = "staff/pay"
    const val SETTINGS = "settings"
    fun report(period: Period): String {
        // from and to are inserted without encoding, and the optional times are added only when
        // non-null and are URI-encoded; for example, from=A, to=B, fromTime=null, toTime="10:00"
        // gives "report/period?from=A&to=B&toTime=10%3A00".
        val route = "report/period?from=${period.from}&to=${period.to}"
        val withFrom = period.fromTime?.let { "$route&fromTime=${Uri.encode(it)}" } ?: route
        return period.toTime?.let { "$withFrom&toTime=${Uri.encode(it)}" } ?: withFrom
    }
    const val PERIODS = "periods"
    /**
     * Only the name is encoded, so spaces or '&' in it cannot split the query; id and period are
     * inserted as they are.
     */
    fun employeeStats(id: String, name: String, period: Int) =
        "staff/stats/employee/$id?name=${Uri.encode(name)}&period=$period"
    fun employee(id: String) = "staff/employee/$id"
    fun admin(id: String) = "staff/admin/$id"
    fun service(id: String) = "pricing/service/$id"
    fun customer(id: String) = "customers/detail/$id"
    const val DATA = "data"
    const val PRICING = "pricing"
    const val STAFF = "staff"
    const val STAFF_STATS = "staff/stats"
    const val ADVANCES = "advances"
    const val DEVICES = "devices"
    const val LOCATIONS = "locations"
    const val DELETE_ACCOUNT = "delete-account"
}

package kz.seltetia.android

import androidx.compose.ui.graphics.vector.ImageVector
import kz.seltetia.android.core.designsystem.TazaIcons

/**
 * The destinations of the app shell, each with its route, title and icon.
 *
 * Two tab groups, never mixed within one bottom bar:
 * - **Staff** — the daily-work layout.
 * - **Owner** — the management layout, shown only for the store owner.
 */
enum class AppSection(
    val route: String,
    val title: String,
    val icon: ImageVector,
) {
    /**
     * HOME, REPORT and PAYROLL appear only in the owner tabs.
     */
    HOME("home", "Сводка", TazaIcons.bar),
    INTAKE("intake", "Приём", TazaIcons.viewfinder),
    FEED("feed", "Лента", TazaIcons.feed),
    REPORT("report", "Отчёт", TazaIcons.report),
    PAYROLL("payroll", "Зарплата", TazaIcons.money),
    SHIFT("shift", "Смена", TazaIcons.schedule),
    CUSTOMERS("customers", "Клиенты", TazaIcons.people),
    MORE("more", "Ещё", TazaIcons.more);

    /**
     * The route strings double as navigation keys, so renaming one changes where saved or linked
     * routes resolve.
     */
    companion object {
        /** Bottom-bar tabs per role. Owner: home/report/payroll/feed/overflow. Everyone else: the
         *  daily intake/feed/shift/customers set plus an overflow tab for the rest. */
        fun tabs(isOwner: Boolean): List<AppSection> =
            if (isOwner) {
                // Both lists keep MORE last and hold five entries; FEED and MORE are the only
                // sections shared by the two groups.
                listOf(HOME, REPORT, PAYROLL, FEED, MORE)
            } else {
                listOf(INTAKE, FEED, SHIFT, CUSTOMERS, MORE)
            }
    }
}

/*
 * Builds the signed-in shell: an adaptive navigation suite shows one item per role tab from
 * AppSection.tabs, and a NavHost maps every tab route and every detail route to its screen. A push
 * tap arrives as model.requestedSection, and a LaunchedEffect consumes it. pushTarget then
 * resolves it, either to a tab switch or to a detail opened over the role's first tab. Every tab
 * switch goes through navigateToTab, which pops to the graph's start destination while saving
 * state, then restores the chosen tab's saved stack. The bar or rail is shown only while the
 * current route equals a tab route, and owners are asked once for the notification permission on
 * Android 13+.
 */
package kz.seltetia.android

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffoldDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.Period
import kz.seltetia.android.core.notifications.PushSection
import kz.seltetia.android.core.notifications.TazaPush
import kz.seltetia.android.feature.feed.FeedScreen
import kz.seltetia.android.feature.finance.AdvancesScreen
import kz.seltetia.android.feature.finance.ClosedPeriodsScreen
import kz.seltetia.android.feature.finance.ExpenseTemplatesScreen
import kz.seltetia.android.feature.finance.ExpensesScreen
import kz.seltetia.android.feature.finance.MyPayScreen
import kz.seltetia.android.feature.finance.PayrollScreen
import kz.seltetia.android.feature.finance.ReportScreen
import kz.seltetia.android.feature.home.OwnerHomeScreen
import kz.seltetia.android.feature.intake.IntakeScreen
import kz.seltetia.android.feature.intake.ReceptionHomeScreen
import kz.seltetia.android.feature.locations.LocationsScreen
import kz.seltetia.android.feature.more.MoreScreen
import kz.seltetia.android.feature.ops.CustomerDetailScreen
import kz.seltetia.android.feature.ops.CustomersScreen
import kz.seltetia.android.feature.ops.EmployeeDetailScreen
import kz.seltetia.android.feature.ops.EmployeeStatsScreen
import kz.seltetia.android.feature.ops.PayScreen
import kz.seltetia.android.feature.ops.PricingScreen
import kz.seltetia.android.feature.ops.ServiceDetailScreen
import kz.seltetia.android.feature.ops.ShiftDetailScreen
import kz.seltetia.android.feature.ops.ShiftPlanScreen
import kz.seltetia.android.feature.ops.ShiftScreen
import kz.seltetia.android.feature.ops.StaffScreen
import kz.seltetia.android.feature.ops.StaffStatsScreen
import kz.seltetia.android.feature.settings.AccountDeletionScreen
import kz.seltetia.android.feature.settings.AdminDetailScreen
import kz.seltetia.android.feature.settings.DataExchangeScreen
import kz.seltetia.android.feature.settings.DevicesScreen
import kz.seltetia.android.feature.settings.SettingsScreen

/**
 * Где открыть push-уведомление внутри авторизованной оболочки.
 *
 * Если нужный раздел – вкладка навигации (есть доступ), переключиться на неё;
 * иначе открыть деталь поверх стартовой вкладки роли.
 */
internal fun pushTarget(section: PushSection, tabs: List<AppSection>, seesFinance: Boolean): PushTarget {
    // The when is used as an expression, so it must cover every PushSection value; a new section
    // fails to compile until it gets a branch here and in the when below.
    val tab = when (section) {
        PushSection.SHIFT -> AppSection.SHIFT
        PushSection.REPORT -> AppSection.REPORT
    }
    // If the role has this tab, the push is a plain tab switch and the fallbacks below are never
    // reached. For example, a role whose tabs include SHIFT gets
    // PushTarget(AppSection.SHIFT.route, isTab = true).
    if (tab in tabs) return PushTarget(tab.route, isTab = true)
    return when (section) {
        // Нет вкладки «Смена» – открываем просмотр смены поверх стартовой вкладки.
        PushSection.SHIFT -> PushTarget("shift/detail", isTab = false)
        // Финансовый отчёт за сегодня. Кто видит финансы – открываем деталь отчёта,
        // остальным ведём на вкладку «Ещё».
        PushSection.REPORT -> {
            // Example: a role without the REPORT tab and with seesFinance false gets the MORE
            // route with isTab = true. The caller then switches tabs instead of pushing
            // report/detail.
            if (seesFinance) PushTarget("report/detail", isTab = false)
            else PushTarget(AppSection.MORE.route, isTab = true)
        }
    }
}

/** Авторизованная оболочка: боковое меню (Material 3 Adaptive). */
@Composable
fun MainShellView(model: AppViewModel) {
    // A single controller is kept across recompositions and passed to every screen, so all
    // navigation in the shell works on one back stack.
    val navController = rememberNavController()
    // The tab list is recomputed only when isOwner changes. Its order matters: the first entry is
    // the NavHost start destination and the tab that push details are opened over.
    val sections = remember(model.isOwner) { AppSection.tabs(model.isOwner) }

    // Collecting the back stack as state recomposes the shell on every navigation. This keeps
    // route, the selected item and isRootDestination current.
    val backStack = navController.currentBackStackEntryAsState().value
    // This is the route pattern, such as "staff/employee/{id}", not the filled-in path. Before the
    // graph is set it is null, no tab matches, and the menu stays hidden.
    val route = backStack?.destination?.route
    // На деталях (route не является корнем вкладки) боковое меню прячется.
    val isRootDestination = sections.any { it.route == route }

    /// Тап по push-уведомлению. Если нужный раздел – вкладка, к которой есть доступ, –
    /// переключаемся на неё; иначе открываем его деталь поверх стартовой вкладки.
    val requestedSection = model.requestedSection
    // The effect restarts whenever the requested section changes. A null key returns at once
    // without navigating.
    LaunchedEffect(requestedSection) {
        val section = requestedSection ?: return@LaunchedEffect
        // The request is cleared before navigating, so each request is handled once.
        model.requestedSection = null
        val target = pushTarget(section, sections, model.seesFinance)
        if (target.isTab) {
            navController.navigateToTab(target.route)
        } else {
            // The role's start tab is selected first, so the detail sits on top of it and Back
            // from the detail lands on that tab. launchSingleTop keeps a second copy of the detail
            // off the stack if it is already on top.
            navController.navigateToTab(sections.first().route)
            navController.navigate(target.route) { launchSingleTop = true }
        }
    }

    /// Разрешение на уведомления с Android 13+ (на Android 12 и ниже оно не нужно). Системный
    /// диалог показываем владельцу один раз, если push доступен на устройстве
    /// (`TazaPush.isAvailable`). Кассирам (не владельцам) уведомления не нужны.
    val context = LocalContext.current
    // The grant result is ignored; only the system dialog is shown.
    val notificationsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { /* granted */ }
    // The SDK check comes before TazaPush.isAvailable, so nothing is requested below Android 13.
    // The flag is set before launching, so a restart of this effect does not show the dialog again
    // while the model keeps it.
    LaunchedEffect(model.isOwner) {
        if (model.isOwner && !model.askedForNotifications &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && TazaPush.isAvailable(context)
        ) {
            model.askedForNotifications = true
            notificationsLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Bar and rail items get identical colors, and only these two item color sets are passed: the
    // selected icon uses onBrand on a brandFill indicator, and unselected items use inkSoft.
    val itemColors = NavigationSuiteDefaults.itemColors(
        navigationBarItemColors = NavigationBarItemDefaults.colors(
            selectedIconColor = Theme.colors.onBrand,
            selectedTextColor = Theme.colors.ink,
            indicatorColor = Theme.colors.brandFill,
            unselectedIconColor = Theme.colors.inkSoft,
            unselectedTextColor = Theme.colors.inkSoft,
        ),
        navigationRailItemColors = NavigationRailItemDefaults.colors(
            selectedIconColor = Theme.colors.onBrand,
            selectedTextColor = Theme.colors.ink,
            indicatorColor = Theme.colors.brandFill,
            unselectedIconColor = Theme.colors.inkSoft,
            unselectedTextColor = Theme.colors.inkSoft,
        ),
    )
    // The bar, rail and drawer containers all use the surface color, so switching layouts does not
    // change the background.
    val suiteColors = NavigationSuiteDefaults.colors(
        navigationBarContainerColor = Theme.colors.surface,
        navigationBarContentColor = Theme.colors.inkSoft,
        navigationRailContainerColor = Theme.colors.surface,
        navigationRailContentColor = Theme.colors.inkSoft,
        navigationDrawerContainerColor = Theme.colors.surface,
        navigationDrawerContentColor = Theme.colors.inkSoft,
    )

    NavigationSuiteScaffold(
        navigationSuiteItems = {
            sections.forEach { section ->
                item(
                    icon = { Icon(section.icon, contentDescription = section.title) },
                    label = { Text(section.title) },
                    selected = route == section.route,
                    onClick = { navController.navigateToTab(section.route) },
                    colors = itemColors,
                )
            }
        },
        // Вкладки только на корне; на деталях прячем меню целиком.
        layoutType = if (isRootDestination) {
            // On tab routes the suite type is chosen from the current window's adaptive info, so
            // the bar or rail follows the window size.
            NavigationSuiteScaffoldDefaults.calculateFromAdaptiveInfo(currentWindowAdaptiveInfo())
        } else {
            // On detail routes no navigation is drawn, and the content takes the whole window.
            NavigationSuiteType.None
        },
        navigationSuiteColors = suiteColors,
        containerColor = Theme.colors.canvas,
    ) {
        // Whatever tab is first for the role becomes the start destination, which navigateToTab
        // pops back to.
        val startDestination = sections.first().route
        Box(Modifier.fillMaxSize().background(Theme.colors.canvas)) {
            // Every route is registered for every role. Role only decides which tabs appear in the
            // menu and which tab is the start.
            NavHost(navController = navController, startDestination = startDestination) {
                composable(AppSection.HOME.route) { OwnerHomeScreen(model, navController) }
                composable(AppSection.INTAKE.route) { ReceptionHomeScreen(model, navController) }
                composable(AppSection.FEED.route) { FeedScreen(model) }
                composable(AppSection.REPORT.route) { ReportScreen(model, navController) }
                composable(AppSection.PAYROLL.route) { PayrollScreen(model, navController) }
                // As a tab, the shift screen gets null where the shift/detail route passes a
                // pop-back lambda.
                composable(AppSection.SHIFT.route) { ShiftScreen(model, navController, null) }
                // As a tab, the customers screen gets null here, while customers/list passes a
                // pop-back lambda.
                composable(AppSection.CUSTOMERS.route) { CustomersScreen(model, navController, null) }
                composable(AppSection.MORE.route) { MoreScreen(model, navController) }

                // The mode query is optional and defaults to "manual". The elvis below repeats
                // that fallback in case the arguments bundle is null.
                composable(
                    "intake/new?mode={mode}",
                    arguments = listOf(
                        navArgument("mode") { type = NavType.StringType; defaultValue = "manual" },
                    ),
                ) { backStackEntry ->
                    val mode = backStackEntry.arguments?.getString("mode") ?: "manual"
                    // Closing the intake screen pops this entry and returns to whatever opened it.
                    IntakeScreen(model, mode) { navController.popBackStack() }
                }

                composable("pricing") { PricingScreen(model, navController) { navController.popBackStack() } }
                // Undeclared path arguments are strings. The {id} segment must be present for the
                // route to match, and orEmpty only covers a missing arguments bundle.
                composable("pricing/service/{id}") { backStackEntry ->
                    val id = backStackEntry.arguments?.getString("id").orEmpty()
                    ServiceDetailScreen(model, id) { navController.popBackStack() }
                }
                // No id travels in this route, so the pay screen works only from what the model
                // holds.
                composable("staff/pay") { PayScreen(model) { navController.popBackStack() } }
                composable("my-pay") { MyPayScreen(model) { navController.popBackStack() } }
                composable("staff") {
                    StaffScreen(model, navController) { navController.popBackStack() }
                }
                composable("staff/employee/{id}") { backStackEntry ->
                    val id = backStackEntry.arguments?.getString("id").orEmpty()
                    // onPay pushes staff/pay above the employee detail, so Back from pay returns
                    // to this employee.
                    EmployeeDetailScreen(
                        model,
                        id,
                        onPay = { navController.navigate("staff/pay") },
                        onBack = { navController.popBackStack() },
                    )
                }
                composable("staff/admin/{id}") { backStackEntry ->
                    val id = backStackEntry.arguments?.getString("id").orEmpty()
                    AdminDetailScreen(model, id) { navController.popBackStack() }
                }
                composable("customers/detail/{id}") { backStackEntry ->
                    val id = backStackEntry.arguments?.getString("id").orEmpty()
                    CustomerDetailScreen(model, id) { navController.popBackStack() }
                }
                composable("customers/list") {
                    CustomersScreen(model, navController) { navController.popBackStack() }
                }
                /// Просмотр смены поверх стартовой вкладки – для тех, у кого нет вкладки «Смена»
                /// (сюда ведёт push раздела смены).
                composable("shift/detail") { ShiftScreen(model, navController) { navController.popBackStack() } }
                composable("shift/plan") { ShiftPlanScreen(model) { navController.popBackStack() } }
                composable("shift/view/{id}") { backStackEntry ->
                    val id = backStackEntry.arguments?.getString("id").orEmpty()
                    ShiftDetailScreen(model, id) { navController.popBackStack() }
                }
                // The detail routes from here on take no arguments, and each one's back callback
                // pops a single entry.
                composable("advances") { AdvancesScreen(model) { navController.popBackStack() } }
                composable("expenses") { ExpensesScreen(model, navController) { navController.popBackStack() } }
                composable("expenses/templates") { ExpenseTemplatesScreen(model) { navController.popBackStack() } }
                composable("periods") { ClosedPeriodsScreen(model) { navController.popBackStack() } }
                composable("settings") { SettingsScreen(model, navController) { navController.popBackStack() } }
                composable("locations") { LocationsScreen(model) { navController.popBackStack() } }
                composable("devices") { DevicesScreen(model) { navController.popBackStack() } }
                composable("data") { DataExchangeScreen(model) { navController.popBackStack() } }
                composable("delete-account") { AccountDeletionScreen(model, navController) { navController.popBackStack() } }
                /// Сводная эффективность команды; из неё – переход в детальную статистику
                /// сотрудника.
                composable("staff/stats") {
                    // The route built by Routes.employeeStats must fit the pattern registered
                    // below, or navigate finds no destination.
                    StaffStatsScreen(
                        model,
                        onBack = { navController.popBackStack() },
                        onOpenEmployee = { id, name, period -> navController.navigate(Routes.employeeStats(id, name, period)) },
                    )
                }
                // Only the path id is required. For example, "staff/stats/employee/42" matches
                // with name "" and period 0.
                composable(
                    "staff/stats/employee/{id}?name={name}&period={period}",
                    arguments = listOf(
                        navArgument("name") { type = NavType.StringType; defaultValue = "" },
                        navArgument("period") { type = NavType.IntType; defaultValue = 0 },
                    ),
                ) { entry ->
                    val id = entry.arguments?.getString("id").orEmpty()
                    val name = entry.arguments?.getString("name").orEmpty()
                    // getInt returns the parsed IntType value, so the elvis applies only when
                    // there is no arguments bundle.
                    val period = entry.arguments?.getInt("period") ?: 0
                    EmployeeStatsScreen(model, id, name, period) { navController.popBackStack() }
                }
                /// Маршрут intake/home – стартовый экран приёмки.
                composable("intake/home") { ReceptionHomeScreen(model, navController) }
                /// Финансовый отчёт из push-уведомления («Отчёт за сегодня»).
                composable("report/detail") { ReportScreen(model, navController) { navController.popBackStack() } }
                /// Отчёт за произвольный период: даты `from`+`to` задают период, время
                /// (`fromTime`, `toTime`) необязательно; без дат отчёт открывается без периода.
                composable(
                    "report/period?from={from}&to={to}&fromTime={fromTime}&toTime={toTime}",
                    arguments = listOf("from", "to", "fromTime", "toTime").map { n ->
                        navArgument(n) { type = NavType.StringType; nullable = true; defaultValue = null }
                    },
                ) { entry ->
                    val from = entry.arguments?.getString("from")
                    val to = entry.arguments?.getString("to")
                    // A Period is built only when both dates are present, while the two times may
                    // stay null. For example, a route with from but no to gives a null period, and
                    // the report opens without a period.
                    val period = if (from != null && to != null) {
                        Period(
                            from = from,
                            to = to,
                            fromTime = entry.arguments?.getString("fromTime"),
                            toTime = entry.arguments?.getString("toTime"),
                        )
                    } else null
                    // This is the same report screen as the tab, but it gets the parsed period and
                    // a back lambda that pops to the caller.
                    ReportScreen(model, navController, period) { navController.popBackStack() }
                }
                /// Расчёт зарплаты команды поверх текущей вкладки.
                composable("payroll/detail") { PayrollScreen(model, navController) { navController.popBackStack() } }
            }
        }
    }
}

/**
 * Переключение корневой вкладки: поп до стартовой вкладки с сохранением состояния
 * и восстановлением состояния выбранной вкладки.
 */
private fun NavHostController.navigateToTab(route: String) = navigate(route) {
    // Everything above the start destination is popped and its stack saved. Example: with MORE →
    // settings open, a push switching to SHIFT saves [MORE, settings] and pushes SHIFT. Selecting
    // MORE later restores settings on top of it.
    graph.startDestinationId.let { start -> popUpTo(start) { saveState = true } }
    // Selecting the tab that is already on top does not push a second copy of it.
    launchSingleTop = true
    // If the target tab was saved by an earlier popUpTo, its saved back stack is brought back
    // instead of a fresh root.
    restoreState = true
}

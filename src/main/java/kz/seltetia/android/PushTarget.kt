package kz.seltetia.android

/** Куда ведёт нажатие на push: экран-вкладка или полный маршрут поверх. */
internal data class PushTarget(val route: String, val isTab: Boolean)

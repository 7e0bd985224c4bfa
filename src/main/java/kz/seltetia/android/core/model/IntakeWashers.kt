package kz.seltetia.android.core.model

import kz.seltetia.android.core.network.CatalogEmployee

/**
 * Сотрудники, которых можно выбрать ответственным на приёмку сейчас.
 *
 * Если состав смены не задан или пуст, доступны все сотрудники.
 *
 * @param onShift сотрудники в смене на момент вызова
 * @param selectedId ответственный из черновика: уже выбранного руками не прячем
 */
fun washersForIntake(
    employees: List<CatalogEmployee>,
    onShift: List<String>?,
    selectedId: String? = null,
): List<CatalogEmployee> {
    // A null or empty shift list means the shift is not set, so nobody is filtered out.
    if (onShift.isNullOrEmpty()) return employees

    // Сравниваем как UUID: состав с сервера и id из каталога не обязаны
    // совпасть посимвольно.
    fun key(id: String) = id.toUuidOrNull() ?: id
    // Ids that are not valid UUIDs are compared as raw strings.
    val present = onShift.map(::key).toSet()
    val selected = selectedId?.let(::key)

    val available = employees.filter {
        // The chosen washer stays in the list even when off shift, so an existing draft choice is
        // not hidden.
        key(it.id) in present || key(it.id) == selected
    }

    // Из списка никого не осталось — показываем всех.
    if (available.isEmpty()) return employees

    // Остался только выбранный вне смены — тоже показываем всех.
    if (available.none { key(it.id) in present }) return employees

    return available
}

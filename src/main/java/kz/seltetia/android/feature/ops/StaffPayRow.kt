/*
 * Holds one fixed row with a money icon and a chevron that leads to the staff pay section; it can
 * only be used inside a Column.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaRow

internal val staffPayRow: @Composable ColumnScope.() -> Unit =
    { TazaRow(title = "Оплата труда", subtitle = "Роли, из чего складывается зарплата и кто на какой роли", icon = TazaIcons.money, chevron = true) }

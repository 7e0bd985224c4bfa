/*
 * Holds two fixed composable pieces for the shift screen: a row linking to the weekly shift plan
 * and an accent "admin" pill.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import kz.seltetia.android.core.designsystem.StatusPill
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaRow
import kz.seltetia.android.core.designsystem.TazaTone

/**
 * The ColumnScope receiver limits it to a Column. The chevron marks the row as one that leads on
 * to another screen.
 */
internal val shiftPlanRow: @Composable ColumnScope.() -> Unit =
    { TazaRow(title = "План смен", subtitle = "Кто выходит на какую смену — на неделю вперёд. При открытии смены состав подставится сам", icon = TazaIcons.calendar, chevron = true) }

/**
 * The RowScope receiver means it is placed inside a Row, for example beside a name, and it uses
 * the accent tone.
 */
internal val adminBadge: @Composable RowScope.() -> Unit =
    { StatusPill(text = "админ", tone = TazaTone.Accent) }

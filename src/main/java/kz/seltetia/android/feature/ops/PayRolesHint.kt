/*
 * Holds a muted small caption, shown as a lazy-list item, that explains pay roles.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import kz.seltetia.android.core.designsystem.Theme

/**
 * The wording matches the subtitle of staffPayRow, so it has to be edited in both places to stay
 * the same.
 */
internal val payRolesHint: @Composable LazyItemScope.() -> Unit =
    { Text(text = "Роли, из чего складывается зарплата и кто на какой роли", color = Theme.colors.inkSoft, style = MaterialTheme.typography.bodySmall) }

package kz.seltetia.android.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** State of a screen's data: not started, in flight, loaded, or failed with a message to show. */
sealed interface Loadable<out T> {
    data object Idle : Loadable<Nothing>
    data object Loading : Loadable<Nothing>
    data class Loaded<out T>(val value: T) : Loadable<T>
    data class Failed(val message: String) : Loadable<Nothing>

    val valueOrNull: T?
        get() = (this as? Loaded<T>)?.value
}

/**
 * Shows a spinner while idle or loading, [TazaErrorState] with a retry on failure, and [content]
 * with the value once loaded.
 */
@Composable
fun <T> LoadableContent(
    state: Loadable<T>,
    onRetry: (() -> Unit)? = null,
    content: @Composable ColumnScope.(T) -> Unit,
) {
    when (state) {
        Loadable.Idle, Loadable.Loading -> Box(
            Modifier.fillMaxWidth().padding(vertical = TazaSpacing.section),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(Modifier.size(28.dp), color = Theme.colors.brandFill, strokeWidth = 2.5.dp)
        }
        is Loadable.Failed -> TazaErrorState(state.message, onRetry)
        is Loadable.Loaded -> Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.base)) { content(state.value) }
    }
}

@Composable
fun TazaErrorState(message: String, onRetry: (() -> Unit)? = null) {
    TazaEmptyState(
        title = "Не удалось загрузить",
        icon = TazaIcons.error,
        description = message,
        actionTitle = if (onRetry != null) "Повторить" else null,
        onAction = onRetry,
    )
}

package kz.seltetia.android.feature.platform

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.AppScaffold
import kz.seltetia.android.core.designsystem.AppTheme
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.LoadableContent
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaFilterRow
import kz.seltetia.android.core.designsystem.TazaIcon
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaTone

@Composable
fun PlatformHomeScreen(
    model: PlatformModel,
    app: AppViewModel,
    onTenantClick: (PlatformTenant) -> Unit,
    onTrashClick: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val loadable = remember { mutableStateOf<Loadable<PlatformTenantList>>(Loadable.Loading) }
    val filter = remember { mutableStateOf(PlatformFilter.ALL) }
    val query = remember { mutableStateOf("") }
    val logoutPending = remember { mutableStateOf(false) }

    suspend fun load() {
        // Спиннер только пока данных ещё нет. При обновлении
        // уже загруженный список остаётся на месте.
        if (loadable.value.valueOrNull == null) loadable.value = Loadable.Loading
        try {
            // Корзина приходит отдельным запросом и дописывается в конец списка.
            val main = model.api.run { json.decodeFromString(PlatformTenantList.serializer(), sendText(HttpMethod.Get, "/tenants", emptyMap(), null)) }
            // A failure here fails the whole load, so the main list is not shown without the trash
            // items. The summary comes from the main response only.
            val trash = model.api.run { json.decodeFromString(PlatformTenantList.serializer(), sendText(HttpMethod.Get, "/tenants", mapOf("status" to "trashed"), null)) }
            loadable.value = Loadable.Loaded(main.copy(items = main.items + trash.items))
        } catch (e: Throwable) {
            // A null message drops the error silently, and the current state is kept.
            val message = model.message(e) ?: return
            // A failure replaces the content only when nothing has loaded yet. Otherwise the old
            // list stays and the error goes to a warning banner.
            if (loadable.value.valueOrNull == null) loadable.value = Loadable.Failed(message) else app.show(message, BannerTone.WARNING)
        }
    }

    // The key is Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    AppScaffold(
        title = "Аккаунты",
        subtitle = "",
        onRefresh = { load() },
    ) {
        item {
            // Retry runs in the screen's scope, so it is cancelled when the screen leaves
            // composition.
            LoadableContent(loadable.value, onRetry = { scope.launch { load() } }) { list ->
                SummaryCards(list.summary)
                if (list.summary.needsCall > 0) {
                    // Tapping the notice switches to the ATTENTION filter.
                    TazaNotice("Сегодня звонить: ${list.summary.needsCall}", icon = TazaIcons.phoneCall, tone = TazaTone.Warning, modifier = Modifier.clickable { filter.value = PlatformFilter.ATTENTION })
                }
                TazaFilterRow(PlatformFilter.options(list.summary.inTrash), filter.value) { filter.value = it }
                // The status filter applies first, then the text search on what remains.
                val shown = list.items.filter { filter.value.matches(it) }
                    .filter { tenant ->
                        val needle = query.value.trim().lowercase()
                        // A blank query matches every tenant. Otherwise the match is a
                        // case-insensitive substring over the non-null fields.
                        needle.isEmpty() || listOfNotNull(tenant.name, tenant.city, tenant.ownerName, tenant.ownerLogin, tenant.ownerPhone)
                            .any { it.lowercase().contains(needle) }
                    }
                if (shown.isEmpty()) {
                    TazaEmptyState("Ничего не нашлось", icon = TazaIcons.search, detail = "Смените фильтр или очистите поиск")
                } else {
                    shown.forEach { tenant -> PlatformTenantCard(tenant) { onTenantClick(tenant) } }
                }
                // The trash link appears only under the TRASHED filter, after the tenant list.
                if (filter.value == PlatformFilter.TRASHED) {
                    TazaCard(modifier = Modifier.clickable { onTrashClick() }) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            TazaIcon(TazaIcons.trash, tone = TazaTone.Signal)
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = "Корзина аккаунтов", color = AppTheme.colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                            }
                            TazaIcon(TazaIcons.chevronRight, tone = TazaTone.Signal, size = 20.dp)
                        }
                    }
                }
                TazaCard {
                    TazaSecondaryButton("Выйти из платформы", { logoutPending.value = true }, tone = TazaTone.Danger)
                }
            }
        }
    }
}

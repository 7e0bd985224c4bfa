/*
 * Renders the screen shown when the account's access is closed, reading access state from
 * AppViewModel and offering ways to contact support, recheck access, open locations or log out.
 * Two remembered flags drive local navigation: showLocations replaces the whole screen with
 * LocationsScreen, and showLogoutConfirm overlays a confirmation dialog. The title and explanation
 * come from two private helpers keyed on model.accessReason and model.isOwner. A second card about
 * stored data appears unless the reason is pending, and its wording and colour depend on whether
 * dataPurgeAt is set. Support actions go through open, which fires a view intent and ignores any
 * failure.
 */
package kz.seltetia.android.feature.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaConfirmDialog
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaWordmark
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.AccessReason
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.TazaSupport
import kz.seltetia.android.feature.locations.LocationsScreen
import kz.seltetia.android.feature.locations.TazaLocations

/**
 * The view shown when access is closed. ONE screen for every non-granting reason — access
 * expired, disabled by us, or still pending — so the way to a human is always the same:
 * a WhatsApp message, then a call, then a recheck.
 */
@Composable
fun LockedView(model: AppViewModel) {
    val context = LocalContext.current
    // Both flags are held with remember, not rememberSaveable, so they reset to false whenever
    // this composable leaves composition or the activity is recreated.
    var showLogoutConfirm by remember { mutableStateOf(false) }
    var showLocations by remember { mutableStateOf(false) }

    // Re-read access on entry.
    LaunchedEffect(Unit) { model.refreshContext() }

    // The early return skips the main column and the logout dialog entirely. BackHandler is
    // registered only while locations are shown, so system back closes locations and returns here
    // instead of passing to the next back handler.
    if (showLocations) {
        BackHandler { showLocations = false }
        LocationsScreen(model, onBack = { showLocations = false })
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = TazaSpacing.wide, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.wide),
    ) {
        Spacer(Modifier.height(8.dp))
        TazaWordmark(62.dp)

        TazaCard(
            modifier = Modifier.widthIn(max = 440.dp),
            padding = TazaSpacing.loose,
            spacing = TazaSpacing.loose,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                Text(
                    lockedTitle(model.accessReason),
                    style = MaterialTheme.typography.titleLarge,
                )
                // A blank name is skipped rather than drawn as an empty Text, which would still
                // add a spacedBy gap inside the column.
                if (model.tenantName.isNotBlank()) {
                    Text(
                        model.tenantName,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Theme.colors.inkSoft,
                    )
                }
                Text(
                    lockedExplanation(model.accessReason, model.isOwner),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Theme.colors.inkSoft,
                )
            }
            // The WhatsApp link comes from model.supportUri with the QUESTION topic. If no app can
            // handle it, open swallows the error and the tap does nothing.
            TazaPrimaryButton(
                title = "Написать в WhatsApp",
                onClick = { open(context, model.supportUri(TazaSupport.Topic.QUESTION)) },
            )
            TazaSecondaryButton(
                title = "Позвонить нам",
                fullWidth = true,
                icon = TazaIcons.phone,
                onClick = { open(context, Uri.parse("tel:+70000000000")) },
            )
            // Calls the same refresh that runs on entry, so the user can recheck without leaving
            // and re-entering the screen.
            TazaGhostButton(
                title = "Проверить ещё раз",
                onClick = { model.refreshContext() },
                modifier = Modifier.fillMaxWidth(),
            )
            // Locations stay reachable on a locked account.
            if (TazaLocations.showsEntry(
                    isOwner = model.isOwner,
                    locationsSupport = model.locationsSupport,
                )
            ) {
                TazaSecondaryButton(
                    title = "Мои точки",
                    fullWidth = true,
                    icon = TazaIcons.building,
                    onClick = { showLocations = true },
                )
            }
        }

        // Not shown for a pending account.
        if (model.accessReason != AccessReason.pending) {
            // Reading dataPurgeAt once into a local keeps the title, body and colour consistent
            // with each other, and lets the non-null branch pass purgeAt straight to
            // BusinessDate.human.
            val purgeAt = model.dataPurgeAt
            TazaCard(modifier = Modifier.widthIn(max = 440.dp), padding = TazaSpacing.loose, spacing = TazaSpacing.base) {
                Text(
                    if (purgeAt == null) "Данные никуда не делись" else "Данные скоро удалим",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    if (purgeAt == null) {
                        "Всё, что вы внесли, на месте. Выгрузка в Excel работает всегда — её " +
                            "можно забрать в веб-версии, даже если решите уйти."
                    } else {
                        "Если доступ не откроется, ${BusinessDate.human(purgeAt)} мы удалим " +
                            "данные этой мойки: машины, зарплату, расходы и клиентов. Останется " +
                            "только название и ваш телефон. Заберите выгрузку в веб-версии заранее."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (purgeAt == null) Theme.colors.inkFaint else Theme.colors.danger,
                )
            }
        }

        // The button only sets a flag; the actual logout happens in the dialog below.
        TazaGhostButton(
            title = "Выйти из аккаунта",
            onClick = { showLogoutConfirm = true },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // The dialog is placed outside the Column, so it is drawn over the screen. Confirming calls
    // only model.logout() and does not clear the flag; dismissing clears it and hides the dialog.
    if (showLogoutConfirm) {
        TazaConfirmDialog(
            title = "Выйти из аккаунта?",
            message = "Вернётесь на экран входа. Данные мойки останутся на месте.",
            confirmLabel = "Выйти",
            onConfirm = { model.logout() },
            onDismiss = { showLogoutConfirm = false },
        )
    }
}

/**
 * Any reason other than pending and disabled falls into else, which lockedExplanation treats as an
 * expired term.
 */
private fun lockedTitle(reason: AccessReason): String = when (reason) {
    AccessReason.pending -> "Номер владельца не подтверждён"
    AccessReason.disabled -> "Доступ приостановлен"
    else -> "Доступ закрыт"
}

/**
 * The isOwner check comes before the reason. For example, a pending account seen by a non-owner
 * gets the "tell the owner" message, not the confirmation instructions.
 */
private fun lockedExplanation(reason: AccessReason, isOwner: Boolean): String {
    if (!isOwner) return "Доступ к продукту сейчас закрыт. Это решается через владельца мойки — скажите ему."
    return when (reason) {
        AccessReason.pending ->
            "Мойка заведена, но номер владельца ещё не подтверждён. Подтвердить можно кнопкой " +
                "в нашем Telegram-боте на сайте — или позвоните нам, подтвердим сами."
        AccessReason.disabled ->
            "Мы приостановили обслуживание этой мойки. Напишите нам — разберёмся."
        else -> "Срок доступа закончился. Напишите или позвоните нам — откроем в тот же день."
    }
}

/**
 * Shared by the WhatsApp and phone buttons. It fires a plain ACTION_VIEW intent and lets the
 * system pick the handler from the URI scheme.
 */
private fun open(context: Context, uri: Uri) {
    // runCatching discards the result, so any exception from startActivity, such as no matching
    // activity, is dropped silently and the UI shows no feedback.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}

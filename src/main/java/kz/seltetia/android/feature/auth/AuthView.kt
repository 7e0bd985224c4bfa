/*
 * Provides the sign-in screen and the screen shown when restoring a session fails. AuthView keeps
 * the login, password, password visibility and invite-sheet flag in local Compose state. It checks
 * the input locally and passes it to AppViewModel.login through submit. The invite sheet opens
 * either from a button or whenever the model exposes a pendingInvite, and dismissing it clears
 * both the local flag and the model's pendingInvite. RestoreFailedView holds no state: it shows a
 * message, a retry callback and, when a URI is given, a support button that launches it through an
 * Intent.
 */
package kz.seltetia.android.feature.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaEmptyState
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaIconButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.TazaWordmark
import kz.seltetia.android.core.designsystem.Theme

/**
 * Sign-in screen composable. It reads model.pendingInvite and model.isBusy and calls model.login
 * only through submit.
 */
@Composable
fun AuthView(model: AppViewModel) {
    // Because these values use remember rather than rememberSaveable, they survive recomposition
    // but reset to their initial values when the activity is recreated.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // One flag drives both the password field's visual transformation and the trailing icon and
    // description, so the two always agree.
    var passwordVisible by remember { mutableStateOf(false) }
    // Set to true by the invite button or by the effect below, and reset to false only by the
    // sheet's onDismiss.
    var showsInvite by remember { mutableStateOf(false) }
    // Captured during composition because the composition local cannot be read inside the button
    // click lambdas further down.
    val handler = LocalUriHandler.current

    // Open the invite sheet whenever a pending invite is present.
    LaunchedEffect(model.pendingInvite) {
        // The effect relaunches only when pendingInvite changes and only ever sets the flag to
        // true. If one token is replaced by another while the sheet is open, it simply stays open.
        if (model.pendingInvite != null) showsInvite = true
    }

    // The login is trimmed only for this check. For example, "  ab " trims to length 2, so isValid
    // is false, while "abc" with password "x" gives true. The untrimmed login is what submit
    // sends.
    val isValid = login.trim().length >= 3 && password.isNotEmpty()

    // The column scrolls, and the status bar, navigation bar and IME insets are applied inside it.
    // This lets the fields scroll clear of the keyboard instead of being covered.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = TazaSpacing.wide, vertical = TazaSpacing.section),
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.wide),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(TazaSpacing.snug))

        TazaWordmark(
            size = 74.dp,
            tagline = "Учёт автомойки без лишнего шума",
        )

        // Limits the card to 440dp so the form stays narrow on wide screens while still shrinking
        // on phones.
        TazaCard(
            modifier = Modifier.widthIn(max = 440.dp),
            padding = TazaSpacing.loose,
            spacing = TazaSpacing.loose,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(TazaSpacing.base),
                horizontalAlignment = Alignment.Start,
            ) {
                TazaTextField(
                    value = login,
                    onValueChange = { login = it },
                    label = "Логин",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    leadingIcon = TazaIcons.person,
                )

                TazaTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = "Пароль",
                    visualTransformation =
                        if (passwordVisible) {
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    leadingIcon = TazaIcons.lock,
                    trailingIcon = {
                        TazaIconButton(
                            icon = if (passwordVisible) TazaIcons.visibilityOff else TazaIcons.visibility,
                            onClick = { passwordVisible = !passwordVisible },
                            contentDescription = if (passwordVisible) "Скрыть пароль" else "Показать пароль",
                        )
                    },
                )

                // The button is enabled only when isValid is true. Its loading indicator follows
                // model.isBusy, so it reflects the model's state rather than any local flag.
                TazaPrimaryButton(
                    title = "Войти",
                    onClick = { submit(isValid, model, login, password) },
                    enabled = isValid,
                    loading = model.isBusy,
                )

                // Opens the sheet without setting pendingInvite, so InviteAcceptView receives a
                // null token in this case.
                TazaGhostButton(
                    title = "У меня есть приглашение",
                    onClick = { showsInvite = true },
                    modifier = Modifier.fillMaxWidth(),
                    tone = TazaTone.Accent,
                )
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Новую мойку регистрирует её владелец на vendor.example",
                style = MaterialTheme.typography.bodySmall,
                color = Theme.colors.inkFaint,
                textAlign = TextAlign.Center,
            )

            Text(
                text = "Продолжая, вы соглашаетесь с документами Taza CRM",
                style = MaterialTheme.typography.bodySmall,
                color = Theme.colors.inkFaint,
                textAlign = TextAlign.Center,
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(TazaSpacing.loose),
                verticalAlignment = Alignment.Top,
            ) {
                // Both legal links go through the LocalUriHandler captured above rather than an
                // explicit Intent.
                TazaGhostButton(
                    title = "Условия использования",
                    onClick = { handler.openUri("https://vendor.example/terms") },
                    tone = TazaTone.Accent,
                )

                TazaGhostButton(
                    title = "Конфиденциальность",
                    onClick = { handler.openUri("https://vendor.example/privacy") },
                    tone = TazaTone.Accent,
                )
            }
        }
    }

    // Dismissing also clears model.pendingInvite. Without that, a sheet opened later from the
    // button would receive the old token instead of null.
    if (showsInvite) {
        // token may be null when the sheet was opened by the button rather than by a pending
        // invite.
        InviteAcceptView(
            model = model,
            token = model.pendingInvite,
            onDismiss = {
                showsInvite = false
                model.pendingInvite = null
            },
        )
    }
}

/**
 * Rechecks the isValid value computed at composition and returns without calling the model when it
 * is false. The login therefore runs only for input that passes the same rule that enables the
 * button.
 */
private fun submit(
    isValid: Boolean,
    model: AppViewModel,
    login: String,
    password: String,
) {
    if (!isValid) return
    model.login(login, password)
}

/** Shown when restoring the session failed; offers a retry and, if available, a support contact. */
@Composable
fun RestoreFailedView(
    message: String,
    supportUri: Uri?,
    onRetry: () -> Unit,
) {
    // The Context is read during composition so the support click lambda can start an activity.
    val context = LocalContext.current

    // spacedBy with CenterVertically both spaces the items and centres the whole group on screen.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(TazaSpacing.wide),
        verticalArrangement = Arrangement.spacedBy(TazaSpacing.loose, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TazaEmptyState(
            title = "Не удалось подключиться",
            description = message,
            icon = TazaIcons.offline,
        )

        TazaPrimaryButton(
            title = "Повторить",
            onClick = onRetry,
        )

        // The support button is composed only when a URI is supplied. With a null URI, only the
        // message and the retry button appear.
        if (supportUri != null) {
            // runCatching absorbs any exception from startActivity, such as
            // ActivityNotFoundException when no app handles the URI. In that case the click does
            // nothing instead of crashing.
            TazaSecondaryButton(
                title = "Написать в поддержку",
                onClick = {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, supportUri)) }
                },
                fullWidth = true,
                icon = TazaIcons.message,
            )
        }
    }
}

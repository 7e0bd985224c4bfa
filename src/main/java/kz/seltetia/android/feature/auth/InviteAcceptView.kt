/*
 * Shows a two-stage invite sheet: first it turns a link token or a typed access code into an
 * invite preview, then it collects a login and password to accept that invite. Whether `preview`
 * is null picks the stage, both for the card body and for the label, enablement and action of the
 * sheet's primary button. Every check goes through `checkInvite`, which toggles the loading flag,
 * clears the old error and stores either the preview or an error message through the setter
 * lambdas. The sheet closes itself once the view model's phase becomes signed-in.
 */
package kz.seltetia.android.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign

import java.util.Locale

import kotlinx.coroutines.launch

import kz.seltetia.android.AppPhase
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaIconButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.InvitePreview

/** Sheet for accepting invite links or manually entered access codes. */
@Composable
fun InviteAcceptView(
    model: AppViewModel,
    token: String?,
    onDismiss: () -> Unit,
) {
    // These values are held with `remember`, so they last only while this composition does; `code`
    // is always stored uppercased.
    var code by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<InvitePreview?>(null) }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var isChecking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The check reruns for each distinct token, and a null token skips it so the user types a code
    // instead. `isChecking` is passed as its current value, and the setters write back into this
    // composable's state.
    LaunchedEffect(token) {
        token?.let { checkInvite(model, isChecking, { isChecking = it }, { error = it }, { preview = it }, it) }
    }
    // The effect reruns on every phase change, so the sheet also closes at once if the phase is
    // already signed-in when it opens.
    LaunchedEffect(model.phase) {
        // Successful acceptance signs in globally and dismisses this sheet.
        if (model.phase is AppPhase.SignedIn) onDismiss()
    }

    TazaSheet(
        title = "Приглашение",
        onDismiss = onDismiss,
        onPrimary = {
            if (preview == null) {
                // Until a preview exists, the primary action checks the typed code.
                scope.launch { checkInvite(model, isChecking, { isChecking = it }, { error = it }, { preview = it }, code) }
            } else {
                // A link token takes priority over the typed code, so a sheet opened from a link
                // accepts that token even if the code field holds text.
                model.acceptInvite(token ?: code, login, password)
            }
        },
        primaryLabel = when {
            preview == null -> "Проверить"
            // `== true` is needed because `preview` is read as nullable here; a reset invite turns
            // the action into setting a new password.
            preview?.isReset == true -> "Задать новый пароль"
            else -> "Войти в мойку"
        },
        primaryEnabled = if (preview == null) code.trim().length >= 6 else login.trim().length >= 3 && password.length >= 8,
        primaryLoading = isChecking || model.isBusy,
    ) {
        TazaCard(padding = TazaSpacing.loose, spacing = TazaSpacing.loose) {
            if (preview == null) {
                Text("Введите код, который продиктовал владелец мойки.", color = Theme.colors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                // Uppercasing with `Locale.ROOT` gives the same result on every device locale, so
                // "abcd-2345" is stored as "ABCD-2345".
                TazaTextField(
                    value = code,
                    onValueChange = { code = it.uppercase(Locale.ROOT) },
                    label = "ABCD-2345",
                    leadingIcon = TazaIcons.number,
                )
            } else {
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
                    // `preview` is a delegated property, so Kotlin can't smart-cast it; the
                    // surrounding branch runs only when it is non-null.
                    Text(
                        text = if (preview!!.isReset) "Восстановление доступа в «${preview!!.washName}»" else "Автомойка «${preview!!.washName}» приглашает вас администратором",
                        color = Theme.colors.ink,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        if (preview!!.isReset) "Придумайте новый пароль. Все прежние устройства выйдут из аккаунта." else "Придумайте логин и пароль — знать их будете только вы.",
                        color = Theme.colors.inkFaint,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                TazaTextField(login, { login = it }, label = "Логин", leadingIcon = TazaIcons.person)
                TazaTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = "Пароль",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    leadingIcon = TazaIcons.lock,
                    trailingIcon = {
                        TazaIconButton(
                            icon = if (passwordVisible) TazaIcons.visibilityOff else TazaIcons.visibility,
                            onClick = { passwordVisible = !passwordVisible },
                            contentDescription = if (passwordVisible) "Скрыть пароль" else "Показать пароль",
                        )
                    },
                )
                // This hint matches `primaryEnabled`, which needs at least 8 untrimmed password
                // characters and at least 3 trimmed login characters.
                Text("Пароль — не короче 8 символов.", color = Theme.colors.inkFaint, style = MaterialTheme.typography.bodySmall)
            }
        }
        // This extra button is hidden while a check runs and uses the same trimmed six-character
        // minimum as the primary action; "ABC-12" already qualifies.
        if (preview == null && !isChecking) {
            TazaPrimaryButton(
                title = "Проверить код",
                onClick = { scope.launch { checkInvite(model, isChecking, { isChecking = it }, { error = it }, { preview = it }, code) } },
                enabled = code.trim().length >= 6,
            )
        }
        // The error shows in both stages and is cleared at the start of each new check.
        error?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
    }
}

private suspend fun checkInvite(
    model: AppViewModel,
    isChecking: Boolean,
    setChecking: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setPreview: (InvitePreview?) -> Unit,
    token: String,
) {
    // Returns early when the caller's value of the flag says a check is already running.
    if (isChecking) return
    setChecking(true); setError(null)
    try {
        // On failure `setPreview` is never called, so the sheet stays on whatever stage it was
        // showing.
        setPreview(model.previewInvite(token))
    } catch (e: Throwable) {
        // An `ApiError` with a non-null message shows that message; any other failure falls back
        // to `model.message(e)`.
        setError((e as? ApiError)?.message ?: model.message(e))
    }
    // This runs after both success and a caught failure, so the loading flag is always reset.
    setChecking(false)
}

package kz.seltetia.android.feature.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.TazaToggleRow
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.network.CreatePaymentMethodRequest
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.UpdatePaymentMethodRequest

/**
 * Lists the user's own payment methods with toggle and delete, plus a form to add one. Every
 * change goes through performPaymentAction and then onChanged reloads the list.
 */
@Composable
private fun PaymentMethodsCard(
    methods: List<PaymentMethodItem>,
    model: AppViewModel,
    onChanged: suspend () -> Unit,
) {
    // This scope belongs to the composition. Leaving the screen cancels a pending action, and the
    // finally block still runs.
    val scope = rememberCoroutineScope()
    val nameField = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    TazaCard {
        TazaSectionHeader(title = "Свои способы оплаты", systemImage = TazaIcons.building)
        Text(
            text = "Кроме нала, Kaspi и безнала. Например, «Фирма» — машины по " +
                "договору с компанией: это выручка и процент мойщику, но не деньги " +
                "в кассе смены. В сводке и отчёте — отдельной строкой",
            style = MaterialTheme.typography.bodySmall,
        )

        // With no methods, only this hint and the add form are shown.
        if (methods.isEmpty()) {
            Text(
                text = "Своих способов пока нет",
                style = MaterialTheme.typography.bodySmall,
                color = Theme.colors.inkFaint,
            )
        }

        methods.forEach { method ->
            TazaDivider()
            TazaToggleRow(
                title = method.name,
                checked = method.isActive,
                onCheckedChange = { on ->
                    performPaymentAction(
                        scope,
                        busy,
                        {
                            // Only the active flag is sent. The name is not part of this update.
                            model.statusRepository.updatePaymentMethod(method.id, UpdatePaymentMethodRequest(isActive = on))
                        },
                        model,
                        error,
                        onChanged,
                    )
                },
                enabled = !isBusy(busy) && model.canWrite,
                note = "В выборе оплаты",
            )
            TazaGhostButton(
                title = "Удалить",
                onClick = {
                    performPaymentAction(
                        scope,
                        busy,
                        {
                            model.statusRepository.deletePaymentMethod(method.id)
                        },
                        model,
                        error,
                        onChanged,
                    )
                },
                tone = TazaTone.Danger,
                enabled = !isBusy(busy) && model.canWrite,
            )
        }

        TazaDivider()
        TazaFormField(title = "Название") {
            TazaTextField(
                value = readName(nameField),
                onValueChange = { if (it.length <= 40) nameField.value = it },
                placeholder = "Например, Фирма",
            )
        }
        TazaSecondaryButton(
            title = "Добавить",
            onClick = {
                val cleaned = readName(nameField).trim()
                performPaymentAction(
                    scope,
                    busy,
                    {
                        model.statusRepository.createPaymentMethod(CreatePaymentMethodRequest(cleaned))
                        // The field is cleared only after the create call returns. On failure the
                        // typed name stays for a retry.
                        nameField.value = ""
                    },
                    model,
                    error,
                    onChanged,
                )
            },
            accent = TazaTone.Accent,
            enabled = !isBusy(busy) && model.canWrite && readName(nameField).isNotBlank(),
            fillsWidth = true,
        )

        readError(error)?.let { TazaNotice(text = it, tone = TazaTone.Danger, icon = TazaIcons.warning) }
    }
}

private fun readName(state: MutableState<String>): String = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

// Пока действие идёт, карточка занята. После успеха ошибка сбрасывается и список
// обновляется; при сбое показывается текст, который вернул обработчик модели.
private fun performPaymentAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    action: suspend () -> Unit,
    model: AppViewModel,
    error: MutableState<String?>,
    onSuccess: suspend () -> Unit,
) {
    // Busy is set before the coroutine starts, so every button on the card is disabled from the
    // next frame and a second tap cannot launch a parallel request.
    setBusy(busy, true)
    scope.launch {
        try {
            action()
            // The error is cleared before onSuccess runs. If the refresh throws, the catch below
            // shows that failure instead, even though the action itself succeeded.
            setError(error, null)
            onSuccess()
        } catch (cause: Throwable) {
            val message = model.handle(cause)
            // An empty message from the model handler is treated like null, so no blank notice
            // appears.
            setError(error, message?.takeIf { it.isNotEmpty() })
        } finally {
            // Busy is reset in finally, so the card unlocks after a failure and after cancellation
            // too.
            setBusy(busy, false)
        }
    }
}

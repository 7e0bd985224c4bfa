package kz.seltetia.android.feature.ops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.model.BasisPoints
import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.model.nilIfBlank
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.ApiResult
import kz.seltetia.android.core.network.Customer
import kz.seltetia.android.core.network.CustomerBody
import kz.seltetia.android.core.network.DiscountType

@Composable
private fun CustomerFormSheet(
    model: AppViewModel,
    customer: Customer?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // This scope is bound to the sheet's composition, so leaving the sheet cancels a save that is
    // still in flight.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(customer?.name.orEmpty()) }
    // Стартовое значение сразу приводим к маске ввода.
    var phone by remember { mutableStateOf(TazaPhone.formatInput(customer?.phone.orEmpty())) }
    var notes by remember { mutableStateOf(customer?.notes.orEmpty()) }
    // Неизвестный тип скидки в черновике заменяется на NONE; процент показываем через BasisPoints.
    var discountType by remember { mutableStateOf(customer?.discount?.takeIf(DiscountType::isKnown) ?: DiscountType.NONE) }
    // This reads discountType after it has been normalized, so an unknown stored type falls to
    // NONE and shows the raw integer. For PERCENT, the stored value is in basis points and is
    // shown as a percent string.
    var discountValue by remember {
        mutableStateOf(
            customer?.let {
                when (discountType) {
                    DiscountType.PERCENT -> BasisPoints.format(it.discountValue)
                    else -> it.discountValue.toString()
                }
            }.orEmpty(),
        )
    }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    TazaSheet(
        title = if (customer == null) "Новый клиент" else "Клиент",
        onDismiss = onDismiss,
        primaryEnabled = name.trim().length >= 2 && !TazaPhone.inputInvalid(phone),
        busy = saving,
        onPrimary = {
            var body = CustomerBody(
                id = customer?.id,
                name = name.trim(),
                phone = TazaPhone.normalize(phone),
                notes = notes.nilIfBlank(),
            )
            if (model.isOwner()) {
                // Discount fields are sent only for an owner. For anyone else, the body goes out
                // without discount fields from this form.
                val parsedDiscount = when (discountType) {
                    DiscountType.NONE -> 0
                    DiscountType.AMOUNT -> parseMoney(discountValue)?.toInt() ?: run {
                        error = "Введите сумму скидки целым числом в тенге."
                        // Returning here skips setting saving to true. The sheet stays editable
                        // and shows the error, and nothing is sent.
                        return@TazaSheet
                    }
                    DiscountType.PERCENT -> BasisPoints.parsePercent(discountValue) ?: run {
                        error = "Введите процент от 0 до 100, максимум с двумя знаками после запятой."
                        return@TazaSheet
                    }
                    // Неизвестный тип скидки не сохраняем.
                    DiscountType.UNKNOWN -> {
                        error = "Неизвестный тип скидки. Обновите данные и повторите."
                        return@TazaSheet
                    }
                }
                body = body.copy(
                    discountType = discountType.raw,
                    discountValue = parsedDiscount,
                )
            }
            saving = true
            scope.launch {
                // The same call handles both cases. A null customer id creates a new customer, and
                // a non-null id updates that customer.
                when (val result = model.backend.saveCustomer(body)) {
                    is ApiResult.Ok -> onSaved()
                    is ApiResult.Err -> {
                        error = operationMessage(result, "Карточка перечитана. Проверьте поля и повторите.")
                        // Saving is reset only on failure. On success, onSaved takes over and the
                        // sheet stays busy until it closes.
                        saving = false
                    }
                }
            }
        },
    ) {
        customerFormFields(model, name, phone, notes, discountType, discountValue, error)
    }
}

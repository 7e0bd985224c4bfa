package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPhoneField
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaSegmentedControl
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.Customer
import kz.seltetia.android.core.network.CustomerListResponse
import kz.seltetia.android.core.network.CustomerVisit
import kz.seltetia.android.core.network.DiscountType

// Customer screens and their helpers. This part holds the body of the customer form sheet and the
// small state setters that it and its neighbours use.
// Members used here but declared in other parts:
//   private fun nameValue(state: MutableState<String>): String
//   private fun phoneValue(state: MutableState<String>): String
//   private fun notesValue(state: MutableState<String>): String
//   private fun discountType(state: MutableState<DiscountType>): DiscountType
//   private fun discountAmount(state: MutableState<String>): String
//   private fun errorMessage(state: MutableState<String?>): String?
@Composable
private fun ColumnScope.CustomerFormSheetContent(
    model: AppViewModel,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    notesState: MutableState<String>,
    discountTypeState: MutableState<DiscountType>,
    discountAmountState: MutableState<String>,
    errorState: MutableState<String?>
) {
    // Name, phone and notes are editable by every role; each field reads through its value helper
    // and writes through its setter.
    TazaCard {
        TazaFormField("Имя") {
            TazaTextField(
                nameValue(nameState),
                { nameState.setNameValue(it) },
                placeholder = "Как зовут клиента"
            )
        }
        TazaFormField(
            "Телефон",
            hint = "По нему находится клиент на приёме и применяется скидка"
        ) {
            // The phone is the key the customer is found by at reception and the one the discount
            // is applied through.
            TazaPhoneField(phoneValue(phoneState), { phoneState.setPhoneValue(it) })
        }
        TazaFormField("Заметки") {
            // Notes are optional and multi-line, and they do not take focus when the sheet opens,
            // so focus stays on an earlier field.
            TazaTextField(
                notesValue(notesState),
                { notesState.setNotesValue(it) },
                placeholder = "Необязательно",
                singleLine = false,
                minHeight = 72.dp,
                autoFocus = false
            )
        }
    }
    // Only owners can edit the discount; everyone else sees a read-only notice instead of the
    // controls.
    if (model.isOwner) {
        TazaCard {
            TazaSectionHeader("Скидка", icon = TazaIcons.Percent)
            // Segment indices follow DiscountType.known, so the tap callback maps an index
            // straight back into that list; reordering the list reorders the segments.
            TazaSegmentedControl(
                DiscountType.known.map { it.title },
                // An unknown type falls back to the first segment
                DiscountType.known.indexOf(discountType(discountTypeState)).coerceAtLeast(0),
                { discountTypeState.setDiscountType(DiscountType.known[it]) }
            )
            // The amount field appears only for a discount that is not NONE; switching back to
            // NONE hides it but leaves the typed amount in its state.
            if (discountType(discountTypeState) != DiscountType.NONE) {
                TazaFormField(
                    if (discountType(discountTypeState) == DiscountType.PERCENT) "Процент" else "Сумма, ₸"
                ) {
                    TazaTextField(
                        discountAmount(discountAmountState),
                        { discountAmountState.setDiscountAmount(it) },
                        placeholder = if (discountType(discountTypeState) == DiscountType.PERCENT) "35" else "1000",
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (discountType(discountTypeState) == DiscountType.PERCENT)
                                KeyboardType.Decimal
                            else
                                KeyboardType.Number
                        )
                    )
                }
            }
        }
    } else {
        TazaNotice("Скидку меняет владелец.", TazaIcons.Lock, tone = TazaTone.Warning)
    }
    // A null message shows nothing; any non-null message, even an empty one, shows a danger notice
    // under the form.
    errorMessage(errorState)?.let {
        TazaNotice(it, TazaIcons.Warning, tone = TazaTone.Danger)
    }
}

/**
 * The setters below only assign the value; they give state writes a name that can be used as a
 * lambda.
 */
private fun MutableState<Loadable<CustomerListResponse>>.setCustomersState(value: Loadable<CustomerListResponse>) {
    this.value = value
}

private fun MutableState<String>.setSearchQuery(value: String) {
    this.value = value
}

private fun MutableState<Customer>.setCustomer(value: Customer) {
    this.value = value
}

private fun MutableState<Loadable<List<CustomerVisit>>>.setVisitsState(value: Loadable<List<CustomerVisit>>) {
    this.value = value
}

private fun MutableState<String>.setDetailInput(value: String) {
    this.value = value
}

private fun MutableState<String>.setNameValue(value: String) {
    this.value = value
}

private fun MutableState<String>.setPhoneValue(value: String) {
    this.value = value
}

private fun MutableState<String>.setNotesValue(value: String) {
    this.value = value
}

private fun MutableState<DiscountType>.setDiscountType(value: DiscountType) {
    this.value = value
}

private fun MutableState<String>.setDiscountAmount(value: String) {
    this.value = value
}

private fun MutableState<String?>.setErrorMessage(value: String?) {
    this.value = value
}

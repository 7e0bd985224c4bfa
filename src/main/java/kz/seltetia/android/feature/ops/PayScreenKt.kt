package kz.seltetia.android.feature.ops

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import java.time.LocalDate
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.money
import kz.seltetia.android.core.network.StaffRole

// Each updater changes a single field of the draft and keeps the others.

private fun selectRevenueKind(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    // The draft passed in must be the latest one, because the copy is built from it. Calling two
    // updaters with the same stale draft loses the first change.
    function(draft.copy(kind = "shift_revenue"))
}

private fun selectCarsKind(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    function(draft.copy(kind = "shift_cars"))
}

private fun setBonusSecondText(function: (BonusDraft) -> Unit, draft: BonusDraft, it: String) {
    function(draft.copy(threshold = it))
}

private fun resetBonusFlag(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    function(draft.copy(flag = false))
}

private fun setBonusFlag(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    function(draft.copy(flag = true))
}

/**
 * Switching mode keeps value exactly as typed. A number entered under fixed mode is then read
 * under percent mode until it is edited.
 */
private fun selectFixedMode(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    function(draft.copy(mode = "fixed"))
}

private fun selectPercentMode(function: (BonusDraft) -> Unit, draft: BonusDraft) {
    function(draft.copy(mode = "percent"))
}

private fun setBonusFourthText(function: (BonusDraft) -> Unit, draft: BonusDraft, it: String) {
    function(draft.copy(value = it))
}

private fun setBonusFourthTextAlt(function: (BonusDraft) -> Unit, draft: BonusDraft, it: String) {
    function(draft.copy(value = it))
}

@Composable
private fun AmountField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    hint: String? = null,
    placeholder: String = "0",
) {
    TazaFormField(label = label, hint = hint) {
        // The keyboard type only chooses the on-screen keyboard. Typed or pasted text still
        // reaches onChange unfiltered, and it may be empty or non-numeric.
        TazaTextField(
            value = value,
            onValueChange = onChange,
            placeholder = placeholder,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = money(MaterialTheme.typography.bodyLarge),
        )
    }
}

@Composable
private fun PercentField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    hint: String? = null,
) {
    TazaFormField(label = label, hint = hint) {
        // Decimal rather than Number, so that fractional percentages can be typed.
        TazaTextField(
            value = value,
            onValueChange = onChange,
            placeholder = "0",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = money(MaterialTheme.typography.bodyLarge),
        )
    }
}

/**
 * Writing state.value notifies the composables that read it, so every setter here triggers
 * recomposition.
 */
private fun setPaySetupState(state: MutableState<Loadable<PaySetupState>>, loadable: Loadable<PaySetupState>) {
    state.value = loadable
}

private fun setPayTarget(state: MutableState<PayTarget>, target: PayTarget) {
    state.value = target
}

private fun setStaffRole(state: MutableState<StaffRole>, role: StaffRole) {
    state.value = role
}

private fun setRoleFormName(state: MutableState<String>, s: String) {
    state.value = s
}

fun setRoleFormNameAlt(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSchemeDate(state: MutableState<LocalDate>, date: LocalDate) {
    state.value = date
}

private fun setSchemeValueA(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSchemeValueB(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSchemeValueC(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSchemeValueD(state: MutableState<String>, s: String) {
    state.value = s
}

fun setSchemeValueE(state: MutableState<String>, s: String) {
    state.value = s
}

package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaFilterChip
import kz.seltetia.android.core.designsystem.TazaGhostButton
import kz.seltetia.android.core.designsystem.TazaGroupLabel
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.TazaTone

// Editor card for one bonus rule: condition (metric, threshold, period) and reward (amount or percent).
@Composable
private fun BonusCard(draft: BonusDraft, onChange: (BonusDraft) -> Unit, onRemove: () -> Unit) {
    // Any metric other than "shift_revenue" shows as the machines choice, but the stored value
    // stays as it is until a chip is tapped.
    val isShiftRevenue = draft.metric == "shift_revenue"
    val isPercent = draft.reward == "percent"
    TazaCard(padding = TazaSpacing.snug) {
        TazaGroupLabel("Когда")
        Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
            // The draft is never changed in place; each edit passes a copy to onChange.
            TazaFilterChip(label = "Касса", selected = isShiftRevenue, onClick = { onChange(draft.copy(metric = "shift_revenue")) })
            TazaFilterChip(label = "Машины", selected = !isShiftRevenue, onClick = { onChange(draft.copy(metric = "machines_count")) })
        }
        // The threshold is kept when the metric changes; only the label follows the metric.
        AmountField(if (isShiftRevenue) "Касса от, ₸" else "Машин от", draft.threshold, { onChange(draft.copy(threshold = it)) })
        Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
            // perShift false means the rule counts over a whole day.
            TazaFilterChip(label = "За сутки", selected = !draft.perShift, onClick = { onChange(draft.copy(perShift = false)) })
            TazaFilterChip(label = "За смену", selected = draft.perShift, onClick = { onChange(draft.copy(perShift = true)) })
        }
        TazaGroupLabel("Сколько")
        Row(horizontalArrangement = Arrangement.spacedBy(TazaSpacing.snug)) {
            TazaFilterChip(label = "Сумма", selected = !isPercent, onClick = { onChange(draft.copy(reward = "amount")) })
            TazaFilterChip(label = "Процент", selected = isPercent, onClick = { onChange(draft.copy(reward = "percent")) })
        }
        // Switching the reward kind keeps the same value, so it is read as a percent or a sum
        // depending on the kind.
        if (isPercent) PercentField("Процент", draft.value) { onChange(draft.copy(value = it)) }
        else AmountField("Сумма, ₸", draft.value) { onChange(draft.copy(value = it)) }
        TazaGhostButton("Убрать", onRemove, tone = TazaTone.Danger)
    }
}

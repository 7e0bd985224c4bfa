package kz.seltetia.android.feature.ops

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.time.LocalDate
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaGroupLabel
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaAddButton
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.feature.finance.DayPickerRow

/** Содержимое листа схемы оплаты: дата начала, оклады, проценты и премии по условию. */
@Composable
private fun ColumnScope.SchemeSheetBody(
    employee: Employee,
    pay: EmployeePay?,
    /** Шаблоны смен точки — поля «оклад за смену» дополняются разбивкой по каждой смене. */
    shiftTemplates: List<ShiftTemplate>,
) {
    val c = Theme.colors
    val isWasher = employee.role == "Мойщик"
    var monthlyOverhead by remember {
        // Without a key, this field keeps its first value while the composable stays alive. Null
        // pay or a null amount shows an empty field.
        mutableStateOf(pay?.monthlyOverhead?.toLong()?.toString() ?: "")
    }
    var shiftOverhead by remember {
        mutableStateOf(pay?.shiftOverhead?.toLong()?.toString() ?: "")
    }
    // Keyed on pay, so the per-shift map is rebuilt when a different pay object arrives. Amounts
    // are shown as whole tenge because toLong drops any fraction.
    val shiftAmounts = remember(pay) {
        mutableStateMapOf<String, String>().apply {
            pay?.shiftAmounts.orEmpty().forEach { (id, v) -> put(id, v.toLong().toString()) }
        }
    }
    var machinePercent by remember {
        // Percent is shown as an integer, so 12.5 appears as 12.
        mutableStateOf(pay?.machinePercent?.toInt()?.toString() ?: "")
    }
    var cashPercent by remember {
        mutableStateOf(pay?.cashPercent?.toInt()?.toString() ?: "")
    }
    // Bonus drafts are also keyed on pay. A new pay replaces any unsaved edits with its own
    // bonuses. Null pay starts the list empty.
    val drafts = remember(pay) { mutableStateListOf<BonusDraft>().also { it += pay?.toBonusDrafts().orEmpty() } }
    val today = LocalDate.now()
    // Starts at today's date. It is remembered, so recomposition does not reset a date the user
    // picked.
    var effectiveFrom by remember { mutableStateOf(today) }
    var warning by remember { mutableStateOf<String?>(null) }

    TazaCard {
        DayPickerRow("Действует с", effectiveFrom, onChange = { effectiveFrom = it })
        Text(
            "Прошлые дни считаются по прежней схеме. Закрытые месяцы не меняются",
            color = c.inkFaint,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    TazaCard {
        AmountField("Оклад за месяц, ₸", monthlyOverhead, { monthlyOverhead = it })
        AmountField(
            "Оклад за смену, ₸",
            shiftOverhead,
            { shiftOverhead = it },
            note = if (shiftTemplates.size > 1) "Для каждой смены можно задать свою сумму — например, ночь дороже" else null,
        )
        // Несколько смен на точке: позволяем задать оклад за КАЖДУЮ отдельно.
        // Пустое поле = общий оклад выше.
        if (shiftTemplates.size > 1) shiftTemplates.forEach { t ->
            AmountField(
                "${t.name}, ₸ за смену",
                shiftAmounts[t.id].orEmpty(),
                { shiftAmounts[t.id] = it },
                placeholder = shiftOverhead.ifEmpty { "0" },
            )
        }
        // Only the field for the employee's role is shown. The other percent stays in state but
        // cannot be edited here.
        if (isWasher) {
            PercentField(
                "Процент от своих машин",
                machinePercent,
                { machinePercent = it },
                note = "Для мойщиков: процент от суммы машин, которые он помыл",
            )
        } else {
            PercentField(
                "Процент от кассы смены",
                cashPercent,
                { cashPercent = it },
                note = "Для администраторов: процент от выручки смены, в которой он работал",
            )
        }
    }

    TazaGroupLabel("Премии по условию")
    Text(
        "Набрали порог — процент со всей кассы. «За сутки» — дневная и ночная смены одного числа складываются (администратор). «За смену» — каждая смена проверяется отдельно (кассир)",
        color = c.inkFaint,
        style = MaterialTheme.typography.bodySmall,
    )
    // Each callback captures the index of its own card. After a removal, a late callback can hold
    // an index past the end, so the range check drops it instead of writing to or removing the
    // wrong card.
    drafts.forEachIndexed { index, draft ->
        BonusCard(draft = draft, onChange = { if (index in drafts.indices) drafts[index] = it }, onRemove = { if (index in drafts.indices) drafts.removeAt(index) })
    }
    TazaAddButton(
        label = "Добавить премию",
        onClick = { drafts.add(BonusDraft()) },
    )

    warning?.let { TazaNotice(it, icon = TazaIcons.warning, tone = TazaTone.Danger) }
}

package kz.seltetia.android.feature.ops

import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.AlertVariant
import kz.seltetia.android.core.designsystem.ButtonVariant
import kz.seltetia.android.core.designsystem.TazaAlert
import kz.seltetia.android.core.designsystem.TazaButton
import kz.seltetia.android.core.designsystem.TazaColors
import kz.seltetia.android.core.designsystem.TazaDatePickerField
import kz.seltetia.android.core.designsystem.TazaInput
import kz.seltetia.android.core.designsystem.TazaSelect
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.xsMedium
import kz.seltetia.android.core.designsystem.xsRegular
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.model.PayDescribe
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.network.BonusRule
import kz.seltetia.android.core.network.PaySchemeBody
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.TemplateAmount

@Composable
private fun SchemeSheet(
    model: AppViewModel,
    target: PayTarget,
    templates: List<ShiftTemplate>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val cur = target.current
    // Starts at today, so the new scheme applies from the chosen date and not from the date of the
    // scheme it replaces.
    val effectiveDate = remember { mutableStateOf(BusinessDate.today()) }
    // Zero is shown as an empty field so the placeholder appears, and parseMoneyOrZero turns an
    // empty field back into 0 on save.
    val salaryText = remember { mutableStateOf(cur?.salary?.takeIf { it != 0L }?.toString().orEmpty()) }
    val shiftPayText = remember { mutableStateOf(cur?.shiftPay?.takeIf { it != 0L }?.toString().orEmpty()) }
    // Holds one entry per template id, and an empty string means no per-template rate. On save,
    // only the non-empty entries become TemplateAmount items.
    val perTemplateTexts = remember {
        mutableStateMapOf<String, String>().apply {
            templates.forEach { put(it.id, cur?.shiftPayByTemplate?.get(it.id)?.toString().orEmpty()) }
        }
    }
    // The scheme stores percentages in basis points, and the field shows them as percent text. The
    // conversion back happens in onSave through percentToBp.
    val percentText = remember { mutableStateOf(PayDescribe.bpToPercent(cur?.percentBp ?: 0)) }
    val shiftPercentText = remember { mutableStateOf(PayDescribe.bpToPercent(cur?.shiftPercentBp ?: 0)) }
    val bonuses = remember {
        mutableStateListOf<BonusDraft>().apply {
            cur?.bonuses?.forEach { b ->
                add(
                    BonusDraft(
                        metric = b.metric,
                        threshold = b.threshold.toString(),
                        reward = b.reward,
                        value = if (b.reward == "percent") {
                            // Percent bonuses keep their value in basis points. It is narrowed to
                            // Int for display and widened back to Long on save.
                            PayDescribe.bpToPercent(b.value.toInt())
                        } else {
                            b.value.toString()
                        },
                        perShift = b.isPerShift,
                    ),
                )
            }
        }
    }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Decides which inputs are shown and which percent field is sent.
    val isWasher = target.worker == PayDescribe.Worker.WASHER
    val title = if (target.isRole) "Оплата: ${target.name}" else "Личная оплата: ${target.name}"
    // Builds the request from the current text fields. Exactly one of roleId and workerUserId is
    // set, chosen by target.isRole. Money text that does not parse is sent as 0 without warning.
    // Washers send only percentBp and other workers send only shiftPercentBp; the other one is
    // always 0.
    val onSave: () -> Unit = {
        val body = PaySchemeBody(
            roleId = if (target.isRole) target.id else null,
            workerUserId = if (target.isRole) null else target.id,
            effectiveFrom = BusinessDate.string(effectiveDate.value),
            salary = parseMoneyOrZero(salaryText.value),
            shiftPay = parseMoneyOrZero(shiftPayText.value),
            shiftPayByTemplate = templates.filter { perTemplateTexts[it.id].orEmpty().isNotEmpty() }.map { tpl ->
                TemplateAmount(tpl.id, parseMoneyOrZero(perTemplateTexts[tpl.id].orEmpty()))
            },
            percentBp = if (isWasher) PayDescribe.percentToBp(percentText.value) else 0,
            shiftPercentBp = if (isWasher) 0 else PayDescribe.percentToBp(shiftPercentText.value),
            bonuses = bonuses.map { d ->
                BonusRule(
                    metric = d.metric,
                    threshold = parseMoneyOrZero(d.threshold),
                    reward = d.reward,
                    value = if (d.reward == "percent") {
                        // A percent reward is sent in basis points. Any other reward is parsed as
                        // a money amount.
                        PayDescribe.percentToBp(d.value).toLong()
                    } else {
                        parseMoneyOrZero(d.value)
                    },
                    basis = "total",
                    scope = if (d.perShift) "shift" else "day",
                )
            },
        )
        saving.value = true
        scope.launch {
            // saving is set before the launch. finally clears it on both success and failure, so
            // the sheet never stays in the loading state. onSaved runs only after save returns
            // without throwing.
            try {
                save(model, body)
                onSaved()
            } catch (e: Exception) {
                error.value = ApiErrorMapper.message(e)
            } finally {
                saving.value = false
            }
        }
    }

    TazaSheet(
        title = title,
        onDismiss = onDismiss,
        onSave = onSave,
        saveLabel = "Сохранить оплату",
        loading = saving.value,
    ) {
        Text(
            text = "Ставки действуют с даты и всегда по смене(ам). Видно максимум на экране профиля за день.",
            style = MaterialTheme.typography.xsRegular,
            color = TazaColors.fgMuted,
        )

        TazaDatePickerField(label = "Действует с даты", selected = effectiveDate.value, onSelect = { effectiveDate.value = it })

        if (isWasher) {
            TazaInput(
                label = "Процент с дохода смены, %",
                value = percentText.value,
                onValueChange = { percentText.value = it },
                placeholder = "50",
                keyboard = KeyboardType.Decimal,
            )
            Text("или фикс. ставка за смену, ₸", style = MaterialTheme.typography.xsMedium, color = TazaColors.fgMuted)
            TazaInput(
                label = "Фикс. за смену, ₸",
                value = shiftPayText.value,
                onValueChange = { shiftPayText.value = it },
                placeholder = "0",
                keyboard = KeyboardType.Number,
            )
            // The map is filled from templates, so this section appears only when at least one
            // template exists.
            if (perTemplateTexts.isNotEmpty()) {
                Text("Ставка по конкретной смене", style = MaterialTheme.typography.xsMedium, color = TazaColors.fgMuted)
                templates.forEach { tpl ->
                    TazaInput(
                        label = tpl.name,
                        value = perTemplateTexts[tpl.id].orEmpty(),
                        onValueChange = { perTemplateTexts[tpl.id] = it },
                        placeholder = "0",
                        keyboard = KeyboardType.Number,
                    )
                }
            }
        } else {
            TazaInput(
                label = "Фикс. за смену, ₸",
                value = shiftPayText.value,
                onValueChange = { shiftPayText.value = it },
                placeholder = "0",
                keyboard = KeyboardType.Number,
            )
            TazaInput(
                label = "Процент с брутто смены, % (пусто = 0)",
                value = shiftPercentText.value,
                onValueChange = { shiftPercentText.value = it },
                placeholder = "10",
                keyboard = KeyboardType.Decimal,
            )
            // Only non-washers see this field. For washers, the salary loaded from the current
            // scheme is sent back unchanged.
            TazaInput(
                label = "Месячный оклад, ₸ (опционально, для «все в месяц»)",
                value = salaryText.value,
                onValueChange = { salaryText.value = it },
                placeholder = "0",
                keyboard = KeyboardType.Number,
            )
        }

        if (bonuses.isNotEmpty()) {
            Text("Бонусы (+ к итогу за день):", style = MaterialTheme.typography.xsMedium, color = TazaColors.fgMuted)
            bonuses.forEachIndexed { i, b ->
                var metricIx by rememberSaveable(i) {
                    mutableIntStateOf(
                        PayDescribe.BONUS_METRICS.indexOfFirst { it.first == b.metric }.coerceAtLeast(0),
                    )
                }
                TazaSelect(
                    label = "Бонус ${i + 1}: метрика",
                    options = PayDescribe.BONUS_METRICS.map { it.second },
                    selectedIndex = metricIx,
                    onSelect = {
                        metricIx = it
                        bonuses[i] = bonuses[i].copy(metric = PayDescribe.BONUS_METRICS[it].first)
                    },
                    placeholder = "Метрика",
                )
                TazaInput(
                    label = "Порог",
                    value = b.threshold,
                    onValueChange = { v -> bonuses[i] = bonuses[i].copy(threshold = v) },
                    placeholder = "напр. 100",
                    keyboard = KeyboardType.Number,
                )
                var rewardIx by rememberSaveable(i) {
                    mutableIntStateOf(
                        PayDescribe.BONUS_REWARDS.indexOfFirst { it.first == b.reward }.coerceAtLeast(0),
                    )
                }
                TazaSelect(
                    label = "Бонус ${i + 1}: награда",
                    options = PayDescribe.BONUS_REWARDS.map { it.second },
                    selectedIndex = rewardIx,
                    onSelect = {
                        rewardIx = it
                        bonuses[i] = bonuses[i].copy(reward = PayDescribe.BONUS_REWARDS[it].first)
                    },
                    placeholder = "Тип",
                )
                // The label and keyboard follow the reward type. The text already entered is not
                // converted when the type changes.
                TazaInput(
                    label = if (b.reward == "percent") "Процент, %" else "Сумма, ₸",
                    value = b.value,
                    onValueChange = { v -> bonuses[i] = bonuses[i].copy(value = v) },
                    placeholder = "0",
                    keyboard = if (b.reward == "percent") KeyboardType.Decimal else KeyboardType.Number,
                )
                // perShift becomes scope "shift" on save, and without it the scope is "day". The
                // basis is always "total".
                FilterChip(
                    selected = b.perShift,
                    onClick = { bonuses[i] = bonuses[i].copy(perShift = !b.perShift) },
                    label = { Text("Не суммировать по дню (каждая смена отдельно)") },
                )
                // Removing a draft moves every later bonus down one index.
                TazaButton(
                    "Убрать бонус",
                    onClick = { bonuses.removeAt(i) },
                    variant = ButtonVariant.Outline,
                )
            }
        }

        // A new draft starts from BonusDraft defaults, and the selects fall back to their first
        // options.
        TazaButton("+ Добавить бонус", onClick = { bonuses.add(BonusDraft()) }, variant = ButtonVariant.Secondary)

        error.value?.let { TazaAlert(it, AlertVariant.Error) }
    }
}

/** Парсер суммы из строки ₸. Возвращает 0 при неразборчивом вводе. */
private fun parseMoneyOrZero(s: String): Long = parseMoney(s) ?: 0L

package kz.seltetia.android.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate

private const val DAY_MILLIS = 86_400_000L

/**
 * Outlined text field in the app's shape and colours. [keyboardType], when set, overrides the one
 * in [keyboardOptions]; [minHeight] makes multi-line fields taller.
 */
@Composable
fun TazaTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardType: KeyboardType? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textStyle: TextStyle? = null,
    singleLine: Boolean = true,
    minHeight: Dp? = null,
    autoFocus: Boolean = false,
) {
    val focus = remember { FocusRequester() }
    // The field keeps its own cursor; when the caller changes the typed text (a format as you type), the cursor goes
    // to the end of the new text instead of staying at the old index.
    var typed by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    OutlinedTextField(
        value = if (typed.text == value) typed else TextFieldValue(value, TextRange(value.length)),
        onValueChange = { typed = it; onValueChange(it.text) },
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight ?: Dp.Unspecified).focusRequester(focus),
        textStyle = textStyle ?: LocalTextStyle.current,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = Theme.colors.inkFaint) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null, tint = Theme.colors.inkFaint) } },
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = if (keyboardType != null) keyboardOptions.copy(keyboardType = keyboardType) else keyboardOptions,
        singleLine = singleLine,
        shape = TazaShapes.control,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Theme.colors.surface,
            unfocusedContainerColor = Theme.colors.surface,
            focusedBorderColor = Theme.colors.brandFill,
            unfocusedBorderColor = Theme.colors.line,
            cursorColor = Theme.colors.brandFill,
        ),
    )
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
}

/** Phone number input: phone keyboard and a sample number as the placeholder. */
@Composable
fun TazaPhoneField(value: String, onValueChange: (String) -> Unit) {
    TazaTextField(value, onValueChange, placeholder = "+7 700 123 45 67", leadingIcon = TazaIcons.phone, keyboardType = KeyboardType.Phone)
}

/** A caption above a field and an optional [hint] below it. */
@Composable
fun TazaFormField(label: String, hint: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TazaSpacing.tight)) {
        Text(label, style = MaterialTheme.typography.labelLarge, color = Theme.colors.inkSoft)
        content()
        if (hint != null) Text(hint, style = MaterialTheme.typography.bodySmall, color = Theme.colors.inkFaint)
    }
}

/** A field that opens a menu of [options] (value to title) and shows the selected title. */
@Composable
fun <T> TazaMenuField(
    options: List<Pair<T, String>>,
    selected: T,
    onValueChange: (T) -> Unit,
    enabled: Boolean = true,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(TazaShapes.control).background(Theme.colors.surface)
                .border(1.dp, Theme.colors.line, TazaShapes.control)
                .clickable(enabled = enabled) { open = true }
                .padding(horizontal = TazaSpacing.loose),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                options.firstOrNull { it.first == selected }?.second.orEmpty(),
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                color = if (enabled) Theme.colors.ink else Theme.colors.inkFaint,
            )
            Icon(TazaIcons.chevronRight, contentDescription = null, modifier = Modifier.rotate(90f), tint = Theme.colors.inkFaint)
        }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            options.forEach { (value, title) ->
                DropdownMenuItem(text = { Text(title) }, onClick = {
                    open = false
                    onValueChange(value)
                })
            }
        }
    }
}

/** Calendar dialog; confirming reports the picked day and then closes through [onDismiss]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TazaDatePickerDialog(date: LocalDate, onConfirm: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    val state = rememberDatePickerState(initialSelectedDateMillis = date.toEpochDay() * DAY_MILLIS)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TazaGhostButton("Готово", {
                state.selectedDateMillis?.let { onConfirm(LocalDate.ofEpochDay(it / DAY_MILLIS)) }
                onDismiss()
            }, tone = TazaTone.Accent)
        },
        dismissButton = { TazaGhostButton("Отмена", onDismiss) },
    ) {
        DatePicker(state)
    }
}

/** Month title between back and forward arrows; [onStep] gets -1 or +1. */
@Composable
fun TazaMonthStepper(title: String, canGoForward: Boolean, onStep: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(TazaShapes.card).background(Theme.colors.surface).padding(TazaSpacing.tight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TazaIconButton(TazaIcons.chevronLeft, { onStep(-1) }, contentDescription = "Предыдущий месяц")
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            color = Theme.colors.ink,
            textAlign = TextAlign.Center,
        )
        TazaIconButton(TazaIcons.chevronRight, { onStep(1) }, contentDescription = "Следующий месяц", enabled = canGoForward)
    }
}

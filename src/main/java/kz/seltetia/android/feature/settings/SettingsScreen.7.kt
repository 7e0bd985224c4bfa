package kz.seltetia.android.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.TazaToggleRow

// Contents of the wash form sheet: name, city, 2GIS link and the review toggle in one card,
// followed by an error notice when there is one.
@Composable
private fun ColumnScope.WashFormSheetContent(
    washName: MutableState<String>,
    washCity: MutableState<String>,
    source2gisUrl: MutableState<String>,
    collectOwnReviews: MutableState<Boolean>,
    washFormError: MutableState<String?>,
) {
    TazaCard {
        TazaFormField("Название") {
            // Each field writes straight into its MutableState, so the caller owns the values and
            // reads them back when the form is saved.
            TazaTextField(
                value = washName.value,
                onValueChange = { washName.value = it },
                placeholder = "Название автомойки",
            )
        }
        TazaFormField("Город") {
            TazaTextField(
                value = washCity.value,
                onValueChange = { washCity.value = it },
                placeholder = "Необязательно",
            )
        }
        TazaFormField(
            "Ссылка на 2ГИС",
            hint = "Подставляется в сообщение «машина готова» в WhatsApp. Пусто — абзац про отзыв не отправляется.",
        ) {
            // The URI keyboard type only changes the soft keyboard layout; the field still accepts
            // any text, so the value is not checked as a link here.
            TazaTextField(
                value = source2gisUrl.value,
                onValueChange = { source2gisUrl.value = it },
                placeholder = "https://2gis.kz/astana/firm/...",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
        }
        // The toggle is positional: label, current value, then the change callback that stores the
        // new value.
        TazaToggleRow(
            "Собирать свои отзывы",
            collectOwnReviews.value,
            { collectOwnReviews.value = it },
            subtitle = "В сообщение «машина готова» добавится ссылка: клиент ставит мойщику звёзды и пишет комментарий. Выключено — ссылка не отправляется и старые ссылки перестают открываться.",
        )
    }
    // The notice renders only while an error message is set; a null value removes it, so clearing
    // the state is what hides it.
    washFormError.value?.let { message ->
        TazaNotice(message, TazaIcons.Warning, tone = TazaTone.Danger)
    }
}

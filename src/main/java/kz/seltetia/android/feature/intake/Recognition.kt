/*
 * Prepares photo or speech recognition at intake: a consent sheet explains what leaves the device,
 * one helper makes a fresh cache file and a content URI for it, and another turns a captured image
 * file into a compressed JPEG data URL. The capture helper and the converter share only the cache
 * "recognition" directory and the File handed between them. The converter returns null rather than
 * throwing when the file is missing, unreadable or cannot be shrunk under the size limit.
 */
package kz.seltetia.android.feature.intake

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaSheet
import kz.seltetia.android.core.designsystem.TazaSpacing
import kz.seltetia.android.core.designsystem.Theme

@Composable
fun RecognitionConsentSheet(
    kind: RecognitionConsentKind,
    onAccept: () -> Unit,
    onDismiss: () -> Unit
) {
    val title = if (kind == RecognitionConsentKind.PHOTO) "Распознавание по фото" else "Распознавание голосового текста"
    // The when expression has no else branch, so PHOTO and SPEECH are every kind there is, and the
    // title's if/else gives SPEECH its own title.
    val text = when (kind) {
        RecognitionConsentKind.PHOTO ->
            "Дальше система спросит доступ к камере. Фото номера отправляется на сервер Taza CRM и передаётся внешней модели распознавания. Изображение сжимается, не сохраняется и не попадает в аналитику или журналы. Результат всегда остаётся редактируемым черновиком."
        RecognitionConsentKind.SPEECH ->
            "Речь сначала преобразуется в текст на устройстве. Только получившийся текст отправляется на сервер Taza CRM и внешней модели для разбора номера, марки и класса. Аудиозапись не отправляется и не сохраняется. Результат всегда можно исправить."
    }
    TazaSheet(
        title = title,
        onDismiss = onDismiss,
        onPrimary = onAccept,
        primaryLabel = "Продолжить"
    ) {
        TazaCard(padding = TazaSpacing.loose) {
            Column(verticalArrangement = Arrangement.spacedBy(TazaSpacing.base)) {
                Text(text, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Лимит распознаваний на мойку — в настройках. При исчерпании номер вводится вручную, как обычно.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Theme.colors.inkSoft
                )
            }
        }
        // The sheet's primary action and this button both call onAccept.
        TazaPrimaryButton(title = "Продолжить", onClick = onAccept)
    }
}

fun recognitionCaptureUri(context: Context): Pair<Uri, File> {
    val dir = File(context.cacheDir, "recognition").apply { mkdirs() }
    // Only the latest capture is kept; older ones are removed first.
    dir.listFiles()?.forEach { it.delete() }
    val file = File(dir, "plate-${System.currentTimeMillis()}.jpg")
    // FileProvider throws if no provider with this authority is configured to cover the cache
    // path.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    return uri to file
}

fun recognitionDataUrl(file: File): String? {
    if (!file.exists()) return null
    // With inJustDecodeBounds only the size is read and no pixels are allocated; a file that is
    // not a decodable image leaves the size non-positive, which returns null below.
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeFile(file.absolutePath, bounds)
    val largestSide = max(bounds.outWidth, bounds.outHeight)
    if (largestSide <= 0) return null
    var sample = 1
    // The power-of-two sample keeps decode memory down, for example a 6000 px side gives 6000,
    // 3000, then 1500 at sample 4, so decoding stops there.
    while (largestSide / sample > 2_560) sample *= 2
    val bitmap = android.graphics.BitmapFactory.decodeFile(
        file.absolutePath,
        android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
    ) ?: return null
    // Scales the longest side down to 1280 px, so the 1500 px example becomes 1280 and the other
    // side shrinks by the same factor of about 0.853; smaller images keep their size.
    val scale = min(1f, 1_280f / max(bitmap.width, bitmap.height))
    val image = if (scale < 1f) {
        android.graphics.Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt(),
            (bitmap.height * scale).toInt(),
            true
        )
    } else bitmap
    // Lower the JPEG quality step by step until the image fits the size limit.
    var quality = 72
    var bytes: ByteArray
    // Tries quality 72, 62, 52, 42 and 32, so at most five encodings; after 32 the quality drops
    // to 22 and the loop ends.
    do {
        val output = ByteArrayOutputStream()
        image.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, output)
        bytes = output.toByteArray()
        quality -= 10
    } while (bytes.size > 1_400_000 && quality >= 30)
    if (bytes.size > 1_400_000) return null
    // NO_WRAP keeps the Base64 on one line, with no line breaks inside the data URL.
    return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}

/*
 * Builds the form for taking a car into the wash: plate, brand, class, services with prices,
 * washer, customer phone, rewash flag, comment and payment method. These are assembled into an
 * OrderInput and passed to model.saveOrder. The mode chooses manual entry, photo or voice; photo
 * and voice need a consent stored in SharedPreferences, then launch the camera or the speech
 * recognizer and send the result to a recognition endpoint. The endpoint returns a
 * RecognitionDraft, whose fields overwrite the form. The order lines, customer, discount and total
 * are recomputed from the form state on every recomposition, and they decide whether the save
 * button is enabled.
 */
package kz.seltetia.android.feature.intake

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.MoneyRow
import kz.seltetia.android.core.designsystem.TazaCard
import kz.seltetia.android.core.designsystem.TazaDivider
import kz.seltetia.android.core.designsystem.TazaFilterRow
import kz.seltetia.android.core.designsystem.TazaFormField
import kz.seltetia.android.core.designsystem.TazaIcons
import kz.seltetia.android.core.designsystem.TazaNotice
import kz.seltetia.android.core.designsystem.TazaPrimaryButton
import kz.seltetia.android.core.designsystem.TazaScreen
import kz.seltetia.android.core.designsystem.TazaSecondaryButton
import kz.seltetia.android.core.designsystem.TazaSectionHeader
import kz.seltetia.android.core.designsystem.TazaTextField
import kz.seltetia.android.core.designsystem.TazaToggleRow
import kz.seltetia.android.core.designsystem.TazaTone
import kz.seltetia.android.core.designsystem.Theme
import kz.seltetia.android.core.model.MoneyText
import kz.seltetia.android.core.model.TazaDiscountKind
import kz.seltetia.android.core.model.TazaPhone
import kz.seltetia.android.core.model.TazaPlate
import kz.seltetia.android.core.model.TazaPricing
import kz.seltetia.android.core.model.parseMoney
import kz.seltetia.android.core.model.washersForIntake
import kz.seltetia.android.core.network.ClassHint
import kz.seltetia.android.core.network.DiscountType
import kz.seltetia.android.core.network.OrderInput
import kz.seltetia.android.core.network.OrderItemInput
import kz.seltetia.android.core.network.PaymentMethod
import kz.seltetia.android.core.network.PriceType
import kz.seltetia.android.core.network.RecognitionDraft
import kz.seltetia.android.core.network.SpeechRecognitionBody

/** POST /recognition/photo: the plate photo as a JPEG data URL. */
@Serializable
data class PhotoRecognitionBody(val image: String)

/**
 * Приём машины: вручную, по фото номера или голосом ([mode] = manual | photo | voice). Заказ
 * ложится в офлайн-очередь и уходит на сервер, как только есть сеть.
 */
@Composable
fun IntakeScreen(model: AppViewModel, mode: String, onBack: () -> Unit) {
    val catalog = model.catalog
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Any mode other than "photo" or "voice" gives null, which means manual entry with no
     * recognition button and no consent sheet.
     */
    val kind = when (mode) {
        "photo" -> RecognitionConsentKind.PHOTO
        "voice" -> RecognitionConsentKind.SPEECH
        else -> null
    }
    val consents = remember { context.getSharedPreferences("taza.recognition", Context.MODE_PRIVATE) }
    /**
     * Consent is stored as a boolean under the kind's name. The sheet is shown at first only when
     * that flag is missing or false; remember reads it once per screen.
     */
    var askConsent by remember { mutableStateOf(kind != null && !consents.getBoolean(kind.name, false)) }
    var recognizing by remember { mutableStateOf(false) }
    /**
     * The file the camera writes to; it is set just before the camera launches and read back in
     * the TakePicture callback.
     */
    var capture by remember { mutableStateOf<File?>(null) }

    var plate by remember { mutableStateOf("") }
    var brand by remember { mutableStateOf("") }
    var classId by remember { mutableStateOf<String?>(null) }
    // Selected services: id → price text (editable for «от» and manual prices).
    val services = remember { mutableStateMapOf<String, String>() }
    var employeeId by remember { mutableStateOf<String?>(null) }
    var phone by remember { mutableStateOf("") }
    var isRewash by remember { mutableStateOf(false) }
    // "cash" / "kaspi" / "card", or the id of one of the wash's own methods; null = not paid yet.
    var payment by remember { mutableStateOf<String?>(null) }
    var comment by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    /**
     * Matches the service and the class exactly; while no class is chosen (null), only price
     * entries whose classId is also null match.
     */
    fun catalogPrice(serviceId: String, forClass: String?): Long? =
        catalog?.prices?.firstOrNull { it.serviceId == serviceId && it.classId == forClass }?.price

    // A known plate fills in what the wash already knows about the car, without overwriting input.
    val known = model.vehicle(plate)
    /**
     * Runs again whenever the lookup result changes. Each field is filled only while it is still
     * empty, so nothing the user typed is replaced.
     */
    LaunchedEffect(known) {
        val v = known ?: return@LaunchedEffect
        if (brand.isBlank()) brand = v.brand.orEmpty()
        // A saved class is accepted only if it exists in the catalog. It is set before the
        // services below, so their prefilled prices already use this class.
        if (classId == null) classId = v.classId?.takeIf { id -> catalog?.classes?.any { it.id == id } == true }
        // Previous services are restored only when none are selected yet, and only those still in
        // the catalog; each gets its catalog price as text, or an empty string if there is none.
        if (services.isEmpty()) v.lastServiceIds.forEach { id ->
            if (catalog?.services?.any { it.id == id } == true) services[id] = catalogPrice(id, classId)?.toString().orEmpty()
        }
        if (phone.isBlank()) phone = v.customerPhone?.let { TazaPhone.formatInput(it) }.orEmpty()
    }

    /**
     * Unlike the known-vehicle fill, a recognition draft overwrites plate, brand and class
     * whenever it carries a value; a class id not in the catalog is ignored.
     */
    fun apply(draft: RecognitionDraft) {
        draft.plate?.let { plate = TazaPlate.normalize(it) }
        draft.brand?.let { brand = it }
        draft.classId?.takeIf { id -> catalog?.classes?.any { it.id == id } == true }?.let { classId = it }
    }

    /**
     * The flag disables the recognition button until the request ends. Any failure, including the
     * photo-preparation error below, becomes a warning banner that suggests manual entry.
     */
    fun recognize(request: suspend () -> RecognitionDraft) {
        recognizing = true
        scope.launch {
            try {
                apply(request())
            } catch (e: Throwable) {
                model.handle(e)?.let { model.show("$it Номер можно ввести вручную.", BannerTone.WARNING) }
            } finally {
                recognizing = false
            }
        }
    }

    /**
     * TakePicture writes into the URI it was given and reports only success, so the image is read
     * from the file remembered in capture.
     */
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = capture
        if (ok && file != null) recognize {
            val image = recognitionDataUrl(file) ?: throw IllegalStateException("Фото не удалось подготовить.")
            model.api.post<PhotoRecognitionBody, RecognitionDraft>("/recognition/photo", PhotoRecognitionBody(image))
        }
    }
    val dictate = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (!text.isNullOrBlank()) recognize {
            // The catalog's class ids and names, and its distinct known brands, are sent with the
            // text as hints; brands is null when there is no catalog.
            val body = SpeechRecognitionBody(
                text = text,
                classes = catalog?.classes.orEmpty().map { ClassHint(it.id, it.name) },
                brands = catalog?.vehicles?.mapNotNull { it.brand }?.distinct(),
            )
            model.api.post<SpeechRecognitionBody, RecognitionDraft>("/recognition/speech", body)
        }
    }

    fun startRecognition() {
        // Launch failures, for example a device with no camera or speech app to handle the intent,
        // are caught here and shown as a banner instead of crashing.
        runCatching {
            when (kind) {
                RecognitionConsentKind.PHOTO -> {
                    val (uri, file) = recognitionCaptureUri(context)
                    capture = file
                    takePicture.launch(uri)
                }
                RecognitionConsentKind.SPEECH -> dictate.launch(
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                        .putExtra(RecognizerIntent.EXTRA_PROMPT, "Номер, марка и класс"),
                )
                null -> Unit
            }
        }.onFailure { model.show("На устройстве это недоступно — введите номер вручную.", BannerTone.WARNING) }
    }

    // Without a pending consent, photo and voice start right away.
    LaunchedEffect(Unit) { if (kind != null && !askConsent) startRecognition() }

    /**
     * Builds order lines from the selected services. A service missing from the catalog, or one
     * whose price can't be found or parsed, is dropped.
     */
    val items = services.mapNotNull { (id, text) ->
        val service = catalog?.services?.firstOrNull { it.id == id } ?: return@mapNotNull null
        // Fixed services always take the catalog price for the current class, so changing the
        // class reprices them. Other services use the typed text and are marked as manual prices.
        val fixed = service.price == PriceType.FIXED
        val price = (if (fixed) catalogPrice(id, classId) else parseMoney(text)) ?: return@mapNotNull null
        OrderItemInput(serviceId = id, price = price, manualPrice = !fixed)
    }
    /**
     * The customer is found by comparing normalized phone numbers, so differently formatted input
     * still matches a catalog entry.
     */
    val customer = TazaPhone.normalize(phone)?.let { p -> catalog?.customers?.firstOrNull { TazaPhone.normalize(it.phone) == p } }
    val discountKind = when (customer?.discount) {
        DiscountType.AMOUNT -> TazaDiscountKind.AMOUNT
        DiscountType.PERCENT -> TazaDiscountKind.PERCENT
        else -> TazaDiscountKind.NONE
    }
    /**
     * qty is not set above, so it comes from OrderItemInput's default.
     */
    val subtotal = items.sumOf { it.price * it.qty }
    val total = TazaPricing.orderTotal(subtotal, discountKind, customer?.discountValue ?: 0, isRewash)
    val customMethods = catalog?.paymentMethods.orEmpty().filter { it.isActive }
    /**
     * Comparing sizes blocks saving while any selected service was dropped from items. For
     * example, with two services checked and one "от" price left empty, items has 1 entry and
     * services has 2, so the button stays disabled. The button is also disabled while a save is
     * running.
     */
    val canSave = model.canWrite && !saving && classId != null && items.isNotEmpty() && items.size == services.size &&
        !TazaPhone.inputInvalid(phone)

    fun save() {
        val now = Instant.now()
        // A payment value that matches an active custom method is sent as OTHER plus that method's
        // id; a built-in value is sent as is, and null means not paid yet.
        val custom = customMethods.firstOrNull { it.id == payment }
        val order = OrderInput(
            clientUuid = UUID.randomUUID().toString(),
            queuedAt = now,
            performedAt = now,
            plate = TazaPlate.normalize(plate).ifEmpty { null },
            brand = brand.trim().ifEmpty { null },
            classId = classId,
            employeeId = employeeId,
            items = items,
            total = total,
            isRewash = isRewash,
            discountType = customer?.discountType?.takeIf { discountKind != TazaDiscountKind.NONE },
            discountValue = customer?.discountValue?.takeIf { discountKind != TazaDiscountKind.NONE },
            customerName = customer?.name,
            customerPhone = TazaPhone.normalize(phone),
            paymentMethod = if (custom != null) PaymentMethod.OTHER.raw else payment,
            paymentMethodId = custom?.id,
            comment = comment.trim().ifEmpty { null },
            source = if (kind == null) "manual" else mode,
        )
        saving = true
        scope.launch {
            try {
                model.saveOrder(order)
                // The message depends on model.isOnline at that moment: online gives a plain
                // confirmation, offline says the order will be sent once the network returns.
                model.show(if (model.isOnline) "Машина принята" else "Машина принята — уйдёт на сервер, когда появится сеть")
                onBack()
            } catch (e: Throwable) {
                model.report(e)
            } finally {
                saving = false
            }
        }
    }

    TazaScreen("Новая машина", onBack = onBack) {
        if (catalog == null) {
            item {
                TazaNotice(
                    "Справочники ещё не загружены. Подключитесь к интернету хотя бы один раз — после этого приём будет работать и без сети.",
                    TazaIcons.wifiOff,
                    TazaTone.Warning,
                )
            }
            // Without a catalog, only the notice is added; returning here also lets catalog be
            // used as non-null in the items below.
            return@TazaScreen
        }
        if (kind != null) {
            item {
                TazaSecondaryButton(
                    if (recognizing) "Распознаём…" else if (kind == RecognitionConsentKind.PHOTO) "Снять номер" else "Продиктовать",
                    { if (consents.getBoolean(kind.name, false)) startRecognition() else askConsent = true },
                    tone = TazaTone.Accent,
                    enabled = !recognizing && model.isOnline,
                    fullWidth = true,
                    icon = if (kind == RecognitionConsentKind.PHOTO) TazaIcons.camera else TazaIcons.mic,
                )
            }
        }
        item {
            TazaCard {
                TazaSectionHeader("Машина", icon = TazaIcons.car)
                TazaTextField(plate, { plate = it.uppercase() }, label = "Госномер", placeholder = "123ABC02")
                known?.let {
                    Text(
                        "Была ${it.visits} раз · последний чек ${MoneyText.format(it.lastTotal)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Theme.colors.inkSoft,
                    )
                }
                TazaTextField(brand, { brand = it }, label = "Марка", placeholder = "Toyota Camry")
                TazaFormField("Класс") {
                    // An empty string selects no chip while classId is null.
                    TazaFilterRow(catalog.classes.sortedBy { it.sort }.map { it.id to it.name }, classId ?: "") { classId = it }
                }
            }
        }
        item {
            TazaCard {
                TazaSectionHeader("Услуги", icon = TazaIcons.wash)
                catalog.services.sortedBy { it.sort }.forEach { service ->
                    val price = catalogPrice(service.id, classId)
                    val checked = service.id in services
                    TazaToggleRow(
                        label = service.name,
                        checked = checked,
                        onCheckedChange = { on ->
                            if (on) services[service.id] = price?.toString().orEmpty() else services.remove(service.id)
                        },
                        subtitle = when (service.price) {
                            PriceType.FIXED -> price?.let { MoneyText.format(it) } ?: "Нет цены для класса"
                            // With no catalog price, an "от" service shows "от" followed by zero
                            // formatted as money.
                            PriceType.FROM -> "от ${MoneyText.format(price ?: 0)}"
                            else -> service.price.title
                        },
                        enabled = classId != null && (service.price != PriceType.FIXED || price != null),
                    )
                    // Only services that aren't fixed-price get a text field, because fixed lines
                    // ignore the text.
                    if (checked && service.price != PriceType.FIXED) {
                        TazaTextField(
                            services[service.id].orEmpty(),
                            { services[service.id] = it },
                            placeholder = "Цена",
                            keyboardType = KeyboardType.Number,
                        )
                    }
                }
            }
        }
        item {
            TazaCard {
                TazaSectionHeader("Мойщик", icon = TazaIcons.person)
                val washers = washersForIntake(catalog.employees, catalog.onShift, employeeId)
                // The null option "Позже" leaves the washer unassigned. The current employeeId is
                // passed to washersForIntake along with the employees and shift lists.
                TazaFilterRow(listOf<Pair<String?, String>>(null to "Позже") + washers.map { it.id to it.name }, employeeId) { employeeId = it }
            }
        }
        item {
            TazaCard {
                TazaSectionHeader("Клиент", icon = TazaIcons.phone)
                // The phone is reformatted on every keystroke, and the customer lookup above runs
                // again with each change.
                TazaTextField(phone, { phone = TazaPhone.formatInput(it) }, placeholder = "+7 700 123 45 67", keyboardType = KeyboardType.Phone)
                customer?.let {
                    Text(
                        listOfNotNull(it.name, it.discount.takeIf { d -> d != DiscountType.NONE }?.let { d -> "скидка: ${d.title.lowercase()}" }).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = Theme.colors.inkSoft,
                    )
                }
                TazaToggleRow("Перемойка по гарантии", isRewash, { isRewash = it }, subtitle = "Клиенту бесплатно")
                TazaTextField(comment, { comment = it }, placeholder = "Комментарий", singleLine = false)
            }
        }
        item {
            TazaCard {
                TazaSectionHeader("Оплата", icon = TazaIcons.money)
                // The null option comes first, then the built-in methods, then the wash's active
                // custom methods, whose ids save() later recognizes.
                val options = listOf<Pair<String?, String>>(null to "Позже") +
                    PaymentMethod.known.map { it.raw to it.title } + customMethods.map { it.id to it.name }
                TazaFilterRow(options, payment) { payment = it }
                TazaDivider()
                // The pre-discount subtotal is shown only when the total differs from it.
                MoneyRow("Итого", total, emphasized = true, subtitle = if (total != subtotal) "без скидки ${MoneyText.format(subtotal)}" else null)
                TazaPrimaryButton("Принять машину", { save() }, enabled = canSave, loading = saving)
            }
        }
    }

    if (askConsent && kind != null) {
        // Accepting stores the consent, so later visits skip the sheet, then hides the sheet and
        // starts recognition. Dismissing only hides it.
        RecognitionConsentSheet(
            kind = kind,
            onAccept = {
                consents.edit().putBoolean(kind.name, true).apply()
                askConsent = false
                startRecognition()
            },
            onDismiss = { askConsent = false },
        )
    }
}

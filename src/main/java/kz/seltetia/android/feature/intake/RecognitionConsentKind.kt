package kz.seltetia.android.feature.intake

/** What the recognition consent sheet is about: a plate photo or dictated speech. */
enum class RecognitionConsentKind { PHOTO, SPEECH }

package kz.seltetia.android.core.designsystem

import android.net.Uri
import androidx.compose.runtime.staticCompositionLocalOf

/** Where support is reached, with [ref] naming the last failure (code and request id) to quote. */
data class SupportContact(val uri: Uri?, val ref: String?)

val LocalSupportContact = staticCompositionLocalOf { SupportContact(null, null) }

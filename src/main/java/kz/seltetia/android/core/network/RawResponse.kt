package kz.seltetia.android.core.network

import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode

/**
 * Raw HTTP-level reply: status, headers and the undecoded body bytes.
 */
class RawResponse(
    val status: HttpStatusCode,
    val headers: Headers,
    val bytes: ByteArray,
) {
    /** The body as a UTF-8 string. */
    fun text(): String = bytes.decodeToString()
}

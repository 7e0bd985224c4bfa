package kz.seltetia.android.core.network

/**
 * Pairs an HTTP ETag with the body it identifies.
 */
internal class CachedResponse(val etag: String, val body: kotlin.String)

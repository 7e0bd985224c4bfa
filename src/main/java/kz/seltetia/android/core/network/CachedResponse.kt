package kz.seltetia.android.core.network

/**
 * File-private; pairs an HTTP ETag with the body it identifies.
 */
private class CachedResponse(val etag: String, val body: kotlin.String)

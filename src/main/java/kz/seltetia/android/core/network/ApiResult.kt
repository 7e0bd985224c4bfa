package kz.seltetia.android.core.network

/** Outcome of a call that reports failure as a value instead of throwing. */
sealed interface ApiResult<out T> {
    data class Ok<out T>(val value: T) : ApiResult<T>
    data class Err(val error: Throwable) : ApiResult<Nothing>
}

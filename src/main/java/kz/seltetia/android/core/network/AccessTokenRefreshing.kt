/*
 * Contract for a suspending call that refreshes the access token and returns nothing.
 */
package kz.seltetia.android.core.network

interface AccessTokenRefreshing {
    suspend fun refreshAccessToken()
}

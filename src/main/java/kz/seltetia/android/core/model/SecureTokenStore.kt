/*
 * Keeps a single string value, such as a refresh token, in an encrypted preferences file. The
 * entry name is chosen at construction and defaults to the mobile refresh-token name.
 */
package kz.seltetia.android.core.model

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureTokenStore(
    context: Context,
    private val key: String = MOBILE,
) {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Every instance opens the same file, so instances differ only by entry name, and read, save
     * and clear touch only that entry.
     */
    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "TazaSecurePrefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun read(): String? = sharedPreferences.getString(key, null)

    fun save(value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun clear() {
        sharedPreferences.edit().remove(key).apply()
    }

    companion object {
        const val MOBILE = "mobile-refresh-token"
        const val PLATFORM = "platform-refresh-token"
    }
}

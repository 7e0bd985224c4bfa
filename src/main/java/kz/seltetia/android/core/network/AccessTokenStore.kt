/*
 * Holds one nullable token string that several threads can read and write.
 */
package kz.seltetia.android.core.network

class AccessTokenStore {
        /**
         * Volatile makes a write from one thread visible to reads on other threads.
         */
        @Volatile
        var token: String? = null
    }

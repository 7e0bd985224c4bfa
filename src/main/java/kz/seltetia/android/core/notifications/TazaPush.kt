/*
 * Process-wide push state: the Application saved by initialize, plus two hooks that other code
 * sets and TazaMessagingService calls. initialize must run first. Until then awaitPermission
 * returns false and currentToken returns a failure. Firebase is set up by hand from the
 * BuildConfig values, but only when all four are non-empty and no FirebaseApp exists yet.
 * currentToken turns the Firebase token task into a suspend call that returns a Result.
 */
package kz.seltetia.android.core.notifications

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kz.seltetia.android.BuildConfig

/**
 * Push через Firebase Cloud Messaging. Настройки берутся из BuildConfig.FIREBASE_*; пустые
 * настройки значат, что push выключен: тогда [isAvailable] – false и Firebase не трогается.
 */
object TazaPush {
    /** Новый токен устройства (FCM может сменить его в любой момент). */
    var onNewToken: ((String) -> Unit)? = null

    /** Пришло сообщение: данные стоит освежить. */
    var onMessage: (() -> Unit)? = null

    /**
     * This stays null until initialize runs. awaitPermission and currentToken both depend on it.
     */
    private var app: Application? = null

    /**
     * All four values must be non-empty. A single empty value turns push off.
     */
    private val configured: Boolean
        get() = listOf(
            BuildConfig.FIREBASE_APPLICATION_ID,
            BuildConfig.FIREBASE_API_KEY,
            BuildConfig.FIREBASE_PROJECT_ID,
            BuildConfig.FIREBASE_SENDER_ID,
        ).all { it.isNotEmpty() }

    fun initialize(app: Application) {
        // The application is saved before the configuration check, so awaitPermission still works
        // when push is off.
        this.app = app
        // The call returns early when an app already exists, because initializing a second default
        // FirebaseApp throws.
        if (!configured || FirebaseApp.getApps(app).isNotEmpty()) return
        val options = FirebaseOptions.Builder()
            .setApplicationId(BuildConfig.FIREBASE_APPLICATION_ID)
            .setApiKey(BuildConfig.FIREBASE_API_KEY)
            .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
            .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
            .build()
        FirebaseApp.initializeApp(app, options)
    }

    /**
     * This is true only when the configuration is complete and some FirebaseApp has been created,
     * either by initialize or elsewhere.
     */
    fun isAvailable(context: Context): Boolean = configured && FirebaseApp.getApps(context).isNotEmpty()

    /**
     * Ждёт разрешения на уведомления (Android 13+). Диалог показывает оболочка
     * (MainShellView), поэтому ответ ждём ограниченное время.
     */
    suspend fun awaitPermission(): Boolean {
        // Before initialize there is no context to check the permission with, so the answer is
        // false.
        val app = app ?: return false
        // Below Android 13 notifications need no runtime permission, so the answer is true at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        // The permission is checked up to PERMISSION_WAIT_SECONDS times, one second apart. If it
        // is granted 3.5 seconds in, the fourth check returns true. If it is never granted, the
        // function returns false after about 60 seconds.
        repeat(PERMISSION_WAIT_SECONDS) {
            if (app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                return true
            }
            delay(1_000)
        }
        return false
    }

    /** Текущий FCM-токен устройства. */
    suspend fun currentToken(): Result<String> {
        // When push is unavailable or the object is not initialized, the call fails at once and
        // never touches FirebaseMessaging.
        if (app?.let(::isAvailable) != true) return Result.failure(IllegalStateException("Push выключен"))
        return runCatching {
            // The task listener resumes the coroutine with the token, or with the task's
            // exception. runCatching turns that exception into Result.failure.
            suspendCancellableCoroutine { cont ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) cont.resume(task.result)
                    else cont.resumeWithException(task.exception ?: IllegalStateException("Нет токена"))
                }
            }
        }
    }

    /**
     * This is the number of one-second polls made by awaitPermission.
     */
    private const val PERMISSION_WAIT_SECONDS = 60
}

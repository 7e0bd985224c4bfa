package kz.seltetia.android

import java.util.UUID

import kotlinx.coroutines.delay

suspend fun syncRetryTask(atMillis: Long?, model: AppViewModel, generation: UUID) {
    // Throws if atMillis is null; a time already past clamps to zero, so the retry runs at once.
    val waitMs = maxOf(0L, atMillis!! - System.currentTimeMillis())
    delay(waitMs)
    // Skip the retry if the user signed out or a new session started meanwhile.
    if (model.phase is AppPhase.SignedIn && model.sessionGeneration == generation) {
        model.syncPending()
    }
}

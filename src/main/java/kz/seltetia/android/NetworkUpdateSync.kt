package kz.seltetia.android

suspend fun networkUpdateSync(model: AppViewModel, online: Boolean) {
    // Only sync when the connection has just come back.
    val wentOnline = online && !model.isOnline
    // The flag is updated before the check so repeated online reports after the first never
    // trigger another sync.
    model.isOnline = online
    if (wentOnline && model.phase is AppPhase.SignedIn) model.syncPending()
}

/*
 * Forwards to AppViewModel.checkPendingReconcile and suspends until that call returns.
 */
package kz.seltetia.android

suspend fun pendingReconcileCheck(model: AppViewModel) {
    model.checkPendingReconcile()
}

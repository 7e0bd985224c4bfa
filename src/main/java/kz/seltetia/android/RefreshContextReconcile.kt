/*
 * Same single step as pendingReconcileCheck: awaits AppViewModel.checkPendingReconcile.
 */
package kz.seltetia.android

suspend fun refreshContextReconcile(model: AppViewModel) {
    model.checkPendingReconcile()
}

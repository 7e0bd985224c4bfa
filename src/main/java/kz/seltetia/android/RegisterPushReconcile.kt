/*
 * Awaits AppViewModel.checkPendingReconcile, the same single call refreshContextReconcile makes.
 */
package kz.seltetia.android

suspend fun registerPushReconcile(model: AppViewModel) {
    model.checkPendingReconcile()
}

/*
 * Hands the given token to AppViewModel.sendPushToken and waits for it.
 */
package kz.seltetia.android

suspend fun sendPushTokenTask(model: AppViewModel, token: String) {
    model.sendPushToken(token)
}

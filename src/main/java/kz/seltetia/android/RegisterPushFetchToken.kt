/*
 * Forwards the current push token to the view model; without a token nothing is sent.
 */
package kz.seltetia.android

import android.app.Application

import kz.seltetia.android.core.notifications.TazaPush

suspend fun registerPushFetchToken(application: Application, model: AppViewModel) {
    val token = TazaPush.currentToken().getOrNull()
    if (token != null) {
        model.sendPushToken(token)
    }
}

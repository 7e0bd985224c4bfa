/*
 * Fetches the shift templates with a single GET and decodes the reply, letting request and
 * decoding errors reach the caller.
 */
package kz.seltetia.android.feature.ops

import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.ShiftTemplatesResponse

internal suspend fun fetchShiftTemplates(model: AppViewModel): ShiftTemplatesResponse =
    model.api.json.decodeFromString(
        ShiftTemplatesResponse.serializer(),
        model.api.sendText(HttpMethod.Get, "/shifts/templates")
    )

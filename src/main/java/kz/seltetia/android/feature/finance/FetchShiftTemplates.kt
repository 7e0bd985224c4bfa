/*
 * Fetches shift templates and keeps only the active ones, returning an empty list on any ordinary
 * failure so callers need not handle errors.
 */
package kz.seltetia.android.feature.finance

import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.ShiftTemplate
import kz.seltetia.android.core.network.ShiftTemplatesResponse

internal suspend fun fetchShiftTemplates(model: AppViewModel): List<ShiftTemplate> {
  return try {
    model.api.sendText(
      method = HttpMethod.Get,
      path = "/shifts/templates",
      query = emptyMap(),
      null,
    ).let {
      model.api.json.decodeFromString<ShiftTemplatesResponse>(it).items.filter { template -> template.isActive }
    }
  } catch (error: CancellationException) {
    throw error
  } catch (_: Exception) {
    emptyList()
  }
}

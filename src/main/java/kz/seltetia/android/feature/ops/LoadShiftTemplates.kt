/*
 * Fetches the shift templates with a single GET to the templates endpoint.
 */
package kz.seltetia.android.feature.ops

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.ShiftTemplatesResponse

internal suspend fun loadTemplates(model: AppViewModel): ShiftTemplatesResponse =
    model.api.get("/shifts/templates")

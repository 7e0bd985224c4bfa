package kz.seltetia.android.feature.ops

import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.network.ShiftTemplatesResponse

/**
 * Single GET of the shift templates; request and decode errors propagate to the caller uncaught.
 */
internal suspend fun fetchShiftTemplates(model: AppViewModel): ShiftTemplatesResponse = loadTemplates(model)

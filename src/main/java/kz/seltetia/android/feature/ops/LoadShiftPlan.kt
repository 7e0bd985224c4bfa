package kz.seltetia.android.feature.ops

import java.time.LocalDate
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.model.BusinessDate
import kz.seltetia.android.core.network.ShiftPlanResponse

// Loads the plan for the seven days starting at the requested date.
internal suspend fun load(model: AppViewModel, requested: LocalDate): ShiftPlanResponse =
    model.api.get(
        "/shifts/plan",
        mapOf(
            "from" to BusinessDate.string(requested),
            "to" to BusinessDate.string(requested.plusDays(6)),
        ),
    )

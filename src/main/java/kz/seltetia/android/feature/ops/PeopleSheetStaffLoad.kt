/*
 * Loading staff for the people sheet is a direct forward to peopleSheetLoad, passing model,
 * selected, staff, onlyWashersAndMe and error unchanged and in order.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.PersonRef

internal suspend fun peopleSheetStaffLoad(
    model: AppViewModel,
    selected: List<PersonRef>,
    staff: MutableState<Loadable<List<PersonRef>>>,
    onlyWashersAndMe: Boolean,
    error: MutableState<String?>,
    ) = peopleSheetLoad(model, selected, staff, onlyWashersAndMe, error)

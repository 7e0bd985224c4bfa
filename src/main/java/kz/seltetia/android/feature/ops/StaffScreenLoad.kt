/*
 * Passes state and a block that fetches a StaffResponse from the staff endpoint to model.load.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.StaffResponse

internal suspend fun staffScreenLoad(
    model: AppViewModel,
    state: MutableState<Loadable<StaffResponse>>,
) {
    model.load(state) { model.api.get<StaffResponse>("/staff") }
}

/*
 * Returns whatever staffScreenLoad returns for the same model and state, with no extra steps.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.StaffResponse

internal suspend fun staffScreenLoadSixth(
    model: AppViewModel,
    state: MutableState<Loadable<StaffResponse>>,
) = staffScreenLoad(model, state)

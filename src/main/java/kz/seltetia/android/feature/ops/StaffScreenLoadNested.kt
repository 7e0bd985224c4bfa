/*
 * Calls staffScreenLoad with the same model and state, adding no behaviour of its own.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.StaffResponse

internal suspend fun staffScreenLoadNested(
    model: AppViewModel,
    state: MutableState<Loadable<StaffResponse>>,
) = staffScreenLoad(model, state)

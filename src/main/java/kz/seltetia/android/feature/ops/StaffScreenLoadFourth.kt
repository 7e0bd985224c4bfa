/*
 * Forwards model and state unchanged to staffScreenLoad, so it behaves exactly as that function
 * does.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.StaffResponse

internal suspend fun staffScreenLoadFourth(
    model: AppViewModel,
    state: MutableState<Loadable<StaffResponse>>,
) = staffScreenLoad(model, state)

/*
 * A private wrapper that calls load with the same arguments, so it behaves the same as
 * ShiftDetailLoadEffect.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.ShiftDetail

private suspend fun ShiftDetailLoadEffect9(model: AppViewModel, shiftId: String, key: String, state: MutableState<Loadable<ShiftDetail>>) {
    load(model, shiftId, key, state)
}

/*
 * Delegates entirely to load, passing the model, shift id, key and state holder through unchanged,
 * so all loading behaviour lives there.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.ShiftDetail

internal suspend fun ShiftDetailLoadEffect(model: AppViewModel, shiftId: String, key: String, state: MutableState<Loadable<ShiftDetail>>) {
    load(model, shiftId, key, state)
}

/*
 * Passes its model, key and state unchanged to payScreenLoad, so results and exceptions are that
 * call's.
 */
package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

/**
 * Returns whatever payScreenLoad returns.
 */
internal suspend fun loadPaySetup(
    model: AppViewModel,
    key: String,
    state: MutableState<Loadable<PaySetupState>>,
) = payScreenLoad(model, key, state)

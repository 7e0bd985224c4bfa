package kz.seltetia.android.feature.ops

import androidx.compose.runtime.MutableState
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

/** Loads the pay setup for [key] into [state]. */
internal suspend fun loadPaySetupRefresh(
    model: AppViewModel,
    key: String,
    state: MutableState<Loadable<PaySetupState>>,
) = payScreenLoad(model, key, state)

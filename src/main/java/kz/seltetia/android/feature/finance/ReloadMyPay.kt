package kz.seltetia.android.feature.finance

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.core.designsystem.Loadable

/**
 * Public entry for refreshing pay data; delegates to loadMyPay, which fills state for the month held in
 * month.
 */
internal suspend fun reloadMyPay(
  model: AppViewModel,
  month: MutableState<LocalDate>,
  state: MutableState<Loadable<MyPayState>>,
) {
  loadMyPay(model, month, state)
}

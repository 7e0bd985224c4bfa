/*
 * Pairs a loaded pay response with a list of shift templates, held as one loadable screen state.
 */
package kz.seltetia.android.feature.finance

import kz.seltetia.android.core.network.MyPayResponse
import kz.seltetia.android.core.network.ShiftTemplate

internal data class MyPayState(
  val response: MyPayResponse,
  val templates: List<ShiftTemplate>,
)

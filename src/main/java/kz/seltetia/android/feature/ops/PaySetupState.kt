package kz.seltetia.android.feature.ops

import kz.seltetia.android.core.network.PayrollSetup
import kz.seltetia.android.core.network.ShiftTemplate

// MARK: - Payroll setup with shift templates

internal data class PaySetupState(val setup: PayrollSetup, val templates: List<ShiftTemplate>)

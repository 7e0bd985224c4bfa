package kz.seltetia.android.core.network

/** Same body as [PaymentMethodBody]: a new method with its name. */
typealias CreatePaymentMethodRequest = PaymentMethodBody

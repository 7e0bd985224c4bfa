/*
 * Serializable staff record whose omitted fields fall back to the shown defaults.
 */
package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffEmployee(
    val id: String,
    val name: String,
    val phone: String? = null,
    val payType: String = "percent",
    val isActive: Boolean = true,
    val workerLink: String? = null,
    val roleName: String? = null,
    val payment: StaffPayment? = null,
) {
    /**
     * Has no backing field, so it is not serialized and is recomputed from payType on each read.
     */
    val pay: PayType get() = PayType.from(payType)
}

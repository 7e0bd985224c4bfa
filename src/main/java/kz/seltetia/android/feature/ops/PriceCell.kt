package kz.seltetia.android.feature.ops

/**
 * A (service × class) price cell of the matrix.
 * [current] is the price of this cell.
 */
internal data class PriceCell(
    val serviceId: String,
    val serviceName: String,
    val classId: String,
    val className: String,
    val current: Long,
)

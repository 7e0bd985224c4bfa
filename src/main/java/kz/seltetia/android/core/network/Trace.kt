package kz.seltetia.android.core.network

import kotlinx.serialization.Serializable

/**
 * Computation tree node: a label and a `Long` value, with an optional `op` token,
 * hint, source reference and child nodes. Leaves have no children.
 */
@Serializable
data class Trace(
    val label: String,
    val value: Long = 0L,
    val op: String? = null,
    val hint: String? = null,
    val source: TraceSource? = null,
    val children: List<Trace>? = null,
) {
    /**
     * A null children list and an empty one both count as a leaf, so callers need not tell the two
     * apart.
     */
    val isLeaf: Boolean get() = children.isNullOrEmpty()

    /** True when the node's `op` is "negated". */
    val isNegated: Boolean get() = op == "negated"
}

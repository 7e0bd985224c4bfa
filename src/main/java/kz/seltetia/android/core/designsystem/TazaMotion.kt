package kz.seltetia.android.core.designsystem

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** Motion tokens built around a single iOS-like curve. */
object TazaMotion {
    /** Easing cubic-bezier(0.32, 0.72, 0.0, 1.0). */
    val iosEasing = CubicBezierEasing(0.32f, 0.72f, 0.0f, 1.0f)

    /** Press feedback. */
    fun <T> press(): FiniteAnimationSpec<T> = tween(durationMillis = 180, easing = iosEasing)

    /** Standard transition. */
    fun <T> ios(): FiniteAnimationSpec<T> = tween(durationMillis = 340, easing = iosEasing)

    /** Soft content entrance. */
    fun <T> content(): FiniteAnimationSpec<T> = spring(dampingRatio = 0.86f, stiffness = 400f)
}

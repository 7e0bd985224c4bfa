package kz.seltetia.android.core.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Colour tokens; TazaTheme provides the light or the dark set through [LocalTazaColors]. */
@Immutable
class TazaColors(
    val canvas: Color,
    val surface: Color,
    val surfaceSunken: Color,
    val line: Color,
    val lineSoft: Color,
    val ink: Color,
    val inkSoft: Color,
    val inkFaint: Color,
    val brand: Color,
    val brandFill: Color,
    val brandEdge: Color,
    val brandSoft: Color,
    val onBrand: Color,
    val hero: Color,
    val onHero: Color,
    val onHeroSoft: Color,
    val emerald: Color,
    val warning: Color,
    val warningSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
) {
    companion object {
        val Light = TazaColors(
            canvas = Color(0xFFF5F7FA),
            surface = Color(0xFFFFFFFF),
            surfaceSunken = Color(0xFFEDF0F4),
            line = Color(0xFFD3D9E1),
            lineSoft = Color(0xFFE6EAEF),
            ink = Color(0xFF111827),
            inkSoft = Color(0xFF4B5563),
            inkFaint = Color(0xFF8B95A3),
            brand = Color(0xFF1E6FD9),
            brandFill = Color(0xFF1E6FD9),
            brandEdge = Color(0xFFBCD4F4),
            brandSoft = Color(0xFFE4EEFC),
            onBrand = Color(0xFFFFFFFF),
            hero = Color(0xFF111827),
            onHero = Color(0xFFFFFFFF),
            onHeroSoft = Color(0xB3FFFFFF),
            emerald = Color(0xFF34D399),
            warning = Color(0xFFB45309),
            warningSoft = Color(0xFFFDF1DC),
            danger = Color(0xFFD92D20),
            dangerSoft = Color(0xFFFDE7E5),
        )

        val Dark = TazaColors(
            canvas = Color(0xFF0B0F14),
            surface = Color(0xFF161B22),
            surfaceSunken = Color(0xFF0F1318),
            line = Color(0xFF2F3742),
            lineSoft = Color(0xFF222933),
            ink = Color(0xFFF1F4F8),
            inkSoft = Color(0xFFADB6C2),
            inkFaint = Color(0xFF747E8B),
            brand = Color(0xFF6AA6F5),
            brandFill = Color(0xFF2F7DE1),
            brandEdge = Color(0xFF21406B),
            brandSoft = Color(0xFF15263D),
            onBrand = Color(0xFFFFFFFF),
            hero = Color(0xFF1C2735),
            onHero = Color(0xFFFFFFFF),
            onHeroSoft = Color(0xB3FFFFFF),
            emerald = Color(0xFF34D399),
            warning = Color(0xFFF5B14C),
            warningSoft = Color(0xFF33260F),
            danger = Color(0xFFF87171),
            dangerSoft = Color(0xFF3A1717),
        )
    }
}

val LocalTazaColors = staticCompositionLocalOf { TazaColors.Light }

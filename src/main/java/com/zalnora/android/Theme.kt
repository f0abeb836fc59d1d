/*
 * Builds the app's Material 3 theme from values held by Tweaks: text sizes, corner radii and light
 * or dark colors. HumbleTheme picks the color scheme from the system dark-mode setting and hands
 * all three to MaterialTheme, building them anew each time HumbleTheme composes. Each text role
 * starts from its default Material style and takes its size from Tweaks.
 */
package com.zalnora.android

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/** Sets a role's font size from Tweaks. The line height keeps the role's
 *  line-height to font-size ratio (1.3 when the role has no font size), and the
 *  font family is the platform default. */
private fun tunedStyle(style: TextStyle, s: String): TextStyle {
    val size = Tweaks.sp(s)
    // Keeps the default spacing proportion: a role with 16sp font and 24sp line height gives 1.5,
    // so a tuned size of 20sp gets a 30sp line height.
    val f = if (style.fontSize.value > 0) style.lineHeight.value / style.fontSize.value else 1.3f
    return style.copy(
        fontSize = size,
        fontFamily = FontFamily.Default,
        lineHeight = (size.value * f).sp,
    )
}

private fun humbleTypography(): Typography {
    // The default Typography supplies the base style of each role, and each role passes its own
    // property name as its Tweaks key.
    val t = Typography()
    return Typography(
        displayLarge = tunedStyle(t.displayLarge, "displayLarge"),
        displayMedium = tunedStyle(t.displayMedium, "displayMedium"),
        displaySmall = tunedStyle(t.displaySmall, "displaySmall"),
        headlineLarge = tunedStyle(t.headlineLarge, "headlineLarge"),
        headlineMedium = tunedStyle(t.headlineMedium, "headlineMedium"),
        headlineSmall = tunedStyle(t.headlineSmall, "headlineSmall"),
        titleLarge = tunedStyle(t.titleLarge, "titleLarge"),
        titleMedium = tunedStyle(t.titleMedium, "titleMedium"),
        titleSmall = tunedStyle(t.titleSmall, "titleSmall"),
        bodyLarge = tunedStyle(t.bodyLarge, "bodyLarge"),
        bodyMedium = tunedStyle(t.bodyMedium, "bodyMedium"),
        bodySmall = tunedStyle(t.bodySmall, "bodySmall"),
        labelLarge = tunedStyle(t.labelLarge, "labelLarge"),
        labelMedium = tunedStyle(t.labelMedium, "labelMedium"),
        labelSmall = tunedStyle(t.labelSmall, "labelSmall"),
    )
}

/** The corner radii, read from Tweaks → shapes. */
private fun humbleShapes() = androidx.compose.material3.Shapes(
    extraSmall = RoundedCornerShape(Tweaks.dp("shapes", "extraSmall")),
    small = RoundedCornerShape(Tweaks.dp("shapes", "small")),
    medium = RoundedCornerShape(Tweaks.dp("shapes", "medium")),
    large = RoundedCornerShape(Tweaks.dp("shapes", "large")),
    extraLarge = RoundedCornerShape(Tweaks.dp("shapes", "extraLarge")),
)

@Composable
fun HumbleTheme(content: @Composable () -> Unit) {
    // Scheme, typography and shapes are built on each composition here, with no remembering, so
    // new Tweaks values are picked up whenever this recomposes.
    MaterialTheme(
        colorScheme = humbleScheme(isSystemInDarkTheme()),
        typography = humbleTypography(),
        shapes = humbleShapes(),
        content = content,
    )
}

/** The light or dark color scheme, with its colors read from Tweaks; roles not
 *  set here keep the Material defaults. */
private fun humbleScheme(dark: Boolean): ColorScheme {
    // Selects which section of Tweaks the colors come from, and c reads one named role's color
    // from that section.
    val m = if (dark) "dark" else "light"
    fun c(s: String) = Tweaks.color(m, s)
    // Both branches set the same seven roles; the two builders differ only in the Material
    // defaults they give every other role.
    return if (dark) {
        darkColorScheme(
            primary = c("primary"),
            onPrimary = c("onPrimary"),
            secondary = c("secondary"),
            background = c("background"),
            surface = c("surface"),
            surfaceVariant = c("surfaceVariant"),
            error = c("error"),
        )
    } else {
        lightColorScheme(
            primary = c("primary"),
            onPrimary = c("onPrimary"),
            secondary = c("secondary"),
            background = c("background"),
            surface = c("surface"),
            surfaceVariant = c("surfaceVariant"),
            error = c("error"),
        )
    }
}

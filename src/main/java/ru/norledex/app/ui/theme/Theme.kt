/*
 * Wraps content in Material 3 with a fixed light color palette and small corner radii. Any
 * composable placed inside MashaTheme reads these colors and shapes through MaterialTheme, so
 * changes here restyle whatever is drawn under it.
 */
package ru.norledex.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Light scheme only; roles not set here keep the lightColorScheme defaults.
 */
private val MashaColors = lightColorScheme(
    primary = Color(0xFF1F8F5F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE7F5EC),
    onPrimaryContainer = Color(0xFF123D2C),
    secondary = Color(0xFF3468D4),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8EFFF),
    tertiary = Color(0xFFF1A208),
    background = Color(0xFFF6FAF7),
    onBackground = Color(0xFF17231F),
    surface = Color.White,
    onSurface = Color(0xFF17231F),
    surfaceVariant = Color(0xFFF0F5F1),
    onSurfaceVariant = Color(0xFF64736C),
    error = Color(0xFFB42318),
    outline = Color(0xFFDFE9E2)
)

@Composable
fun MashaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MashaColors,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(4.dp),
            small = RoundedCornerShape(6.dp),
            medium = RoundedCornerShape(8.dp),
            large = RoundedCornerShape(8.dp),
            extraLarge = RoundedCornerShape(8.dp)
        ),
        content = content
    )
}

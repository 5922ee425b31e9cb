/*
 * Defines the app's Material 3 theming: two fixed private colour schemes, one light and one dark,
 * plus a composable wrapper that picks one and hands its content to MaterialTheme.
 */
package cn.ms.pages.replica.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Seed = Color(0xFF2E7D6F)

/**
 * Only five colour roles are set here, and lightColorScheme supplies its defaults for every other
 * role.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Seed,
    onPrimary = Color.White,
    secondary = Color(0xFF6F7B75),
    background = Color(0xFFF6F6F6),
    surface = Color.White
)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF7FC9BB),
    onPrimary = Color(0xFF00382F),
    secondary = Color(0xFFB6C4BE),
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E)
)

/**
 * darkTheme defaults to the system setting when the wrapper composes, and callers can force either
 * scheme by passing the flag explicitly.
 */
@Composable
fun LongniuTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}

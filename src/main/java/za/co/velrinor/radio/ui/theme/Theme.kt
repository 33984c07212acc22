/*
 * Applies Material 3's stock light or dark colour scheme to everything in content, with no custom
 * colours, shapes or type, so the system setting alone picks the look.
 */
package za.co.velrinor.radio.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** The app's Material 3 theme, following the system's light or dark setting. */
@Composable
fun RadioTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}

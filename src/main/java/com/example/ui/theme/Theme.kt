/*
 * Applies the app's light Material color scheme, built from the brand colors, to any content
 * placed inside it.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Only a light scheme exists; nothing here switches to a dark one.
 */
private val LightColorScheme = lightColorScheme(
    primary = brandGreen,
    secondary = brandAmber,
    tertiary = DeepNavyBlue
)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColorScheme, content = content)
}

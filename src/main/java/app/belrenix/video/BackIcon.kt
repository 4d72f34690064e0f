/*
 * Draws a white back arrow icon for use wherever a composable can go.
 */
package app.belrenix.video

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable fun BackIcon() {
    // The contentDescription gives screen readers the "返回" (back) label, and the AutoMirrored
    // arrow flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
}

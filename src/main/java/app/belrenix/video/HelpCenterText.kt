/*
 * Renders the help center title "帮助中心" in white; with no scope receiver, any composable can call
 * it.
 */
package app.belrenix.video

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable private fun HelpCenterText() {
    Text("帮助中心", color = Color.White)
}

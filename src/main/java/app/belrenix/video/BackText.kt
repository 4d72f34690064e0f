/*
 * Renders the white "返回" (back) label, callable only inside a Row because of its RowScope
 * receiver.
 */
package app.belrenix.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable private fun RowScope.BackText() {
    Text("返回", color = Color.White)
}

/*
 * Renders a close label "关闭" in MSub, callable only from a Row's content.
 */
package app.belrenix.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable private fun RowScope.CloseIdCodeButtonText() {
    Text("关闭", color = MSub)
}

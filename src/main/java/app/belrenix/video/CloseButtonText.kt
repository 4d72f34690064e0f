/*
 * Renders the plain close label "关闭" in MSub, callable only within a Row.
 */
package app.belrenix.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun RowScope.CloseButtonText() {
    Text("关闭", color = MSub)
}

/*
 * Renders the white "重试" (retry) label; the RowScope receiver means it can only be called inside a
 * Row.
 */
package app.belrenix.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable fun RowScope.RetryText() {
    Text("重试", color = Color.White)
}

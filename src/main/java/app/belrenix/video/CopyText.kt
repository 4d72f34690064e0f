/*
 * Renders the bold copy label "复制" in MGreen; the RowScope receiver means it can only be called
 * inside a Row's content.
 */
package app.belrenix.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable fun RowScope.CopyText() {
    Text("复制", color = MGreen, fontWeight = FontWeight.Bold)
}

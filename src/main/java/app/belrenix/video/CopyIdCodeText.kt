/*
 * Renders the bold "复制身份码" (copy identity code) label in MGreen; the RowScope receiver allows
 * calls only inside a Row.
 */
package app.belrenix.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable fun RowScope.CopyIdCodeText() {
    Text("复制身份码", color = MGreen, fontWeight = FontWeight.Bold)
}

/*
 * Renders the white "选集" (episode selection) heading in the theme's bodyMedium style.
 */
package app.belrenix.video

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable fun SelectEpisodesTitle() {
    // The padding sits outside the text, adding 8dp top and bottom and 24dp on each side, so the
    // heading is 16dp taller and 48dp wider than its glyphs.
    Text("选集", modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp), color = Color.White, style = MaterialTheme.typography.bodyMedium)
}

/*
 * Plays one episode. The effect keyed on current and attempt asks Api.play for a URL. The result
 * drives one of three states: error text with a retry button, a VideoView playing the URL, or the
 * unlock dialog on LockedException. The episode buttons come from DetailCache for this drama, so
 * they appear only when that cache holds the entry. Tapping one changes current, which refetches
 * the URL.
 */
package app.belrenix.video

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController

@Composable
fun PlayerScreen(nav: NavHostController, id: Int, ep: Int) {
    // Seeded from the route's ep but kept in state, so tapping an episode switches episodes
    // without navigating.
    var current by remember { mutableIntStateOf(ep) }
    // Exists only to rerun the effect: incrementing it refetches the same episode.
    var attempt by remember { mutableIntStateOf(0) }
    var url by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var locked by remember { mutableStateOf(false) }
    LaunchedEffect(current, attempt) {
        // Clearing both values first blanks the box while loading, which also removes the previous
        // VideoView.
        url = ""; error = ""
        try { url = Api.play(id, current) } catch (e: Api.LockedException) { locked = true } catch (e: Exception) { error = e.message ?: "" }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(nav, "第 $current 集")
        // An aspect ratio of 9/16 is width over height, so a 360 dp wide box is 640 dp tall.
        Box(Modifier.fillMaxWidth().aspectRatio(9 / 16f).background(Color.Black), contentAlignment = Alignment.Center) {
            if (error.isNotEmpty()) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(error, color = MSub)
                Button(onClick = { attempt++ }) { RetryText() }
            } else if (url.isNotEmpty()) AndroidView({ VideoView(it) }, Modifier.fillMaxSize()) { v ->
                v.setVideoURI(Uri.parse(url)); v.start()
            }
        }
        SelectEpisodesTitle()
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Each button carries the episode's sort value as its label and as the new current.
            DetailCache.map[id]?.episodes?.forEach { e -> TextButton(onClick = { current = e.sort }) { Text("${e.sort}") } }
        }
    }
    // Drawn outside the Column so it sits over the screen. Dismissing pops back to the previous
    // screen, and the other two buttons open mine and task.
    if (locked) UnlockDialog({ nav.popBackStack() }, { nav.navigate("mine") }, { nav.navigate("task") })
}

/*
 * Shows the home screen. Each loadMore asks Api.explore for the next page and appends it to a
 * state list. A search stores its results in found, and those results replace the list until a
 * blank keyword resets found to null. The variables page, more and failed decide when the retry
 * row and the "加载更多" button appear. Tapping a row navigates to detail/<id>, and the header buttons
 * open the mine and task routes.
 */
package app.belrenix.video

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(nav: NavHostController) {
    val list = remember { mutableStateListOf<DramaItem>() }
    // page is the number of pages loaded so far. At 0 the next request is page 1 and the load-more
    // button stays hidden.
    var page by remember { mutableIntStateOf(0) }
    // Set to false when a fetched page comes back empty.
    var more by remember { mutableStateOf(true) }
    // Set by a failed page load or a failed search, and cleared only when loadMore starts.
    var failed by remember { mutableStateOf(false) }
    var keyword by remember { mutableStateOf("") }
    // null shows the browse list; any list, even an empty one, shows search results instead.
    var found by remember { mutableStateOf<List<DramaItem>?>(null) }
    val scope = rememberCoroutineScope()
    // 拉下一页追加到列表；空页说明没有更多
    val loadMore = {
        scope.launch {
            failed = false
            // page is advanced only after a fetch succeeds, so a failure leaves the same page to
            // retry. For example, with page 1 loaded, a failed fetch of page 2 is retried as page
            // 2. An empty page still advances page.
            try { val l = Api.explore(page + 1, ""); list += l; page++; more = l.isNotEmpty() } catch (e: Exception) { failed = true }
        }
    }
    // Keyed on Unit, so the first page loads once when the screen enters composition.
    LaunchedEffect(Unit) { loadMore() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("短剧", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = { nav.navigate("mine") }) { Text("我的") }
            TextButton(onClick = { nav.navigate("task") }) { Text("做任务") }
        }
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(keyword, { keyword = it }, Modifier.weight(1f), singleLine = true)
            // 空关键词不搜索，保留原列表
            TextButton(onClick = {
                if (keyword.isBlank()) found = null
                else scope.launch { try { found = Api.search(keyword.trim()) } catch (e: Exception) { failed = true } }
            }) { Text("搜索") }
        }
        if (failed) Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("加载失败", color = MSub, modifier = Modifier.padding(end = 12.dp))
            Button(onClick = { loadMore() }) { RetryText() }
        }
        (found ?: list).forEach { d ->
            Row(Modifier.fillMaxWidth().clickable { nav.navigate("detail/${d.id}") }.padding(12.dp, 6.dp)) {
                // An aspect ratio of 0.75 is width over height, so the cover is 72 by 96 dp.
                CoverImage(d.cover, Modifier.width(72.dp).aspectRatio(0.75f).clip(RoundedCornerShape(8.dp)))
                Column(Modifier.padding(start = 12.dp)) {
                    Text(d.title, style = MaterialTheme.typography.titleMedium)
                    // Tags ["古装", "悬疑"] render as "古装 · 悬疑".
                    Text(d.tags.joinToString(" · "), color = Color(0xFFFF8A3D), style = MaterialTheme.typography.bodySmall)
                    Text(d.statusText, color = MSub, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Shown only in browse mode, after the first page has arrived, and while the last page was
        // not empty.
        if (found == null && more && page > 0) TextButton(onClick = { loadMore() }, Modifier.fillMaxWidth()) { Text("加载更多") }
    }
}

/*
 * Shows one series' detail page: cover, title, tags, an optional sponsored banner, a play button,
 * the description and a five-column episode grid. State starts from the in-memory DetailCache. A
 * coroutine keyed on id then refreshes the detail, ad, lock count and VIP status one after
 * another, each in its own try so that one failure leaves the rest running. The lock count drives
 * both the free-episode notice and each grid cell, and it turns locked cells into triggers for
 * UnlockDialog instead of player navigation. Navigation uses the routes "player/{id}/{sort}",
 * "mine" and "task".
 */
package app.belrenix.video

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

@Composable
fun DetailScreen(nav: NavHostController, id: Int) {
    // Seeded from the cache so a revisited series renders at once; null means nothing is cached
    // yet, and the spinner shows.
    var detail by remember { mutableStateOf(DetailCache.map[id]) }
    var loadError by remember { mutableStateOf("") }
    var ad by remember { mutableStateOf<Ad?>(null) }
    // Holds the number of trailing episodes that are locked, not an index: freeCount below is
    // episodes.size minus this value. Stays 0 (nothing locked) until siteConfig succeeds.
    var lockedAfter by remember { mutableIntStateOf(0) }
    var showUnlock by remember { mutableStateOf(false) }
    // False until Api.me answers, so a VIP user briefly sees locked cells.
    var isVip by remember { mutableStateOf(false) }
    // 先显示缓存，再联网刷新详情、广告、解锁配置和会员状态；只有无缓存且加载失败才报错
    LaunchedEffect(id) {
        // A failed refresh keeps the cached detail without notice; the error text appears only
        // when there is nothing to show.
        try { val d = Api.detail(id); DetailCache.map[id] = d; detail = d } catch (e: Exception) { if (detail == null) loadError = "加载失败，返回重试" }
        try { ad = Api.config().first } catch (e: Exception) {}
        try {
            val cfg = Api.siteConfig()
            // Runs after the detail call, so total uses the freshest episode list; with no detail
            // at all, total is 0.
            val total = (detail ?: DetailCache.map[id])?.episodes?.size ?: 0
            // A per-series entry in cfg.unlock wins; otherwise everything past the first freeEps
            // episodes is locked. Example: 30 episodes with freeEps 10 give 20 locked; freeEps 40
            // clamps to 0.
            lockedAfter = cfg.unlock[id] ?: (total - cfg.freeEps).coerceAtLeast(0)
        } catch (e: Exception) {}
        try { isVip = Api.me().isVip } catch (e: Exception) {}
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.popBackStack() }) { Text("←") }
            Text("剧集详情", style = MaterialTheme.typography.titleMedium)
        }
        if (loadError.isNotEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(loadError, color = MSub) }
        } else {
        // return@Column leaves the outer Column lambda after drawing the spinner, so nothing below
        // renders while detail is null and no error is set.
        val d = detail ?: run { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Color(0xFFFF8A3D)) }; return@Column }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                CoverImage(d.cover, Modifier.width(110.dp).aspectRatio(0.75f).clip(RoundedCornerShape(10.dp)), ContentScale.Crop)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(d.title, style = MaterialTheme.typography.titleLarge,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (d.tags.isNotEmpty())
                        Text(d.tags.joinToString(" · "), color = Color(0xFFFF8A3D),
                            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
                    if (d.statusText.isNotEmpty())
                        Text(d.statusText, color = MSub, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                    if (d.chaseCount.isNotEmpty() && d.chaseCount != "0")
                        Text(d.chaseCount + " 人在追", color = MSub, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                }
            }
            // C 位广告条，点击用浏览器打开链接
            val cA = ad
            // The banner needs the switch on plus a non-empty link and title; cBtn is optional and
            // only adds the small button label.
            if (cA != null && cA.cOn && !cA.cUrl.isNullOrEmpty() && !cA.cTitle.isNullOrEmpty()) {
                val ctx = LocalContext.current
                // If no app can open the link, the click does nothing instead of crashing.
                Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable { try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cA.cUrl))) } catch (e: ActivityNotFoundException) {} },
                    shape = RoundedCornerShape(10.dp), color = Color(0xFF352028)) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Asterisks are stripped from the title before display.
                        Text(cA.cTitle.replace("*", ""), color = Color.White, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                        if (cA.cBtn.isNotEmpty()) Surface(color = Color(0xFFFF8A3D), shape = RoundedCornerShape(6.dp)) {
                            Text(cA.cBtn, color = Color.White, style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                        }
                    }
                }
            }
            if (d.episodes.isNotEmpty()) {
                // Starts from the first listed episode's sort; no lock check is made on this path.
                Button(onClick = { nav.navigate("player/$id/${d.episodes.first().sort}") },
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF8A3D))) {
                    Text("▶ 立即播放")
                }
            }
            // Clamped so that an unlock override larger than the episode list gives 0 free
            // episodes, which means all are locked.
            val freeCount = (d.episodes.size - lockedAfter).coerceAtLeast(0)
            // The notice shows only when something is locked and the user is not VIP, the same two
            // conditions the grid uses.
            if (lockedAfter > 0 && !isVip) {
                Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), shape = RoundedCornerShape(8.dp), color = Color(0xFF2A2110)) {
                    Text("前 $freeCount 集免费 · 后续为超前内容，做任务/邀请免费解锁",
                        color = Color(0xFFFFC107), style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(10.dp))
                }
            }
            if (d.desc.isNotEmpty())
                Text(d.desc, color = Color(0xFFB9C4BC), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
            Text("选集（共${d.episodes.size}集）", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(12.dp))
            d.episodes.chunked(5).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { ep ->
                        val locked = !isVip && lockedAfter > 0 && ep.sort > freeCount
                        Surface(Modifier.weight(1f).padding(3.dp)
                            .clickable(onClick = { if (locked) showUnlock = true else nav.navigate("player/$id/${ep.sort}") }),
                            shape = RoundedCornerShape(8.dp), color = Color(if (locked) 0xFF1A1410 else 0xFF352028)) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("${ep.sort}", style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
                                    color = if (locked) Color(0xFF8A8073) else Color.White,
                                    modifier = Modifier.padding(vertical = 12.dp))
                                if (locked) Text("超前", fontSize = 8.sp, color = Color(0xFFFFC107), fontWeight = FontWeight.Bold,
                                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 4.dp))
                            }
                        }
                    }
                    // Pads a short last row with weighted spacers so its cells keep the same
                    // width; 12 episodes give rows of 5, 5 and 2, and the last row gets 3 spacers.
                    repeat(5 - row.size) { Spacer(Modifier.weight(1f).padding(3.dp)) }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        }
    }
    // Drawn after the Column so it sits over the page; the first callback clears the flag, and the
    // other two navigate to "mine" and "task".
    if (showUnlock) UnlockDialog({ showUnlock = false }, { nav.navigate("mine") }, { nav.navigate("task") })
}

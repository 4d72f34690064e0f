/*
 * Shows a remote cover image with Coil and retries after failures. A remembered counter feeds the
 * request. Each change rebuilds the ImageRequest with a different URL, so it is loaded again.
 * While the painter is in the error state, an effect keyed on the counter waits 2.5 seconds and
 * bumps it once, which starts the next attempt.
 */
package app.belrenix.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import kotlinx.coroutines.delay

/**
 * 失败自动重试的封面图：加载失败后每 2.5 秒换个 cache key 重新拉。
 */
@Composable
fun CoverImage(
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    // Not keyed on url, so the count carries over when url changes.
    val retry = remember { mutableStateOf(0) }
    val context = LocalContext.current
    // 每次重试都重建 ImageRequest（换 key）
    val request = remember(url, retry.value) {
        // Attempt 0 uses url as is. Later attempts append _r, e.g. retry 2 turns a.jpg into
        // a.jpg?_r=2 and a.jpg?x=1 into a.jpg?x=1&_r=2.
        ImageRequest.Builder(context)
            .data(if (retry.value == 0) url else url + (if (url.contains("?")) "&" else "?") + "_r=" + retry.value)
            .crossfade(220)
            .build()
    }
    SubcomposeAsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale
    ) {
        when (painter.state) {
            is AsyncImagePainter.State.Error -> {
                // 2.5 秒后再试一次
                LaunchedEffect(retry.value) {
                    // The effect is cancelled if the slot leaves the error state before the wait
                    // ends.
                    delay(2500)
                    // There is no upper limit, so retries go on as long as loads keep failing.
                    retry.value += 1
                }
                CoverPlaceholder(failed = true)
            }
            is AsyncImagePainter.State.Loading -> CoverPlaceholder(failed = false)
            else -> SubcomposeAsyncImageContent()
        }
    }
}

@Composable
private fun CoverPlaceholder(failed: Boolean) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(Color(0xFF142A1E), Color(0xFF0E1F16)))),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "果",
                color = Color(0xFFFF8A3D).copy(alpha = if (failed) 0.9f else 0.45f),
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold
            )
            // 露出当前域名（去掉协议头，只取第一行）
            val host = Api.lastForeverDomain.replace(Regex("https?://"), "").substringBefore("\n").trim()
            // The host is the first line of Api.lastForeverDomain with any http or https prefix
            // removed; if it is blank, no caption is shown.
            if (host.isNotBlank()) {
                Text(host, color = Color(0xFF3D6B50), fontSize = 9.sp)
            }
        }
    }
}

/*
 * Runs the screenshot task. On entry it loads the site config for the step texts and Me for the
 * task records. The upload button opens the system content picker for images. The chosen file is
 * read on the IO dispatcher, wrapped as a base64 data URL and sent with Api.submitShot. Me is then
 * refreshed so the new pending record appears, and the reply or any error message shows in answer.
 */
package app.belrenix.video

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TaskScreen(nav: NavHostController) {
    var cfg by remember { mutableStateOf<SiteConfig?>(null) }
    var me by remember { mutableStateOf<Me?>(null) }
    var answer by remember { mutableStateOf("") }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 选图后以 data URL 上传
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // answer gets the submit reply on success, or else the exception message. A failed
            // refresh after a successful submit replaces the reply with that error.
            answer = try {
                // When the resolver knows no type, image/jpeg is used, so the data URL always
                // names one.
                val type = ctx.contentResolver.getType(uri) ?: "image/jpeg"
                // The read happens on the IO dispatcher, so the file's bytes are not loaded on the
                // main thread.
                val bytes = withContext(Dispatchers.IO) { ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
                // NO_WRAP keeps the base64 on one line. For example, PNG bytes 1, 2, 3 become
                // "data:image/png;base64,AQID".
                Api.submitShot("data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)).also { me = Api.meRefresh() }
            } catch (e: Exception) { e.message ?: "" }
        }
    }
    LaunchedEffect(Unit) {
        // cfg is loaded before me, so a config failure also leaves the records unloaded.
        try { cfg = Api.siteConfig(); me = Api.me() } catch (e: Exception) { answer = e.message ?: "加载失败" }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(nav, "做任务")
        Column(Modifier.padding(16.dp)) {
            cfg?.taskSteps?.forEach {
                Text(it.title, fontWeight = FontWeight.Bold)
                Text(it.text, color = MSub, modifier = Modifier.padding(bottom = 8.dp))
            }
            Button(onClick = { pick.launch("image/*") }) { Text("上传截图") }
            if (answer.isNotEmpty()) Text(answer, color = MGreen)
            me?.let { m ->
                Text("我的任务记录（待审核 ${m.pending}）", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
                m.tasks.forEach { Text("${it.title} · ${it.status} · ${day(it.time)}", color = MSub) }
            }
        }
    }
}

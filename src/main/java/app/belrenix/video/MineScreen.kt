/*
 * Shows the user's own page. On entry it loads Me and the invite base from the site config. It
 * then shows membership status, the identity code and an invite link, each with a copy button,
 * along with the invite count. The redeem field sends the trimmed code to Api.redeem and then
 * refreshes Me, so the status updates. Either the returned text or the error message lands in
 * answer. The whole profile block stays hidden while me is null.
 */
package app.belrenix.video

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

@Composable
fun MineScreen(nav: NavHostController) {
    var me by remember { mutableStateOf<Me?>(null) }
    var invite by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    LaunchedEffect(Unit) {
        // me is assigned before siteConfig runs. If only the config call fails, the profile still
        // shows, but invite stays empty and the link begins with "?ref=".
        try { me = Api.me(); invite = Api.siteConfig().invite } catch (e: Exception) { answer = e.message ?: "加载失败" }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(nav, "我的")
        Column(Modifier.padding(16.dp)) {
            me?.let { m ->
                Text(if (m.isVip) "会员有效期至 ${day(m.vipExpire)}" else "未开通会员", color = MSub)
                MyIdCodeText()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(m.vipCode, Modifier.weight(1f))
                    TextButton(onClick = { clipboard.setText(AnnotatedString(m.vipCode)) }) { CopyIdCodeText() }
                }
                val link = "$invite?ref=${m.inviteCode}"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(link, Modifier.weight(1f))
                    TextButton(onClick = { clipboard.setText(AnnotatedString(link)) }) { CopyText() }
                }
                Text("已邀请 ${m.inviteCount} 人", color = MSub)
            }
            OutlinedTextField(code, { code = it }, label = { Text("兑换码") }, singleLine = true)
            // The button is enabled only when code is non-blank, and the code is trimmed before it
            // is sent.
            Button(onClick = {
                scope.launch { answer = try { Api.redeem(code.trim()).also { me = Api.meRefresh() } } catch (e: Exception) { e.message ?: "" } }
            }, enabled = code.isNotBlank()) { Text("兑换") }
            // Success replies and error messages both show here in the same colour.
            if (answer.isNotEmpty()) Text(answer, color = MGreen)
        }
    }
}

/*
 * Asks the user to unlock early content. The caller supplies all three actions, and both an
 * outside dismiss and the close button run onDismiss.
 */
package app.belrenix.video

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** 超前集解锁提示：做任务或邀请好友。 */
@Composable
fun UnlockDialog(onDismiss: () -> Unit, onMine: () -> Unit, onTask: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("超前内容") },
        text = { Text("该集为超前内容，做任务或邀请好友即可免费解锁") },
        confirmButton = { TextButton(onClick = onTask) { Text("做任务") }; TextButton(onClick = onMine) { Text("邀请好友") } },
        dismissButton = { TextButton(onClick = onDismiss) { CloseButtonText() } }
    )
}

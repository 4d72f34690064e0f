/*
 * A shared top bar whose back button pops the navigation stack. Also holds day, which turns epoch
 * milliseconds into a yyyy-MM-dd string.
 */
package app.belrenix.video

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 顶栏：返回按钮和标题。 */
@Composable
fun TopBar(nav: NavHostController, title: String) {
    Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { nav.popBackStack() }) { BackIcon() }
        Text(title, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Uses the default time zone, so 0 ms gives 1970-01-01 in UTC but 1969-12-31 in UTC−5. The US
 * locale keeps the digits ASCII.
 */
fun day(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

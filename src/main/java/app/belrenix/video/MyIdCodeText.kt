/*
 * Renders the white "我的身份码" (my identity code) title; any composable can call it.
 */
package app.belrenix.video

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable fun MyIdCodeText() {
    Text("我的身份码", color = Color.White)
}

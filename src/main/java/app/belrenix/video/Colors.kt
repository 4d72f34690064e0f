package app.belrenix.video

import androidx.compose.ui.graphics.Color

/** 次要文字色。 */
val MSub = Color(0xFFB7A39D)

/** 操作文字色。 */
val MGreen = Color(0xFF3DDC84)

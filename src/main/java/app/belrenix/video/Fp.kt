/*
 * init loads the id from the "fp" preferences, or else saves a new random UUID there; reading id
 * before init throws.
 */
package app.belrenix.video

import android.content.Context
import java.util.UUID

/** 设备指纹：首次启动时随机生成，保存在 SharedPreferences 里。 */
object Fp {
    lateinit var id: String

    fun init(ctx: Context) {
        val sp = ctx.getSharedPreferences("fp", Context.MODE_PRIVATE)
        id = sp.getString("id", null) ?: UUID.randomUUID().toString().also { sp.edit().putString("id", it).apply() }
    }
}

/*
 * Boots the app. The fingerprint is loaded first. A background thread then reports the visit, plus
 * the ref code when the launch link carries one. After that, a dark Material theme hosts a NavHost
 * with the routes home, detail/{id}, player/{id}/{ep}, mine and task.
 */
package app.belrenix.video

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the reporting thread and before any screen, so Fp.id is already set for
        // them.
        Fp.init(this)
        // 邀请链接带 ref=<邀请码> 时上报邀请
        val ref = intent?.data?.getQueryParameter("ref")
        // The network calls run off the main thread. The invite is reported after the visit, and
        // only when ref is non-empty.
        thread { Api.reportUv(); if (!ref.isNullOrEmpty()) Api.inviteHit(ref) }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    val nav = rememberNavController()
                    // Declaring id as IntType lets getInt read it, so the route "detail/5" yields
                    // 5.
                    val id = navArgument("id") { type = NavType.IntType }
                    NavHost(nav, startDestination = "home") {
                        composable("home") { HomeScreen(nav) }
                        composable("detail/{id}", listOf(id)) { DetailScreen(nav, it.arguments!!.getInt("id")) }
                        composable("player/{id}/{ep}", listOf(id, navArgument("ep") { type = NavType.IntType })) {
                            PlayerScreen(nav, it.arguments!!.getInt("id"), it.arguments!!.getInt("ep"))
                        }
                        composable("mine") { MineScreen(nav) }
                        composable("task") { TaskScreen(nav) }
                    }
                }
            }
        }
    }
}

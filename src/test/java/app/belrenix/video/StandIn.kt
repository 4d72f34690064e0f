package app.belrenix.video

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource
import stubs.Backend

/** Points Api at the backend stand-in and forgets what earlier tests left in Api's caches and DetailCache. */
class StandIn : ExternalResource() {
    override fun before() {
        Api.base = base
        for (cache in listOf("meCache", "cfgCache")) Api::class.java.getDeclaredField(cache).apply { isAccessible = true }.set(Api, null)
        DetailCache.map.clear()
        // Robolectric empties the main looper after each test, and with it a dispatch that Compose's UI dispatcher may have
        // just posted; the dispatcher then waits for it for good, so every later test stalls. Posting it again frees it.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        Handler(Looper.getMainLooper()).post(ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Runnable)
        // Coil's crossfade asks for frames until SystemClock moves, which Robolectric's paused clock never does by itself.
        Coil.setImageLoader(ImageLoader.Builder(ApplicationProvider.getApplicationContext())
            .components { add(Interceptor { it.proceed(it.request.newBuilder().crossfade(false).build()) }) }.build())
    }

    companion object {
        val base by lazy { Backend.start() }

        /** Waits up to ten seconds for a background call to reach the stand-in. */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
        }
    }
}

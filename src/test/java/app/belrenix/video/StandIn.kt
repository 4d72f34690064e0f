package app.belrenix.video

import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import org.junit.rules.ExternalResource
import stubs.Backend

/** Points Api at the backend stand-in and forgets what earlier tests left in Api's caches and DetailCache. */
class StandIn : ExternalResource() {
    override fun before() {
        Api.base = base
        for (cache in listOf("meCache", "cfgCache")) Api::class.java.getDeclaredField(cache).apply { isAccessible = true }.set(Api, null)
        DetailCache.map.clear()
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

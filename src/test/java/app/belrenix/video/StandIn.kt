package app.belrenix.video

import org.junit.rules.ExternalResource
import stubs.Backend

/** Points Api at the backend stand-in and forgets what earlier tests left in Api's caches and DetailCache. */
class StandIn : ExternalResource() {
    override fun before() {
        Api.base = base
        for (cache in listOf("meCache", "cfgCache")) Api::class.java.getDeclaredField(cache).apply { isAccessible = true }.set(Api, null)
        DetailCache.map.clear()
    }

    companion object {
        val base by lazy { Backend.start() }

        /** Waits up to five seconds for a background call to reach the stand-in. */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
        }
    }
}

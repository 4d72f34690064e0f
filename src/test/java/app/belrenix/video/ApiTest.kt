/*
 * Checks Api against the test backend. It covers config parsing and the five-minute config cache,
 * and the Me cache versus meRefresh. It also covers how play answers map to a URL, a
 * LockedException or a message, and explore's paging, sort and theme parameters. StandIn resets
 * Api's base and caches before each test. The fingerprint is loaded so that Backend.user(Fp.id)
 * names the same user that Api asks about.
 */
package app.belrenix.video

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Backend

@RunWith(AndroidJUnit4::class)
class ApiTest {
    @get:Rule val standIn = StandIn()

    @Before fun fingerprint() = Fp.init(ApplicationProvider.getApplicationContext())

    @Test fun siteConfigIsParsedAndCachedForFiveMinutes() = runBlocking {
        val cfg = Api.siteConfig()
        assertEquals(mapOf(2 to 5), cfg.unlock)
        // The blank key holds the ad slots, so freeEps keeps Api's default.
        assertEquals(7, cfg.freeEps)
        assertEquals(listOf("第一步", "第二步", "第三步"), cfg.taskSteps.map { it.title })
        // The task section sets days but not auto, so the task is not auto-granted.
        assertFalse(cfg.taskAuto)
        assertEquals("belrenix.app", Api.lastForeverDomain)
        assertEquals("https://belrenix.app/i", cfg.invite)
        assertEquals("*福利*：邀请好友免费看全集", Api.config().first!!.cTitle)
        // A closed port makes any request fail, so getting an equal result back proves the cache
        // answered.
        Api.base = "http://127.0.0.1:1"
        assertEquals(cfg, Api.siteConfig())
        // Backdating the cache stamp by 300_001 ms, one past five minutes, forces a refetch, which
        // then fails against the dead base.
        Api::class.java.getDeclaredField("cfgCache").apply { isAccessible = true }.set(Api, System.currentTimeMillis() - 300_001 to cfg)
        assertThrows(Exception::class.java) { runBlocking { Api.siteConfig() } }
        Unit
    }

    @Test fun meIsCachedUntilRefreshed() = runBlocking {
        val me = Api.me()
        assertEquals(Backend.user(Fp.id).vipCode, me.vipCode)
        Backend.user(Fp.id).invited += "friend"
        // The backend now counts one invite, but me() still returns the cached 0 until meRefresh.
        assertEquals(0, Api.me().inviteCount)
        assertEquals(1, Api.meRefresh().inviteCount)
    }

    @Test fun playMapsAnswersToUrlLockOrMessage() = runBlocking {
        // Drama 1 has no unlock entry, so its first 7 episodes are free and episode 8 onward is
        // locked.
        assertEquals(StandIn.base + "/video/1/7.mp4", Api.play(1, 7))
        assertThrows(Api.LockedException::class.java) { runBlocking { Api.play(1, 8) } }
        // Drama 2's unlock entry locks its last 5 of 24.
        assertEquals(StandIn.base + "/video/2/19.mp4", Api.play(2, 19))
        assertThrows(Api.LockedException::class.java) { runBlocking { Api.play(2, 20) } }
        // There is no drama 99, so its episode count is 0 and every episode is out of range.
        assertEquals("没有这一集", assertThrows(Exception::class.java) { runBlocking { Api.play(99, 1) } }.message)
        // A day of membership lifts the lock on every episode.
        Backend.user(Fp.id).vipExpire = System.currentTimeMillis() + 86_400_000
        assertEquals(StandIn.base + "/video/1/30.mp4", Api.play(1, 30))
    }

    @Test fun exploreSendsSortAndTheme() = runBlocking {
        // Page 1 is full at 24 and page 2 holds two more, so pages are 24 long and there are 26
        // dramas.
        assertEquals(24, Api.explore(1, "").size)
        assertEquals(listOf("无声证词", "总裁的替身新娘"), Api.explore(2, "").map { it.title })
        // "new" reverses the data order, while "hot" sorts by chase count, highest first.
        assertEquals("总裁的替身新娘", Api.explore(1, "new").first().title)
        assertEquals("战神归来", Api.explore(1, "hot").first().title)
        val mystery = Api.explore(1, "", "悬疑")
        assertEquals(5, mystery.size)
        assertTrue(mystery.all { "悬疑" in it.tags })
    }
}

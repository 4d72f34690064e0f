/*
 * Drives the whole app with Compose test APIs against the test backend. It covers paging and
 * search, detail loading and its error, lock marks for non-members, the banner link and the cover
 * placeholder. It also covers the unlock dialog's three exits, playback, the mine page with
 * copying and redeeming, and the screenshot task. The helpers count, see and tap find nodes by
 * exact text, waiting up to ten seconds for asynchronous loads. back presses the back dispatcher
 * on the UI thread, and videoUri searches the view tree for the VideoView.
 */
package app.belrenix.video

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.Backend

@RunWith(AndroidJUnit4::class)
class AppTest {
    /**
     * Order 0 makes StandIn run before the activity launches, so Api's base and caches are set
     * before MainActivity starts calling.
     */
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun count(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun see(text: String) = app.waitUntil(10_000) { count(text) > 0 }
    /**
     * Waits for the text first, so content that is still loading doesn't fail at once.
     * onNodeWithText then requires exactly one match.
     */
    private fun tap(text: String) { see(text); app.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick) }

    @Test fun browseLoadsTheNextPage() {
        see("总裁的契约娇妻")
        // The second page's title is absent until load-more runs.
        assertEquals(0, count("无声证词"))
        tap("加载更多")
        see("无声证词")
    }

    @Test fun searchListsMatchingTitlesAndBlankKeepsTheList() {
        // A blank keyword keeps the browse list, so its titles still show.
        tap("搜索")
        see("战神归来")
        app.onNode(hasSetTextAction()).performTextInput("总裁")
        tap("搜索")
        see("总裁的替身新娘")
        assertEquals(0, count("战神归来"))
    }

    @Test fun detailShowsDramaOrError() {
        see("迷雾追凶")
        // A dead base makes the detail load fail. The base is restored before going back, so the
        // next detail loads.
        Api.base = "http://127.0.0.1:1"
        tap("迷雾追凶")
        see("加载失败，返回重试")
        Api.base = StandIn.base
        back()
        tap("长安夜未央")
        see("剧集详情")
        see("古装 · 悬疑")
        see("选集（共36集）")
        see("36")
    }

    @Test fun locksShowForNonMembersOnly() {
        tap("总裁的契约娇妻")
        see("前 7 集免费 · 后续为超前内容，做任务/邀请免费解锁")
        // Drama 1 has 30 episodes with 7 free, which gives 23 lock marks.
        app.waitUntil(10_000) { count("超前") == 23 }
        back()
        Backend.user(Fp.id).vipExpire = System.currentTimeMillis() + 86_400_000
        // The refresh is needed because Api caches Me.
        runBlocking { Api.meRefresh() }
        tap("总裁的契约娇妻")
        see("选集（共30集）")
        assertEquals(0, count("超前"))
    }

    @Test fun bannerOpensItsLinkInABrowser() {
        tap("战神归来")
        // The config title carries asterisks, as ApiTest shows, but the banner shows the text
        // without them.
        tap("福利：邀请好友免费看全集")
        // Robolectric records started activities instead of launching them.
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://belrenix.app/welfare", intent.dataString)
    }

    @Test fun failedCoverShowsThePlaceholderWithTheDomain() {
        val drama = Backend.dramas[3]
        // Backend's data is shared by every test, so the finally block puts the served cover back.
        drama.put("cover", "/missing.png")
        try {
            tap("萌宝来袭")
            see("belrenix.app")
        } finally { drama.put("cover", "/cover/4.png") }
    }

    @Test fun unlockDialogLeadsToTaskOrMineOrCloses() {
        tap("总裁的契约娇妻")
        // Episode 30 is above drama 1's 7 free episodes, so it opens the unlock dialog.
        tap("30")
        tap("做任务")
        see("第一步")
        back()
        tap("30")
        tap("邀请好友")
        see("我的身份码")
        back()
        tap("30")
        tap("关闭")
        // The dialog counts as closed once its "邀请好友" button is gone.
        app.waitUntil(10_000) { count("邀请好友") == 0 }
    }

    @Test fun playerPlaysTheUrlOrShowsTheErrorOrOpensUnlock() {
        tap("战神归来")
        tap("▶ 立即播放")
        app.waitUntil(10_000) { videoUri() == StandIn.base + "/video/3/1.mp4" }
        val drama = Backend.dramas[2]
        // An episode count of 0 puts every episode out of range, so the backend answers "没有这一集".
        // The count is restored before retrying.
        drama.put("eps", 0)
        try {
            tap("2")
            see("没有这一集")
        } finally { drama.put("eps", 60) }
        // Retry increments attempt, which refetches episode 2, now in range again.
        tap("重试")
        app.waitUntil(10_000) { videoUri() == StandIn.base + "/video/3/2.mp4" }
        // Drama 3 has no unlock entry, so with 7 free episodes its episode 60 is locked.
        tap("60")
        see("该集为超前内容，做任务或邀请好友即可免费解锁")
    }

    @Test fun mineShowsAndCopiesTheIdentityCode() {
        tap("我的")
        val code = Backend.user(Fp.id).vipCode
        see(code)
        see("https://belrenix.app/i?ref=" + Backend.user(Fp.id).inviteCode)
        tap("复制身份码")
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun redeemShowsTheRefusal() {
        tap("我的")
        app.onNodeWithText("兑换").assertIsNotEnabled()
        // Any non-blank code enables the button, but the backend refuses every code.
        app.onNode(hasSetTextAction()).performTextInput("VIP-2026")
        app.onNodeWithText("兑换").assertIsEnabled()
        tap("兑换")
        see("兑换码无效")
    }

    @Test fun taskSendsThePickedImageAndListsItAsPending() {
        tap("做任务")
        see("截图分享结果")
        tap("上传截图")
        val picked = File.createTempFile("shot", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val request = shadowOf(app.activity).nextStartedActivityForResult
        // -1 is RESULT_OK. Delivering it with the file's URI runs the launcher callback as if the
        // picker returned that file.
        app.activity.runOnUiThread { shadowOf(app.activity).receiveResult(request.intent, -1, Intent().setData(Uri.fromFile(picked))) }
        see("提交成功，审核通过后会员自动到账")
        see("我的任务记录（待审核 1）")
        see("截图任务 · 审核中 · " + day(System.currentTimeMillis()))
    }

    private fun back() = app.activity.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Walks the view tree breadth first and returns null while no VideoView exists, so waitUntil
     * keeps polling.
     */
    private fun videoUri(): String? {
        val views = mutableListOf<View>(app.activity.window.decorView)
        while (views.isNotEmpty()) {
            val v = views.removeAt(0)
            if (v is VideoView) return shadowOf(v).videoURIString
            if (v is ViewGroup) for (i in 0 until v.childCount) views += v.getChildAt(i)
        }
        return null
    }
}

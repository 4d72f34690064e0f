/*
 * A singleton client for a video backend that builds HTTP requests against a changeable base
 * address and turns the JSON replies into DramaItem, DramaDetail, Me, SiteConfig and Ad values.
 * Read calls go through the private get and post helpers, which run blocking OkHttp calls on
 * Dispatchers.IO. The redeem, submitShot and inviteHit calls instead send JSON bodies. Two
 * time-stamped caches, one for the profile and one for the site config, live in volatile fields
 * and expire after five minutes. A successful redeem or submitShot clears the profile cache, so
 * the next me() fetches it again.
 */
package app.belrenix.video

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /** 后端地址：默认正式服，可由系统属性 api.base 指定。 */
    @Volatile var base: String = System.getProperty("api.base") ?: "https://api.example"

    /**
     * The shared client is used for every call except the screenshot upload.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** 上传截图用：写入/读取超时放宽。 */
    private val uploadClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Null or empty input gives an empty string, and anything starting with "http" is returned
     * unchanged. Anything else has base prepended, so "/img/a.jpg" becomes base + "/img/a.jpg".
     * Base is read at call time, so changing it affects later results.
     */
    private fun absUrl(u: String?) = if (u.isNullOrEmpty()) "" else if (u.startsWith("http")) u else base + u

    private suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        // The path is appended to base as given, so callers must encode their own query values.
        val req = Request.Builder().url(base + path)
            .header("User-Agent", "HgApp/1.0").build()
        // execute blocks, which is why the call is wrapped in withContext. The HTTP status is not
        // checked, and a body that is not JSON makes the JSONObject constructor throw to the
        // caller.
        client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }

    private suspend fun post(path: String, form: Map<String, String>): JSONObject = withContext(Dispatchers.IO) {
        // FormBody form-encodes each key and value of the map.
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val req = Request.Builder().url(base + path).post(body)
            .header("User-Agent", "HgApp/1.0").build()
        client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
    }

    /** 标签：数组或形如 [..] 的字符串，一律折成字符串列表，最多 4 个。 */
    private fun parseTags(v: Any?): List<String> {
        val out = mutableListOf<String>()
        try {
            // Values that are neither a JSONArray nor a String yield an empty list.
            when (v) {
                is JSONArray -> for (i in 0 until v.length()) out.add(v.optString(i))
                is String -> v.trim().removePrefix("[").removeSuffix("]")
                    .split(",", "").forEach {
                        val t = it.trim().trim(*charArrayOf())
                        if (t.isNotEmpty()) out.add(t)
                    }
            }
        } catch (_: Exception) {}
        // A failure partway keeps the tags collected so far, and take(4) cuts five tags down to
        // the first four.
        return out.take(4)
    }

    /** 分页拉取剧集列表；sort、theme 为空时不带对应参数。 */
    suspend fun explore(page: Int, sort: String, theme: String = ""): List<DramaItem> {
        // With page=2, sort="hot" and theme="", the path becomes
        // "/api/theater/exploreList?page=2&limit=24&sort=hot". Sort and theme are inserted without
        // URL encoding.
        val s = (if (sort.isEmpty()) "" else "&sort=$sort") + (if (theme.isNotEmpty()) "&theme=$theme" else "")
        val r = get("/api/theater/exploreList?page=$page&limit=24$s")
        // A missing data object or list gives an empty result rather than an error.
        val arr = r.optJSONObject("data")?.optJSONArray("list") ?: return emptyList()
        val out = mutableListOf<DramaItem>()
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            // The new flag is set when show_new is true or today_eps is positive, so show_new
            // false with today_eps 2 still counts as new.
            out += DramaItem(
                it.optInt("video_id"), it.optString("title"), absUrl(it.optString("cover")),
                parseTags(it.opt("tags")), it.optString("play_count_text"),
                it.optString("serialize_status_text"),
                it.optBoolean("show_new") || it.optInt("today_eps") > 0,
                it.optInt("today_eps", 0)
            )
        }
        return out
    }

    suspend fun search(wd: String): List<DramaItem> {
        // The keyword is URL-encoded as UTF-8, and only the first page of up to 48 results is
        // requested.
        val r = get("/api/search/result?keyword=${URLEncoder.encode(wd, "UTF-8")}&page=1&limit=48")
        // The result array may arrive under either list or items.
        val arr = r.optJSONObject("data")?.optJSONArray("list")
            ?: r.optJSONObject("data")?.optJSONArray("items") ?: return emptyList()
        val out = mutableListOf<DramaItem>()
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            // The title falls back to video_title, and search results are never flagged as new.
            out += DramaItem(
                it.optInt("video_id", it.optInt("")), it.optString("title", it.optString("video_title")),
                absUrl(it.optString("cover")), parseTags(it.opt("tags")), it.optString("play_count_text"),
                it.optString("serialize_status_text"), false
            )
        }
        return out
    }

    /** 详情与剧集目录：/get-detail。 */
    suspend fun detail(id: Int): DramaDetail {
        val r = get("/get-detail?id=$id")
        // A missing data object becomes an empty one, so every field takes its default and the id
        // falls back to the requested id.
        val d = r.optJSONObject("data") ?: JSONObject()
        val eps = mutableListOf<Episode>()
        d.optJSONArray("episodes")?.let { ea ->
            for (i in 0 until ea.length()) {
                val e = ea.optJSONObject(i) ?: continue
                // Sort defaults to the 1-based position and the title to that position as text, so
                // a bare third entry becomes Episode(3, "3").
                eps += Episode(e.optInt("sort", i + 1), e.optString("title", "${i + 1}"))
            }
        }
        return DramaDetail(
            d.optInt("playlet_id", id), d.optString("video_title"), absUrl(d.optString("cover")),
            d.optString("description"), d.optString("serialize_status_text"),
            d.optString("chase_count"), parseTags(d.opt("tags")), eps
        )
    }

    /**
     * Being a separate type lets callers tell a locked episode apart from other playback failures.
     */
    class LockedException : Exception("locked")

    /** 取该集播放地址；该集未解锁时抛 LockedException。 */
    suspend fun play(id: Int, ep: Int): String {
        val r = get("/get-play?id=" + id + "&ep=" + ep + "&fp=" + Fp.id)
        /**
         * A missing errcode counts as -1 and is treated as a failure.
         */
        val err = r.optInt("errcode", -1)
        if (err != 0) {
            // Errcode 2, or the error text "locked", means the episode is locked. Any other
            // failure takes its message from error, then msg, then a fixed text.
            if (err == 2 || r.optString("error") == "locked") throw LockedException()
            throw Exception(r.optString("error").ifEmpty { r.optString("msg") }.ifEmpty { "该集暂时无法播放" })
        }
        val url = r.optJSONObject("data")?.optString("video_url") ?: ""
        /**
         * An empty or missing video_url is reported as an error, while a relative URL is made
         * absolute.
         */
        if (url.isEmpty()) throw Exception("这一集暂时取不到播放地址，稍后再试")
        return absUrl(url)
    }

    /** 个人数据：任务记录 + 会员到期/邀请人数/邀请码（vipExpire/vip_expire/vip 容错），5 分钟缓存。 */
    suspend fun me(): Me {
        // The cache holds for 300000 ms, so a value stored at time t is returned up to t+299999
        // and refetched from t+300000. Concurrent callers are not serialized and may each fetch.
        meCache?.let { (t, v) -> if (System.currentTimeMillis() - t < 300_000) return v }
        return meFresh()
    }

    /** 跳过缓存重新拉取。 */
    suspend fun meRefresh(): Me { meCache = null; return meFresh() }

    private suspend fun meFresh(): Me {
        val r = get("/api/me?fp=${Fp.id}")
        val d = r.optJSONObject("data") ?: JSONObject()
        val tasks = mutableListOf<TaskRecord>()
        // Entries that are not objects are skipped.
        d.optJSONArray("tasks")?.let { ta ->
            for (i in 0 until ta.length()) {
                val t = ta.optJSONObject(i) ?: continue
                tasks += TaskRecord(t.optString("status"), t.optLong(""), t.optString("title", ""))
            }
        }
        // The VIP expiry tries vipExpire, then vip_expire, then vip, and finally defaults to 0.
        // The invite count likewise tries inviteCount, then invite_count.
        val me = Me(
            d.optLong("vipExpire", d.optLong("vip_expire", d.optLong("vip", 0))),
            d.optInt("inviteCount", d.optInt("invite_count", 0)),
            d.optInt("invite_paid", 0),
            d.optString("vipCode"), d.optString("inviteCode"), tasks, d.optInt("pending", 0)
        )
        // The cache is stamped only after a successful parse, so a failed fetch leaves the cache
        // unchanged.
        meCache = System.currentTimeMillis() to me
        return me
    }

    /**
     * Storing the time and value as one Pair lets a single volatile write replace both together.
     */
    @Volatile private var meCache: Pair<Long, Me>? = null

    /** 兑换/恢复身份：POST /api/restore。 */
    suspend fun redeem(code: String): String = withContext(Dispatchers.IO) {
        val json = JSONObject().apply { put("", Fp.id); put("code", code) }
        val req = Request.Builder().url("$base/api/restore")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .header("User-Agent", "HgApp/1.0").build()
        val r = client.newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
        // Success is only tested through the reply flags, and the HTTP status is not checked.
        val ok = r.optInt("errcode", -1) == 0 || r.optBoolean("", false)
        val msg = r.optString("msg").ifEmpty { r.optString("error") }
        if (!ok) throw Exception(msg.ifEmpty { "" })
        // Clearing the cache forces the next me() to show the restored membership.
        meCache = null
        val vipExpire = r.optJSONObject("data")?.optLong("vipExpire", 0) ?: 0L
        val forever = r.optJSONObject("data")?.optInt("forever", 0) == 1
        // Whole days are counted with rounding down and never below zero, so 2.5 days left gives
        // 2. More than 3650 days, or a forever flag of 1, is reported as permanent.
        val days = ((vipExpire - System.currentTimeMillis()) / 86_400_000).coerceAtLeast(0)
        if (forever || days > 3650) "身份已恢复！永久会员已到账"
        else if (days > 0) "身份已恢复！会员还剩 $days" else "身份已恢复，记录已同步"
    }

    /** 最近一次站点配置里的固定域名。 */
    @Volatile var lastForeverDomain: String = ""

    @Volatile private var cfgCache: Pair<Long, SiteConfig>? = null

    /** 站点配置（/api/config），5 分钟缓存。 */
    suspend fun siteConfig(): SiteConfig {
        cfgCache?.let { (t, v) -> if (System.currentTimeMillis() - t < 5 * 60_000) return v }
        val r = get("/api/config")
        // Without a data object, defaults are returned but not cached, so the next call fetches
        // again.
        val d = r.optJSONObject("data") ?: return SiteConfig(emptyMap(), false, 0, 0, 0L, "", false, 0, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), false, "", emptyList(), "", "", "", 7)
        val unlockAll = mutableMapOf<Int, Int>()
        val ul = d.optJSONObject("unlock")
        // Keys are parsed as integers and non-numeric keys land on 0, which the next line removes.
        // For example, {"5":2,"x":1} becomes {5:2}.
        if (ul != null) for (k in ul.keys()) unlockAll[k.toIntOrNull() ?: 0] = ul.optInt(k)
        unlockAll.remove(0)
        val va = d.optJSONObject("vipAct")
        val tk = d.optJSONObject("task")
        val an = d.optJSONObject("announce")
        val announceRows = mutableListOf<String>()
        if (an != null) {
            an.optJSONArray("rows")?.let { a -> for (i in 0 until a.length()) announceRows += a.optString(i) }
        }
        val ab = d.optJSONObject("about")
        val taskSteps = mutableListOf<TaskStep>()
        if (tk != null) tk.optJSONArray("steps")?.let { ta ->
            for (i in 0 until ta.length()) {
                val s = ta.optJSONObject(i) ?: continue
                val t = s.optString("title"); val x = s.optString("text")
                // A step is dropped only when both its title and its text are blank.
                if (t.isNotBlank() || x.isNotBlank()) taskSteps += TaskStep(t, x)
            }
        }
        // A positive actEnds in milliseconds is used directly. Otherwise the end text of vipAct is
        // parsed as yyyy-MM-dd'T'HH:mm:ss in either UTC or GMT+8, and any failure gives 0.
        val actEnds = try {
            d.optLong("actEnds", 0).let { ms ->
                if (ms > 0) ms else {
                    val end = va?.optString("end") ?: ""
                    val utc = end.endsWith("")
                    val raw = Regex("").replace(end, "").replace("", "")
                    if (raw.isBlank()) 0L else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone(if (utc) "UTC" else "GMT+8") }.parse(raw)?.time ?: 0L
                }
            }
        } catch (_: Exception) { 0L }
        // SiteConfig is filled by position. Per defaults to 3, and days falls back to inviteTarget
        // or 5. Auto tasks are on only when both auto and days are positive, and the textsXhs
        // texts are preferred over texts. A relative image gets base prepended, while a bare name
        // goes through shot-img, so "a b.png" becomes "/shot-img?k=a+b.png".
        val cfg = SiteConfig(unlockAll, va?.optBoolean("", false) ?: false,
            va?.optInt("per", 3) ?: 3, va?.optInt("days", d.optInt("inviteTarget", 5)) ?: d.optInt("inviteTarget", 5), actEnds,
            va?.optString("title") ?: "免费领永久会员",
            (tk?.optInt("auto", 0) ?: 0) > 0 && (tk?.optInt("days", 0) ?: 0) > 0,
            tk?.optInt("days", 0) ?: 0, taskSteps,
            arrOfStr(tk, "textsXhs").ifEmpty { arrOfStr(tk, "texts") },
            arrOfStr(tk, ""),
            arrOfStr(d, "keywords"),
            arrOfStr(tk, "imgs").map { if (!it.startsWith("http")) { if (it.startsWith("/")) base + it else "$base/shot-img?k=${URLEncoder.encode(it, "UTF-8")}" } else it },
            an?.optBoolean("enabled", false) ?: false, an?.optString("title") ?: "", announceRows,
            ab?.optString("contact") ?: "", ab?.optString("domain") ?: "",
            d.optString("invite").trim().trimEnd(*charArrayOf()), d.optInt("", 7))
        // The domain is only updated on a fresh fetch, not on a cache hit.
        lastForeverDomain = cfg.foreverDomain
        cfgCache = System.currentTimeMillis() to cfg
        return cfg
    }

    private fun arrOfStr(obj: JSONObject?, key: String): List<String> {
        val out = mutableListOf<String>()
        // Blank entries are dropped, and a null object or a missing key gives an empty list.
        obj?.optJSONArray(key)?.let { a -> for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotBlank() }?.let(out::add) }
        return out
    }

    /** 返回 (广告位, about.domain)。 */
    suspend fun config(): Pair<Ad?, String> {
        // This call bypasses cfgCache and fetches /api/config every time. A missing data object
        // yields no ad and an empty domain.
        val r = get("/api/config"); val d = r.optJSONObject("data") ?: return null to ""
        val s = d.optJSONObject("")
        return Pair(
            s?.let { Ad(it.optBoolean("", true), it.optString("aTag"), it.optString("aTitle"),
                it.optString("aSub"), it.optString("aBtn"), it.optString("aUrl"),
                it.optBoolean("", true), it.optString("cTitle"), it.optString("cBtn"), it.optString("cUrl")) },
            d.optJSONObject("about")?.optString("domain") ?: ""
        )
    }

    /**
     * The call blocks the calling thread, closes the response unread and swallows every exception.
     */
    fun reportUv() {
        try {
            val req = Request.Builder().url("$base/api/init?fp=${Fp.id}")
                .header("User-Agent", "HgApp/1.0").build()
            client.newCall(req).execute().close()
        } catch (_: Exception) {}
    }

    /**
     * The data URL travels inside the JSON body, so the upload client's longer write and read
     * timeouts apply.
     */
    suspend fun submitShot(imgDataUrl: String): String = withContext(Dispatchers.IO) {
        val json = JSONObject().apply {
            put("", ""); put("", ""); put("", Fp.id); put("title", "")
            put("img", imgDataUrl)
        }
        val req = Request.Builder().url("$base/api/shot")
            .post(json.toString().toRequestBody("application/json".toMediaType())).build()
        val r = uploadClient.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            // A non-2xx status throws with its code before the body is parsed.
            if (!resp.isSuccessful) throw Exception("${resp.code}），稍后再试")
            JSONObject(body)
        }
        // A missing or non-zero errcode throws.
        if (r.optInt("errcode", -1) != 0) throw Exception(r.optString("error", ""))
        val d = r.optJSONObject("data")
        // The profile cache is cleared so that a granted membership shows on the next me().
        meCache = null
        // An auto value of 1 reports the granted days, defaulting to 3. Otherwise the submission
        // is reported as awaiting review.
        if (d == null) ""
        else if (d.optInt("auto", 0) == 1) "${d.optInt("days", 3)}天会员已到账！"
        else "提交成功，审核通过后会员自动到账"
    }

    /**
     * The inviter is posted with Fp.id. The call blocks, ignores the reply and swallows every
     * exception.
     */
    fun inviteHit(inviter: String) {
        try {
            val json = JSONObject().apply { put("", Fp.id); put("ref", inviter) }
            val req = Request.Builder().url("$base/api/invite/hit")
                .post(json.toString().toRequestBody("application/json".toMediaType())).build()
            client.newCall(req).execute().close()
        } catch (_: Exception) {}
    }
}

/*
 * Stand-in for the app's backend, for tests and the start command: an HTTP server on 127.0.0.1 that
 * serves what Api calls, with the dramas and site config of stubs/backend.json. It reads and answers
 * under the keys Api uses, blank ones included. Nothing here makes anyone a member.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class User(val fp: String) {
    val vipCode = UUID.randomUUID().toString().take(8).uppercase()
    val inviteCode = UUID.randomUUID().toString().takeLast(6)
    var vipExpire = 0L
    val invited = mutableSetOf<String>()
    val tasks = mutableListOf<JSONObject>()
}

object Backend {
    private val data = JSONObject(File("stubs/backend.json").readText())
    val config: JSONObject = data.getJSONObject("config")
    val dramas = data.getJSONArray("dramas").let { a -> (0 until a.length()).map { a.getJSONObject(it).put("cover", "/cover/${it + 1}.png") } }
    val users = mutableMapOf<String, User>()
    var visits = 0

    /** Starts a server on a free port and returns its base URL. */
    fun start(): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    fun user(fp: String) = users.getOrPut(fp) { User(fp) }

    private fun handle(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = ex.requestBody.readBytes().decodeToString()
        val form = if (body.startsWith("{")) JSONObject(body) else JSONObject()
        val path = ex.requestURI.path
        val id = query["id"]?.toIntOrNull() ?: 0
        Regex("/cover/(\\d+)\\.png").matchEntire(path)?.let { return send(ex, 200, png(it.groupValues[1].toInt()), "image/png") }
        val answer = when (path) {
            "/api/theater/exploreList" -> {
                val limit = query["limit"]!!.toInt()
                val page = query["page"]!!.toInt()
                var list = dramas.filter { query["theme"] == null || query["theme"] in tags(it) }
                if (query["sort"] == "new") list = list.reversed()
                if (query["sort"] == "hot") list = list.sortedByDescending { it.getString("chase").removeSuffix("万").toDouble() }
                ok(JSONObject().put("list", JSONArray(list.drop((page - 1) * limit).take(limit).map(::item))))
            }
            "/api/search/result" -> ok(JSONObject().put("list", JSONArray(dramas.filter { query["keyword"]!! in it.getString("title") }.map(::item))))
            "/get-detail" -> dramas.getOrNull(id - 1)?.let { d ->
                ok(JSONObject().put("playlet_id", id).put("video_title", d.getString("title")).put("cover", d.getString("cover"))
                    .put("description", d.optString("desc")).put("serialize_status_text", d.getString("status"))
                    .put("chase_count", d.getString("chase")).put("tags", d.getJSONArray("tags"))
                    .put("episodes", JSONArray((1..d.getInt("eps")).map { JSONObject().put("sort", it).put("title", "第${it}集") })))
            } ?: fail("剧集不存在")
            "/get-play" -> {
                val total = dramas.getOrNull(id - 1)?.getInt("eps") ?: 0
                val ep = query["ep"]?.toIntOrNull() ?: 0
                // The last N episodes are locked: the config's unlock entry for the id, else all but the free ones.
                val lockedCount = config.getJSONObject("unlock").optInt("$id", maxOf(total - config.optInt("", 7), 0))
                when {
                    ep !in 1..total -> fail("没有这一集")
                    ep > total - lockedCount && user(query["fp"]!!).vipExpire <= System.currentTimeMillis() ->
                        JSONObject().put("errcode", 2).put("error", "locked")
                    else -> ok(JSONObject().put("video_url", "/video/$id/$ep.mp4"))
                }
            }
            "/api/me" -> user(query["fp"]!!).let { u ->
                ok(JSONObject().put("vipExpire", u.vipExpire).put("inviteCount", u.invited.size).put("vipCode", u.vipCode)
                    .put("inviteCode", u.inviteCode).put("tasks", JSONArray(u.tasks)).put("pending", u.tasks.size))
            }
            "/api/config" -> ok(config)
            "/api/init" -> { visits++; ok(JSONObject()) }
            "/api/invite/hit" -> {
                val fp = form.getString("")
                val owner = users.values.find { it.inviteCode == form.optString("ref") }
                // Never one's own code, and each fingerprint counts once.
                if (owner == null || owner.fp == fp || users.values.any { fp in it.invited }) fail("邀请无效")
                else { owner.invited += fp; ok(JSONObject()) }
            }
            "/api/shot" -> if (form.optString("img").startsWith("data:image/")) {
                user(form.getString("")).tasks += JSONObject().put("status", "审核中").put("", System.currentTimeMillis())
                    .put("title", form.optString("title").ifEmpty { "截图任务" })
                ok(JSONObject().put("auto", 0))
            } else fail("请上传图片")
            "/api/restore" -> fail("兑换码无效")
            else -> return send(ex, 404, ByteArray(0), "text/plain")
        }
        send(ex, 200, answer.toString().toByteArray(), "application/json")
    }

    private fun tags(d: JSONObject) = d.getJSONArray("tags").let { a -> (0 until a.length()).map(a::getString) }

    private fun item(d: JSONObject) = JSONObject().put("video_id", dramas.indexOf(d) + 1).put("title", d.getString("title"))
        .put("cover", d.getString("cover")).put("tags", d.getJSONArray("tags")).put("play_count_text", d.getString("chase"))
        .put("serialize_status_text", d.getString("status"))

    private fun ok(data: JSONObject) = JSONObject().put("errcode", 0).put("data", data)

    private fun fail(msg: String) = JSONObject().put("errcode", 1).put("error", msg).put("msg", msg)

    /** A 24×32 cover in one colour taken from the drama id. */
    private fun png(id: Int) = ByteArrayOutputStream().also { out ->
        val img = BufferedImage(24, 32, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color.getHSBColor(id / 26f, 0.6f, 0.8f); fillRect(0, 0, 24, 32) }
        ImageIO.write(img, "png", out)
    }.toByteArray()

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

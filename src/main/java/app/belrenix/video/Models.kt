/*
 * Plain data holders for what Api returns: list items, drama detail with episodes, the user's
 * record with task history, site config and ad slots.
 */
package app.belrenix.video

/**
 * todayEps defaults to 0, so it can be left out.
 */
data class DramaItem(
    val id: Int, val title: String, val cover: String, val tags: List<String>,
    val playCount: String, val statusText: String, val isNew: Boolean, val todayEps: Int = 0
)

/**
 * sort is the episode number used in player routes and on the episode buttons.
 */
data class Episode(val sort: Int, val title: String)

data class DramaDetail(
    val id: Int, val title: String, val cover: String, val desc: String, val statusText: String,
    val chaseCount: String, val tags: List<String>, val episodes: List<Episode>
)

/**
 * time is in epoch milliseconds and is shown through day().
 */
data class TaskRecord(val status: String, val time: Long, val title: String)

data class TaskStep(val title: String, val text: String)

/** 个人数据；vipExpire 为会员到期时间（毫秒）。 */
data class Me(
    val vipExpire: Long, val inviteCount: Int, val invitePaid: Int, val vipCode: String,
    val inviteCode: String, val tasks: List<TaskRecord>, val pending: Int
) {
    /**
     * Recomputed against the clock on every read, so it turns false once expiry passes, even
     * without a reload. A vipExpire of 0 always means no membership.
     */
    val isVip get() = vipExpire > System.currentTimeMillis()
}

/** 站点配置：unlock 为按剧 id 的超前集数，freeEps 为默认免费集数。 */
data class SiteConfig(
    val unlock: Map<Int, Int>, val vipActOn: Boolean, val invitePer: Int, val inviteTarget: Int,
    val actEnds: Long, val actTitle: String, val taskAuto: Boolean, val taskDays: Int,
    val taskSteps: List<TaskStep>, val taskTexts: List<String>, val taskTags: List<String>,
    val keywords: List<String>, val taskImgs: List<String>, val announceOn: Boolean,
    val announceTitle: String, val announceRows: List<String>, val contact: String,
    val foreverDomain: String, val invite: String, val freeEps: Int
)

/** 广告位：A 位与 C 位。 */
data class Ad(
    val aOn: Boolean, val aTag: String, val aTitle: String, val aSub: String, val aBtn: String,
    val aUrl: String, val cOn: Boolean, val cTitle: String, val cBtn: String, val cUrl: String
)

/*
 * Keeps DramaDetail entries by Int key in one process-wide mutable map, with no eviction.
 */
package app.belrenix.video

/**
 * 进程内剧详情缓存。
 */
object DetailCache {
    val map = mutableMapOf<Int, DramaDetail>()
}

/*
 * Deletes retired files under filesDir and retired shared preferences, once per install. run hands
 * file deletion to retire, which writes a marker so later calls stop early. run deletes the
 * preference files only when retire returns a list rather than null.
 */
package com.ixdevia.student.spike.app

import android.content.Context
import java.io.File

/**
 * 一次性退役：删掉 filesDir 下已不再使用的本地目录/文件，落标记
 * （learning/legacy-retired.done）后不再重跑；随后清掉对应的旧 SharedPreferences。
 */
object RetireLegacyData {

    fun run(context: Context) {
        val app = context.applicationContext
        val base = app.filesDir
        // Null means the marker already existed, so preferences are kept; an empty list still
        // clears them.
        retire(base) ?: return
        // 本地偏好也一并清掉；失败吞掉。
        PREFS.forEach { name ->
            runCatching { app.deleteSharedPreferences(name) }
        }
    }

    /**
     * 删掉存在的退役路径并写标记（无论是否全部删成功）。返回实际删掉的路径；
     * 已有标记 = 已退役过，返回 null（调用方别清 prefs）。
     */
    fun retire(filesDir: File): List<String>? {
        val marker = File(filesDir, MARKER)
        if (marker.exists()) return null // 已退役过
        val removed = PATHS.filter { rel ->
            val file = File(filesDir, rel)
            // Only paths that existed and were fully deleted are returned; for example, if only
            // "practice" exists, the result is ["practice"].
            file.exists() && file.deleteRecursively()
        }
        marker.parentFile?.mkdirs()
        marker.writeText("1\n")
        return removed
    }

    // 退役的本地路径（相对 filesDir）。
    val PATHS = listOf(
        "releases",
        "practice",
        "social",
        "datastore/reader-saved-places.json",
        "learning/bookfirst-cleanup.done",
    )
    // 退役的本地偏好文件名。
    val PREFS = listOf("legacy-cleanup", "ixdevia-settings")
    const val MARKER = "learning/legacy-retired.done"
}

/*
 * Queries a version endpoint on a background thread and shows an update dialog on the UI thread
 * when the response has a higher versionCode and a non-empty apkUrl. fetch returns the parsed
 * JSON, localCode reads the installed version, and checkOnLaunch compares the two. When
 * forceUpdate is true the dialog cannot be dismissed, and confirming opens the link and then
 * closes the app's task stack. Network and parsing failures are swallowed, so in those cases no
 * dialog appears.
 */
package com.renvorio.pansou

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object PanSouUpdate {
    private const val API = "https://backend.example/api/pansou/app-version"
    /**
     * A single thread runs the checks one after another, so repeated launches queue instead of
     * overlapping.
     */
    private val io = Executors.newSingleThreadExecutor()

    fun checkOnLaunch(activity: Activity) {
        io.execute {
            try {
                val obj = fetch()
                val remote = obj.optLong("versionCode", 0)
                val local = localCode(activity)
                val apkUrl = obj.optString("apkUrl", "").trim()
                // A missing versionCode reads as 0, which never exceeds a non-negative local code,
                // so nothing is shown.
                if (remote <= local || apkUrl.isEmpty()) return@execute
                val verName = obj.optString("versionName", remote.toString())
                val log = obj.optString("changelog", "")
                val force = obj.optBoolean("forceUpdate", false)
                activity.runOnUiThread {
                    // The activity may have finished while the request was running, and building a
                    // dialog on it would fail.
                    if (activity.isFinishing) return@runOnUiThread
                    val b = AlertDialog.Builder(activity)
                        .setTitle("发现新版本 V$verName")
                        .setMessage(log.ifBlank { "请更新后继续使用" })
                        .setPositiveButton("去更新") { _, _ ->
                            try {
                                activity.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            } catch (_: Throwable) {}
                            // This runs even if no app could open the link, so a forced update
                            // still exits.
                            if (force) activity.finishAffinity()
                        }
                    // A forced dialog has no negative button and ignores back presses and outside
                    // taps.
                    if (force) b.setCancelable(false) else b.setNegativeButton("稍后", null)
                    b.show()
                }
            } catch (_: Exception) {}
        }
    }

    private fun localCode(activity: Activity): Long {
        return try {
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // On API 28 and above, longVersionCode also carries the major version bits; older
            // releases only have the int code. Any failure returns 0, so every positive remote
            // code counts as newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (_: Exception) { 0L }
    }

    private fun fetch(): JSONObject {
        val conn = URL(API).openConnection() as HttpURLConnection
        conn.connectTimeout = 12000
        conn.readTimeout = 15000
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        val out = try {
            val code = conn.responseCode
            // Error bodies are read as well and parsed like normal ones. A null stream gives empty
            // bytes, which makes JSONObject throw and ends the check silently.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            stream?.readBytes() ?: ByteArray(0)
        } finally {
            conn.disconnect()
        }
        val j = JSONObject(String(out, Charsets.UTF_8))
        // Accepts both a response wrapped in a "version" object and a flat one.
        return j.optJSONObject("version") ?: j
    }
}

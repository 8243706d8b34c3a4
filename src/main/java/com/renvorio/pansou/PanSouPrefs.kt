/*
 * Stores the chosen search source and per-kind daily transfer counters in one private
 * SharedPreferences file. Source ids go through normalizeSource, which hands everything except
 * SOURCE_ALL to SourcePluginManager. getSource and setSource both turn SOURCE_ALL into
 * SOURCE_KUAKEKU, so the stored and returned value is always a single source. Transfer quotas are
 * keyed by the Beijing calendar day: each kind keeps a day string and a count, and a count whose
 * day is not today reads as zero. For the quark kind, legacy counter keys are first copied into
 * the current keys before any read or consume.
 */
package com.renvorio.pansou

import android.content.Context
import android.content.SharedPreferences
import com.renvorio.pansou.plugin.SourcePluginManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object PanSouPrefs {
    private const val PREF = "pansou_prefs"
    private const val KEY_SOURCE = "data_source"

    /** 聚合（保存时回落为夸克库） */
    const val SOURCE_ALL = "all"
    const val SOURCE_KUAKEKU = "kuakeku"
    const val SOURCE_ZHISOU = "zhisou"
    const val SOURCE_SOSOP = "sosop"
    const val SOURCE_WANGPANSOU = "wangpansou"
    const val SOURCE_WPAN = "wpan"

    @JvmStatic
    fun normalizeSource(source: String?): String {
        // SOURCE_ALL is returned unchanged so callers can tell it apart. Any other value,
        // including null after it defaults to SOURCE_KUAKEKU, is mapped by
        // SourcePluginManager.normalize.
        if (source == SOURCE_ALL) return SOURCE_ALL
        return SourcePluginManager.normalize(source ?: SOURCE_KUAKEKU)
    }

    @JvmStatic
    fun singleSources(): Array<String> = SourcePluginManager.singleSourceIds()

    @JvmStatic
    fun getSource(ctx: Context): String {
        val s = normalizeSource(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY_SOURCE, SOURCE_KUAKEKU))
        // Even if SOURCE_ALL were stored, the caller gets SOURCE_KUAKEKU, so readers never see the
        // aggregate id.
        return if (s == SOURCE_ALL) SOURCE_KUAKEKU else s
    }

    @JvmStatic
    fun setSource(ctx: Context, source: String) {
        var s = normalizeSource(source)
        // Applies the same fallback as getSource before writing, and apply() saves asynchronously.
        if (s == SOURCE_ALL) s = SOURCE_KUAKEKU
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY_SOURCE, s).apply()
    }

    @JvmStatic
    fun label(source: String): String = SourcePluginManager.label(source)

    @JvmStatic
    fun shortLabel(source: String): String = SourcePluginManager.shortLabel(source)

    // ── 转存次数（按北京时间日 key 计数，隔日重置）──
    private const val KEY_XFER_COUNT_LEGACY = "xfer_bj_count"
    private const val KEY_XFER_DAY_LEGACY = "xfer_bj_day"
    private const val KEY_XFER_QUARK_COUNT = "xfer_quark_bj_count"
    private const val KEY_XFER_QUARK_DAY = "xfer_quark_bj_day"
    private const val KEY_XFER_BAIDU_COUNT = "xfer_baidu_bj_count"
    private const val KEY_XFER_BAIDU_DAY = "xfer_baidu_bj_day"
    private const val KEY_XFER_GUANGYA_COUNT = "xfer_guangya_bj_count"
    private const val KEY_XFER_GUANGYA_DAY = "xfer_guangya_bj_day"

    const val KIND_QUARK = "quark"
    const val KIND_BAIDU = "baidu"
    const val KIND_GUANGYA = "guangya"

    /** 每种网盘每北京日转存上限 */
    const val DAILY_SERVER_TRANSFER_LIMIT = 3

    @JvmStatic
    fun beijingDay(): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // fixed zone makes the day change at Beijing midnight whatever the device zone; for
        // example, 23:30 UTC already formats as the next date.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return fmt.format(Date())
    }

    /**
     * Any kind other than KIND_BAIDU or KIND_GUANGYA, unknown strings included, maps to the quark
     * keys and shares the quark quota; countKey follows the same rule.
     */
    private fun dayKey(kind: String) = when (kind) {
        KIND_BAIDU -> KEY_XFER_BAIDU_DAY
        KIND_GUANGYA -> KEY_XFER_GUANGYA_DAY
        else -> KEY_XFER_QUARK_DAY
    }

    private fun countKey(kind: String) = when (kind) {
        KIND_BAIDU -> KEY_XFER_BAIDU_COUNT
        KIND_GUANGYA -> KEY_XFER_GUANGYA_COUNT
        else -> KEY_XFER_QUARK_COUNT
    }

    private fun migrateLegacyQuark(sp: SharedPreferences) {
        // Runs only when neither current quark key exists, so it copies at most once and never
        // overwrites newer data. With no legacy day stored there is nothing to copy, and the
        // legacy keys are left in place.
        if (sp.contains(KEY_XFER_QUARK_DAY) || sp.contains(KEY_XFER_QUARK_COUNT)) return
        val oldDay = sp.getString(KEY_XFER_DAY_LEGACY, null) ?: return
        val oldCount = sp.getInt(KEY_XFER_COUNT_LEGACY, 0)
        sp.edit()
            .putString(KEY_XFER_QUARK_DAY, oldDay)
            .putInt(KEY_XFER_QUARK_COUNT, oldCount)
            .apply()
    }

    @JvmStatic
    @JvmOverloads
    fun serverTransferUsedToday(ctx: Context, kind: String = KIND_QUARK): Int {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (kind == KIND_QUARK) migrateLegacyQuark(sp)
        val today = beijingDay()
        // A missing day reads as "", which never equals a formatted date, so the result is 0.
        val day = sp.getString(dayKey(kind), "")
        if (day != today) return 0
        // The count is clamped into 0..DAILY_SERVER_TRANSFER_LIMIT, so a bad stored value cannot
        // show as negative or above the limit.
        return sp.getInt(countKey(kind), 0).coerceIn(0, DAILY_SERVER_TRANSFER_LIMIT)
    }

    @JvmStatic
    @JvmOverloads
    fun tryConsumeServerTransfer(ctx: Context, kind: String = KIND_QUARK): Boolean {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (kind == KIND_QUARK) migrateLegacyQuark(sp)
        val today = beijingDay()
        val dk = dayKey(kind)
        val ck = countKey(kind)
        // The read, check, increment and write happen under the object lock, so two callers in
        // this process cannot both take the last slot. apply() updates the in-memory prefs at
        // once, so the next locked read sees the new count.
        synchronized(this) {
            val day = sp.getString(dk, "")
            // A stale day resets the count. For example, a stored day of yesterday with count 3
            // gives c = 0, which becomes 1, and the day key is rewritten to today.
            var c = if (day == today) sp.getInt(ck, 0) else 0
            // With a limit of 3, the first three calls of a day return true and store 1, 2 and 3;
            // the fourth returns false and writes nothing.
            if (c >= DAILY_SERVER_TRANSFER_LIMIT) return false
            c++
            sp.edit().putString(dk, today).putInt(ck, c).apply()
            return true
        }
    }
}

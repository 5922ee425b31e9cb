/*
 * Connects the settings screen's views to one private SharedPreferences file and reacts to their
 * input. `apply` must be given the inflated root view. It registers the switch callback with
 * `SettingsBinder`, binds number rows that open an input dialog, and binds time fields that save
 * as the user types. It also binds seven day views that flip bits in a weekday mask, and finds
 * rows by their visible text to open system settings pages or reset reader text. `load` reads back
 * only the Boolean entries of that file, so the integers written here are not in its result.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import cn.ms.pages.replica.R
import cn.ms.pages.replica.feature.reader.ReaderSettingsStore
import cn.ms.pages.replica.ui.behavior.PageActions
import cn.ms.pages.replica.ui.settings.SettingsBinder

object SettingsContent {

    /**
     * Every key below and every value written by `apply` live in this one file, and switch states
     * are read from it by `load`.
     */
    private const val PREF = "app_settings"
    private const val KEY_NIGHT_HOUR = "night_pause_hour"
    private const val KEY_NIGHT_MIN = "night_pause_minute"
    private const val KEY_LOCK_START_H = "lock_start_hour"
    private const val KEY_LOCK_START_M = "lock_start_minute"
    private const val KEY_LOCK_END_H = "lock_end_hour"
    private const val KEY_LOCK_END_M = "lock_end_minute"
    private const val KEY_LOCK_DAYS = "lock_days"
    private const val KEY_TING_FILES = "ting_cache_files"
    private const val KEY_TING_GENG = "ting_zhui_geng"
    private const val KEY_KAN_FILES = "kan_cache_files"
    private const val KEY_KAN_GENG = "kan_zhui_geng"

    private const val DEFAULT_TING_FILES = 100
    private const val DEFAULT_TING_GENG = 3
    private const val DEFAULT_KAN_FILES = 20
    private const val DEFAULT_KAN_GENG = 3

    /**
     * Goes through the application context so the same file is opened whichever activity calls in.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Acts only on the four names matched below, and the three side switches react only when
     * turned on, so turning one off never re-checks another. The orientation switch locks the
     * activity to portrait when on and hands orientation back to the system when off.
     */
    internal fun onSwitchChanged(activity: Activity, root: View, name: String, on: Boolean) {
        // The left, right and bottom switches are mutually exclusive.
        when (name) {
            "youBianSwitchId" -> if (on) uncheckOthers(root, R.id.zuoBianSwitchId, R.id.diBuSwitchId)
            "zuoBianSwitchId" -> if (on) uncheckOthers(root, R.id.youBianSwitchId, R.id.diBuSwitchId)
            "shuPingStId" -> activity.requestedOrientation =
                if (on) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            "diBuSwitchId" -> if (on) uncheckOthers(root, R.id.zuoBianSwitchId, R.id.youBianSwitchId)
        }
    }

    /**
     * Ids missing from `root` are skipped silently because `findViewById` returns null.
     */
    private fun uncheckOthers(root: View, vararg ids: Int) {
        ids.forEach { id ->
            root.findViewById<Switch>(id)?.isChecked = false
        }
    }

    /**
     * Two keys get their own wording pair, and every other key falls back to a generic on/off
     * pair.
     */
    private fun stateLabel(key: String, on: Boolean): String = when (key) {
        "xfcBfqSwitchId" -> if (on) "已隐藏" else "未隐藏"
        "riZhiSwitchId" -> if (on) "记录中" else "未开启"
        else -> if (on) "已开启" else "已关闭"
    }

    /**
     * Keeps only entries whose stored value is a Boolean. For example, the integer `lock_days` is
     * dropped while any Boolean flag in the file is kept.
     */
    fun load(context: Context): Map<String, Boolean> =
        prefs(context).all.mapNotNull { (k, v) -> if (v is Boolean) k to v else null }.toMap()

    fun apply(activity: Activity, root: View, data: Any) {
        val p = prefs(activity)
        // This is a single shared callback, so each call to `apply` replaces it with one bound to
        // the latest activity and root.
        SettingsBinder.onChanged = { name, on -> onSwitchChanged(activity, root, name, on) }

        // Nothing is saved until the dialog returns. Input is trimmed, so " 12 " stores 12, while
        // 0, negative numbers and non-numeric text only produce the error toast.
        fun bindNumber(p: SharedPreferences, viewId: Int, key: String, def: Int, title: String, hint: String) {
            root.findViewById<View>(viewId)?.setOnClickListener {
                PageActions.input(activity, title, hint) { raw ->
                    val value = raw.trim().toIntOrNull()
                    if (value != null && value > 0) {
                        p.edit().putInt(key, value).apply()
                        PageActions.toast(activity, "$title：$value")
                    } else {
                        PageActions.toast(activity, "请输入大于 0 的整数")
                    }
                }
            }
        }

        // Writes on every edit that parses. For example, with `max` 23 typing "2" saves 2, but
        // going on to "24" is out of range and leaves 2 stored although the field shows 24. An
        // empty field stores nothing.
        fun bindTime(p: SharedPreferences, editId: Int, key: String, def: Int, max: Int) {
            val et = root.findViewById<EditText>(editId) ?: return
            et.setText(p.getInt(key, def).toString())
            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    val n = s?.toString()?.trim()?.toIntOrNull() ?: return
                    if (n in 0..max) p.edit().putInt(key, n).apply()
                }
            })
        }

        // Reads bit `index` of the mask for each view. For example, `savedDays` 5 (binary 101)
        // gives full opacity to days 0 and 2 and dims the rest to 0.35.
        fun paintDays(dayIds: List<Int>, savedDays: Int) {
            dayIds.forEachIndexed { index, id ->
                val on = savedDays shr index and 1 == 1
                root.findViewById<TextView>(id)?.let { tv ->
                    tv.alpha = if (on) 1f else 0.35f
                }
            }
        }

        // `findViewsWithText` matches views whose text contains the label, and the first match in
        // traversal order is used. If nothing matches, the caller attaches no listener.
        fun findText(label: String): View? {
            val found = ArrayList<View>()
            root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
            return found.firstOrNull()
        }

        bindNumber(p, R.id.tingKjId, KEY_TING_FILES, DEFAULT_TING_FILES, "听书缓存文件数", "超过这个数量按时间从旧到新删除")
        bindNumber(p, R.id.zhuiGengTingId, KEY_TING_GENG, DEFAULT_TING_GENG, "听书追更数量", "每次刷新前 N 条听书收藏")
        bindNumber(p, R.id.kanKjId, KEY_KAN_FILES, DEFAULT_KAN_FILES, "看书缓存文件数", "每本书分配的缓存文件数上限")
        bindNumber(p, R.id.zhuiGengKanId, KEY_KAN_GENG, DEFAULT_KAN_GENG, "看书追更数量", "每次刷新前 N 条看书收藏")

        // Hour fields are capped at 23 and minute fields at 59. The defaults give a night pause at
        // 23:00 and a lock from 07:00 to 21:00.
        bindTime(p, R.id.xiaoShiTextId, KEY_NIGHT_HOUR, 23, 23)
        bindTime(p, R.id.fenTextId, KEY_NIGHT_MIN, 0, 59)
        bindTime(p, R.id.shiJian1TextId, KEY_LOCK_START_H, 7, 23)
        bindTime(p, R.id.fen1TextId, KEY_LOCK_START_M, 0, 59)
        bindTime(p, R.id.shiJian2TextId, KEY_LOCK_END_H, 21, 23)

        val dayIds = listOf(
            R.id.xingQiId0,
            R.id.xingQiId1,
            R.id.xingQiId2,
            R.id.xingQiId3,
            R.id.xingQiId4,
            R.id.xingQiId5,
            R.id.xingQiId6,
        )
        // Bit i set means the child lock is active on day i (Sunday first); all days by default.
        val savedDays = p.getInt(KEY_LOCK_DAYS, 127)
        dayIds.forEachIndexed { index, id ->
            root.findViewById<View>(id)?.setOnClickListener {
                // Rereads the stored mask on every click instead of using `savedDays`, so repeated
                // taps build on each other. For example, from 127 a tap on index 1 gives 127 xor 2
                // = 125, and a second tap restores 127.
                val next = p.getInt(KEY_LOCK_DAYS, 127) xor (1 shl index)
                p.edit().putInt(KEY_LOCK_DAYS, next).apply()
                PageActions.toast(activity, "儿童锁生效日：" + describeDays(next))
                (root.findViewById<View>(id) as? TextView)?.alpha =
                    if (next shr index and 1 == 1) 1f else 0.35f
            }
        }

        run {
            // The end-minute field has no own id: it is the second EditText beside the end-hour field.
            val endHour = root.findViewById<EditText>(R.id.shiJian2TextId)
            val parent = endHour?.parent as? ViewGroup
            // Collects the parent's `EditText` children in order and takes the second one. If
            // there are fewer than two, the end minute is neither shown nor saved.
            val endMinute = (0 until (parent?.childCount ?: 0))
                .mapNotNull { parent?.getChildAt(it) }
                .filterIsInstance<EditText>()
                .getOrNull(1)
            endMinute?.let { et ->
                et.setText(p.getInt(KEY_LOCK_END_M, 0).toString())
                et.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(s: Editable?) {
                        val n = s?.toString()?.trim()?.toIntOrNull() ?: return
                        // `0 until 60` covers the same 0–59 range that `bindTime` uses for the
                        // other minute fields.
                        if (n in 0 until 60) p.edit().putInt(KEY_LOCK_END_M, n).apply()
                    }
                })
            }
        }

        // Paints with the mask read when `apply` started. After that, the click handler above
        // updates each view's opacity itself.
        paintDays(dayIds, savedDays)

        findText("后台权限设置")?.setOnClickListener {
            openAppDetails(activity)
        }
        findText("打开通知栏权限")?.setOnClickListener {
            openNotificationSettings(activity)
        }
        findText("打开悬浮窗权限")?.setOnClickListener {
            openOverlaySettings(activity)
        }
        findText("重置字体大小和行距")?.setOnClickListener {
            val store = ReaderSettingsStore(activity)
            // Replaces the first two fields of the stored reader settings positionally with 23 and
            // 1.5, which the toast reports as font size and line spacing.
            store.update { it.copy(23, 1.5f) }
            PageActions.toast(activity, "已重置：字号 23、行距 1.5")
        }
    }

    private fun describeDays(mask: Int): String {
        val labels = listOf("日", "一", "二", "三", "四", "五", "六")
        // Bit 0 maps to the first label, so 125 lists every day except index 1. A mask of 0 leaves
        // an empty string, which `ifEmpty` replaces with the "none" text.
        return labels.filterIndexed { index, _ -> mask shr index and 1 == 1 }
            .joinToString("、") { "周$it" }
            .ifEmpty { "无" }
    }

    private fun openAppDetails(activity: Activity) {
        // `runCatching` keeps a device without this settings screen from crashing the click, and a
        // failed launch just shows a toast.
        runCatching {
            activity.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null),
                ),
            )
        }.onFailure { PageActions.toast(activity, "这台设备没有这个设置页") }
    }

    private fun openNotificationSettings(activity: Activity) {
        runCatching {
            // `EXTRA_APP_PACKAGE` tells the system which app's notification page to show. If the
            // launch fails, this falls back to the app details page, which has its own toast
            // fallback.
            activity.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName),
            )
        }.onFailure { openAppDetails(activity) }
    }

    private fun openOverlaySettings(activity: Activity) {
        // A failed launch falls back to the app details page in the same way as the notification
        // settings.
        runCatching {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.fromParts("package", activity.packageName, null),
                ),
            )
        }.onFailure { openAppDetails(activity) }
    }
}

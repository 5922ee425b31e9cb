package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch

import cn.ms.pages.replica.R
import cn.ms.pages.replica.feature.reader.ReaderSettingsStore
import cn.ms.pages.replica.feature.reader.ReaderTheme
import cn.ms.pages.replica.ui.behavior.PageActions

/** Reading background page — theme (follow system / day-night) and scope (reading page / all pages). */
object BackgroundContent {
    private const val PREF = "reader_bg_page"
    private const val KEY_FOLLOW = "follow_system"
    private const val KEY_SCOPE = "scope"     // 1 = reading page, 2 = all pages
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    data class State(val themeId: Int, val followSystem: Boolean, val scope: Int)

    fun load(ctx: Context): State {
        val cur = ReaderSettingsStore(ctx).load()
        val p = prefs(ctx)
        // The theme comes from the reader settings store. Follow defaults to off and scope to 1
        // when nothing is stored.
        return State(cur.backgroundIndex, p.getBoolean(KEY_FOLLOW, false), p.getInt(KEY_SCOPE, 1))
    }

    fun apply(activity: Activity, root: View, data: Any) {
        // data must be a State; anything else throws ClassCastException.
        val st = data as State
        val store = ReaderSettingsStore(activity)
        val p = prefs(activity)
        val group = root.findViewById<RadioGroup>(R.id.xuanZeId)
        val followSwitch = root.findViewById<Switch>(R.id.genSuiSwitchId)
        val scopeGroup = root.findViewById<RadioGroup>(R.id.fanWeiId)

        // ---- Theme picker ----
        // Black checks "夜间"; white, orange and green all check "白天".
        when (ReaderTheme.of(st.themeId)) {
            ReaderTheme.BLACK -> root.findViewById<View>(R.id.yeJianId)?.let {
                (it as? RadioButton)?.isChecked = true
            }
            ReaderTheme.WHITE, ReaderTheme.ORANGE, ReaderTheme.GREEN ->
                root.findViewById<View>(R.id.baiTianId)?.let {
                    (it as? RadioButton)?.isChecked = true
                }
            else -> {} // any other theme leaves the picker as it is
        }
        // All checked states are set before any listener is attached, so restoring them stores
        // nothing and shows no toast.
        followSwitch?.isChecked = st.followSystem
        // Scope: 2 checks "全部", anything else checks "看书".
        when (st.scope) {
            2 -> root.findViewById<View>(R.id.quanBuId)?.let {
                (it as? RadioButton)?.isChecked = true
            }
            else -> root.findViewById<View>(R.id.kanShuId)?.let {
                (it as? RadioButton)?.isChecked = true
            }
        }

        // Theme: only 白天(white)/夜间(black).
        group?.setOnCheckedChangeListener { _, id ->
            val theme = if (id == R.id.yeJianId) ReaderTheme.BLACK else ReaderTheme.WHITE
            // Any id other than 夜间 stores WHITE, so an orange or green theme becomes white once
            // the group selection changes.
            store.update { it.copy(backgroundIndex = theme.id) }
            PageActions.toast(activity, "阅读背景已切到" + if (theme == ReaderTheme.BLACK) "夜间" else "白天")
        }

        // Follow system day/night: ON → store the system's theme and check it
        // in the manual group; OFF → only remember the choice.
        followSwitch?.setOnCheckedChangeListener { _, on ->
            p.edit().putBoolean(KEY_FOLLOW, on).apply()
            if (on) {
                // Night only when the UI_MODE_NIGHT bits equal YES; NO and UNDEFINED both map to
                // white.
                val night = (activity.resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                val theme = if (night) ReaderTheme.BLACK else ReaderTheme.WHITE
                // When group.check below changes the selection, it fires the theme listener, which
                // writes the same theme again and shows its own toast.
                store.update { it.copy(backgroundIndex = theme.id) }
                // Drive the manual group's checked state to reflect the system theme.
                group?.check(if (night) R.id.yeJianId else R.id.baiTianId)
                PageActions.toast(activity, "已跟随系统：" + if (night) "夜间" else "白天")
            } else {
                PageActions.toast(activity, "已关闭跟随系统，按上面选的颜色显示")
            }
        }

        // Scope: 看书页(1) vs 全部页面(2); stored and confirmed with a toast.
        scopeGroup?.setOnCheckedChangeListener { _, id ->
            val scope = if (id == R.id.quanBuId) 2 else 1
            // Only 1 or 2 is written here; apply shows any stored value other than 2 as 看书.
            p.edit().putInt(KEY_SCOPE, scope).apply()
            PageActions.toast(activity,
                if (scope == 2) "背景应用到全部页面" else "背景只用在看书页面")
        }
    }
}

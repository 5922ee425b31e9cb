package cn.ms.pages.replica.ui.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

/**
 * 设置项绑定（开关状态持久化 + 状态文字同步）。
 *
 * 控件适用于所有 CompoundButton（CheckBox / Switch）。
 * 加载布局后调一次 [install]：
 *  1. 递归搜索所有 CompoundButton；
 *  2. 用 resource entry name 去掉 "Id"/"SwitchId"/"StId" 得到 key；
 *  3. 读取 SP 里的是否勾选并同步；
 *  4. 切换时写入 SP 并更新同一行里 XXXStateId / XXXXianId 的"已开启/已关闭"文字；
 *  5. 父布局有 id 时，点击整行也等于切换开关。
 *
 * 后续接具体功能时：在 [onChanged] 或直接 `Prefs.getBool(ctx, key, true)` 判存状态即可。
 */
object SettingsBinder {
    private const val ON = "已开启"
    private const val OFF = "已关闭"

    /**
     * 可选的额外回调：开关状态变化时触发（entry name, isOn）。
     *  需要给某个开关接具体功能时可在这里往下加分支。
     */
    var onChanged: ((key: String, on: Boolean) -> Unit)? = null

    /** Activity.setContentView 之后在根布局上调一次即可 */
    fun install(activity: Activity, layoutId: Int) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        bind(activity, root)
        // 每次布局后重新绑定新出现的开关；activity 结束后移除监听
        root.viewTreeObserver.addOnGlobalLayoutListener(SettingsBinderInstallListener(activity, root))
    }

    internal fun bind(activity: Activity, root: ViewGroup) {
        val list = ArrayList<CompoundButton>()
        collectSwitches(root, list)
        for (sw in list) bindOne(activity, sw)
    }

    private fun collectSwitches(v: View, out: MutableList<CompoundButton>) {
        // CompoundButton children are not searched.
        if (v is CompoundButton) { out.add(v); return }
        if (v is ViewGroup) for (i in 0 until v.childCount) collectSwitches(v.getChildAt(i), out)
    }

    private fun bindOne(activity: Activity, sw: CompoundButton) {
        val id = sw.id
        // Switches without a resolvable resource id (for example NO_ID) are skipped and never
        // persisted.
        val entry: String = try {
            activity.resources.getResourceEntryName(id)
        } catch (e: Exception) {
            return
        }
        if (entry.isEmpty()) return

        val key = Prefs.keyOf(entry)

        // 防重绑：已绑过的（tag 为 key）只同步勾选状态。
        if (sw.tag == key) {
            sw.isChecked = Prefs.getBool(activity, key, sw.isChecked)
            return
        }
        sw.tag = key

        // 初始恢复
        val saved = Prefs.getBool(activity, key, sw.isChecked)
        // This is set before the change listener is attached, so restoring neither writes back nor
        // fires onChanged.
        sw.isChecked = saved
        // The prefs are the switch's state: a recreate must not restore an older one over them.
        sw.isSaveEnabled = false

        val stateTv = findStateView(sw)
        stateTv?.text = if (saved) ON else OFF

        // 只绑 CheckedChange，整行点击走 sw.isChecked=... 复用。
        sw.setOnClickListener(null)
        sw.setOnCheckedChangeListener { _, isChecked ->
            Prefs.setBool(activity, key, isChecked)
            stateTv?.text = if (isChecked) ON else OFF
            // The full entry name is passed, not the key: "wifiSwitchId", not "wifi".
            onChanged?.invoke(entry, isChecked)
        }

        // 父布局存在且有 id 时，整行点击 = 切换开关。
        val parentContainer = sw.parent as? ViewGroup
        // A parent without an id gets no row click.
        if (parentContainer != null && parentContainer.id != View.NO_ID) {
            parentContainer.setOnClickListener {
                // This goes through the change listener, so row clicks persist and update text the
                // same way as direct toggles.
                sw.isChecked = !sw.isChecked
            }
        }
    }

    /**
     * 在同一父布局下找 resource 名以 "StateId" 或 "XianId" 结尾的第一个 TextView（开关本身除外）。
     */
    private fun findStateView(sw: CompoundButton): TextView? {
        val parentContainer = sw.parent as? ViewGroup ?: return null
        for (i in 0 until parentContainer.childCount) {
            val c = parentContainer.getChildAt(i)
            // CompoundButton is itself a TextView, so the switch has to be excluded by identity.
            if (c is TextView && c !== sw) {
                val resName = try {
                    c.resources.getResourceEntryName(c.id)
                } catch (e: Exception) {
                    ""
                }
                // Children whose name cannot be resolved get "", which never matches.
                if (resName.endsWith("StateId") || resName.endsWith("XianId")) {
                    return c
                }
            }
        }
        return null
    }
}

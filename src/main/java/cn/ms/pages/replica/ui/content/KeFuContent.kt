/*
 * Runs an offline help chat over a Session that load creates with one greeting. apply binds the
 * send button, a human-support button and the message list; reply appends the question and a
 * canned answer, then renders again. Answers come from faq scanned in order: the first entry with
 * any keyword contained in the question, ignoring case, wins, otherwise a fallback reply is added.
 * The Session's mutable message list is the only state, shared by the adapter and reply.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView

import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.adapter.LogAdapter
import cn.ms.pages.replica.ui.adapter.LogItem

/**
 * 「客服」页：离线 FAQ。
 * 关键词命中就回预设答案，一条都不中给兜底回复。
 */
object KeFuContent {

    /** 关键词列表 -> 回复。命中哪条就用哪条；一条都不中给兜底 */
    private val faq: List<Pair<List<String>, String>> = listOf(
        listOf("导入", "本地", "txt", "epub") to
            "导入本地书：进「文件管理」→ 选 txt/epub 文件 → 会自动解析分章。支持 UTF-8/GBK 自动识别。",
        listOf("书源", "换源", "源") to
            "书源：进「资源」页，长按书源可以启用/停用/删除，也可以从剪贴板导入 Legado 格式的书源 JSON。",
        listOf("朗读", "tts", "听书", "语音") to
            "AI 朗读：阅读页底部「AI朗读」开始/暂停，播放页可以调倍速、定时关闭。",
        listOf("缓存", "离线", "下载") to
            "离线缓存：专辑页右上角「下载」把整本加入下载队列，下载完在「缓存管理」里能看到。",
        listOf("备份", "同步", "导出") to
            "数据备份：设置 → 数据同步 → 「导出备份」，会生成一个 zip 放到应用私有目录，可以再导入回来。",
        listOf("进度", "接着看", "记录") to
            "阅读进度是自动记的：退出阅读页时保存章节 + 字符位置，下次打开同一本书会跳回去。"
    )

    /**
     * Messages are kept in display order; the list is mutable so reply can keep appending across
     * clicks.
     */
    data class Session(val messages: MutableList<LogItem>)

    /**
     * Each LogItem here and in reply uses id 0.
     */
    fun load(context: Context): Session {
        return Session(mutableListOf(
            LogItem(0L, "客服小牛：你好，我是飞鸟听书的客服。可以直接问我怎么用，比如「怎么导入本地书」「书源怎么加」。")
        ))
    }

    fun apply(activity: Activity, root: View, data: Any) {
        // data must be the Session returned by load, or the cast throws.
        val session = data as Session
        // Each of these views may be missing; every later use is null-safe, so a missing view only
        // disables its part.
        val list = root.findViewById<ListView?>(R.id.listId)
        val input = root.findViewById<EditText?>(R.id.editTextId)
        val send = root.findViewById<View?>(R.id.faSongId)

        send?.setOnClickListener {
            // The field is cleared before reply runs; blank input is dropped there.
            val q = input?.text?.toString().orEmpty()
            input?.setText("")
            reply(session, list, activity, q)
        }

        // 「人工客服」按钮 → 弹出联系方式
        val renGong = findButton(root, "人工客服") ?: findButton(root, "人工")
        renGong?.setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle("人工客服")
                .setMessage("工作时间：每天 9:00 - 21:00\n邮箱：support@helpdesk.example\n（复刻版没有接入真实在线客服，这里是占位联系方式）")
                .setPositiveButton("知道了", null)
                .show()
        }

        render(list, activity, session)
    }

    private fun render(list: ListView?, activity: Activity, session: Session) {
        // A new adapter is built on every render over the same message list.
        list?.adapter = LogAdapter(activity, session.messages)
        // The greeting keeps the list non-empty, so the index is at least 0 and points at the
        // newest message.
        list?.setSelection(session.messages.size - 1)
    }

    private fun reply(session: Session, list: ListView?, activity: Activity, question: String) {
        val q = question.trim()
        if (q.isEmpty()) return
        session.messages.add(LogItem(0L, "我：$q"))
        // Entries are tried in faq order: "本地书源怎么用" contains "本地" from the first entry, so it gets
        // the import answer, not the source answer, and any question containing "源" hits the
        // source entry if nothing earlier matched.
        val hit = faq.firstOrNull { (keys, _) -> keys.any { q.contains(it, ignoreCase = true) } }
        val answer = hit?.second
            ?: "客服小牛：这个问题我还没学会。可以试试问「导入本地书」「书源」「朗读」「缓存」「备份」，或者点下面的「人工客服」。"
        session.messages.add(LogItem(0L, answer))
        render(list, activity, session)
    }

    /** 按按钮上的文字找按钮（文字包含 label 即可） */
    private fun findButton(root: View, label: String): View? {
        val found = ArrayList<View>()
        fun walk(v: View) {
            val s = (v as? Button)?.text?.toString()
            // Unlike an exact match, any button whose text contains label counts.
            if (s != null && s.contains(label)) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found.firstOrNull()
    }
}

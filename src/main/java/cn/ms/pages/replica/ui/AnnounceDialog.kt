/*
 * Shows a fixed notice at most once per process in a plain Dialog whose layout is built in code: a
 * bold title, the body text and a right-aligned confirm label that dismisses it. showOnce checks
 * the guards before show builds the views, and the dp and rgb extensions convert sizes and resolve
 * the confirm colour by resource name.
 */
package cn.ms.pages.replica.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.view.Window

/** 公告对话框，每个进程只弹一次。 */
object AnnounceDialog {
    private const val TITLE = "公告："
    private const val BODY =
        "屏幕关闭或者后台听书总是暂停的，请看后台教程，自己给下后台运行权限。"
    private var shown = false
    var suppressed = false // 为真时不再弹出

    /**
     * shown is set before show runs, so a later call returns early even if building the dialog
     * failed. suppressed is read on every call and can block the first one.
     */
    fun showOnce(a: Activity) {
        if (suppressed || shown) return
        shown = true
        show(a)
    }

    private fun show(a: Activity) {
        val d = Dialog(a)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val pad = a.dp(24)
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(pad, pad, pad, a.dp(12))
        }
        root.addView(TextView(a).apply {
            text = TITLE
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            setTextColor(Color.BLACK)
            setTypeface(typeface, Typeface.BOLD)
        })
        root.addView(TextView(a).apply {
            text = BODY
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(Color.BLACK)
            setLineSpacing(a.dp(6).toFloat(), 1f)
            setPadding(0, a.dp(16), 0, a.dp(8))
        })
        // 右侧「确定」，颜色取资源 lvSeCss，取不到时用默认绿色
        root.addView(TextView(a).apply {
            text = "确定"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setTextColor(a.rgb("lvSeCss", 0xFF3CB371.toInt()))
            gravity = Gravity.END
            setPadding(0, a.dp(8), a.dp(8), a.dp(12))
            setOnClickListener { d.dismiss() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        d.setContentView(root)
        // Only outside taps are blocked; the back key can still cancel, since setCancelable keeps
        // its default.
        d.setCanceledOnTouchOutside(false)
        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is 86% of the screen, truncated: 1080 px gives 928.
            val w = (a.resources.displayMetrics.widthPixels * 0.86f).toInt()
            setLayout(w, LinearLayout.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
        d.show()
    }

    /**
     * Truncates rather than rounds: 24 at density 2.75 gives 66, and 6 at density 1.5 gives 9.
     */
    private fun Activity.dp(v: Int) =
        (v * resources.displayMetrics.density).toInt()

    private fun Activity.rgb(name: String, fb: Int): Int =
        try {
            val id = resources.getIdentifier(name, "color", packageName)
            // getIdentifier returns 0 when no color with that name exists, so the fallback is
            // used; lookup errors also return the fallback.
            if (id != 0) resources.getColor(id, theme) else fb
        } catch (e: Exception) { fb }
}

/*
 * Provides view helpers that do nothing on a null view and set text and visibility for adapters.
 * fill hides the view on empty text, fillAlways and fillIf always assign the text, and checkedMark
 * swaps the selection drawable.
 */
package cn.ms.pages.replica.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.ms.pages.replica.R

/** 取文可见态，空/null→GONE。 */
fun TextView?.fill(text: CharSequence?) {
    if (this == null) return
    // Empty or null text only hides the view and leaves the old text in place.
    if (text.isNullOrEmpty()) visibility = View.GONE else { this.text = text; visibility = View.VISIBLE }
}

/** 取文强制可见——null→""，用于该行始终有意义的标题/标签。
 *  与 fill 互为互补，把"始终可见"的语义变为显式选择。 */
fun TextView?.fillAlways(text: CharSequence?) {
    if (this == null) return
    this.text = text?.toString() ?: ""
    visibility = View.VISIBLE
}

/** 按条件可见，文本总是赋值（null→""）。
 *  visible 为 false 时行 GONE。 */
fun TextView?.fillIf(visible: Boolean, text: CharSequence?) {
    if (this == null) return
    this.text = text?.toString() ?: ""
    // The text is assigned even when the view is hidden, so making the view visible later shows
    // current content.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** 按条件可见，否则 GONE。 */
fun View?.showIf(visible: Boolean) { this?.visibility = if (visible) View.VISIBLE else View.GONE }

/** 按选中状态切换选中标记背景。 */
fun ImageView?.checkedMark(checked: Boolean) {
    if (this == null) return
    setBackgroundResource(if (checked) R.drawable.xuan_zhong2 else R.drawable.xuan_zhong1)
}

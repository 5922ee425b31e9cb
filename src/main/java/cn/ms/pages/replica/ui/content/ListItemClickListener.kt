/*
 * Bridges AdapterView item clicks to PageContent.onListItemClick, pairing the list, callbacks,
 * activity and view captured at construction with each click's own arguments.
 */
package cn.ms.pages.replica.ui.content

import android.app.Activity
import android.view.View
import android.widget.AdapterView

/** 列表 item 点击监听，把捕获的参数和点击参数一起交给 [PageContent.onListItemClick]。 */
internal class ListItemClickListener(
    private val list: List<*>,
    private val showImportMenu: () -> Any?,
    private val importFromClipboard: () -> Any?,
    private val activity: Activity,
    private val view: View,
) : AdapterView.OnItemClickListener {
    /**
     * The nullable adapter and item views, the position and the row id pass through unchanged
     * after the captured values.
     */
    override fun onItemClick(v: AdapterView<*>?, cv: View?, p: Int, id: Long) =
        PageContent.onListItemClick(list, showImportMenu, importFromClipboard, activity, view, v, cv, p, id)
}

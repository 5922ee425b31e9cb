/*
 * Caches child views of root by id, so repeated binds skip findViewById. text and image only give
 * a type to the result of v.
 */
package cn.ms.pages.replica.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** 通用视图缓存（ViewHolder）：按 id 缓存子视图，只在首次查找时 findViewById。 */
class VH(val root: View) {
    private val cache = HashMap<Int, View>()
    fun <V : View> v(id: Int): V? {
        cache[id]?.let { @Suppress("UNCHECKED_CAST") return it as V }
        // A miss returns null and is not cached.
        val found = root.findViewById<View>(id) ?: return null
        cache[id] = found
        @Suppress("UNCHECKED_CAST") return found as V
    }
    fun text(id: Int): TextView? = v(id)
    fun image(id: Int): ImageView? = v(id)
}

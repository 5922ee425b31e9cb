/*
 * Inflates the record layout and passes it to PageContent.installIn. It then wires two tab labels
 * to a ViewPager. Tapping either label restyles both labels and moves the pager. The first label
 * starts selected.
 */
package cn.ms.pages.replica.ui.screens

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.content.PageContent

/**
 * 记录屏内容：
 *  - 顶部两个标签 历史/收藏（选中的加粗、不透明，另一个半透明）
 *  - 中间 ViewPager（id.viewrpager），点标签切换页面
 */
class JiLuFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frame_ji_lu, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        PageContent.installIn(this, view, R.layout.frame_ji_lu)
        val pager = view.findViewById<ViewPager>(R.id.viewrpager)
        val liShi = view.findViewById<TextView>(R.id.liShiTextId)
        val shouCang = view.findViewById<TextView>(R.id.shouCangTextId)

        // 历史/收藏 标签的选中样式
        fun paint(active: Boolean, tv: TextView) {
            tv.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
            tv.alpha = if (active) 1f else 0.55f
        }
        // The starting style is fixed here and is not read back from the pager's current page.
        paint(true, liShi)
        paint(false, shouCang)

        liShi.setOnClickListener { paint(true, liShi); paint(false, shouCang); pager?.currentItem = 0 }
        // This selects page index 2. Neither label ever selects index 1.
        shouCang.setOnClickListener { paint(false, liShi); paint(true, shouCang); pager?.currentItem = 2 }
    }
}

/*
 * Recommendation screen fragment. It inflates frame_tui_jian, then passes the fragment, the view
 * and that same layout id to PageContent to bind.
 */
package cn.ms.pages.replica.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.content.PageContent

/**
 * 推荐屏内容：分类标签（leiMuYiId）、连载筛选（leiMuErId）和按分类分页的书（viewrpager），
 * 由 PageContent 按 frame_tui_jian 绑定。
 */
class TuiJianFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frame_tui_jian, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This id has to be the one inflated in onCreateView, since PageContent picks its binding
        // from it.
        PageContent.installIn(this, view, R.layout.frame_tui_jian)
    }
}

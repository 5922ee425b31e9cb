/*
 * Home screen fragment. It inflates frame_shou_ye, and once the view exists it hands the fragment,
 * the view and the same layout id to PageContent to bind.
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
 * 首页屏内容：搜索/扫码入口 + 站点宫格（tuiJianQuYuId），由 PageContent 按 frame_shou_ye 绑定。
 */
class ShouYeFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frame_shou_ye, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The id passed here must match the layout inflated in onCreateView, because PageContent
        // binds by that id.
        PageContent.installIn(this, view, R.layout.frame_shou_ye)
    }
}

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 「推荐」页面。布局 @layout/frame_tui_jian。 */
class FremeTuiJian : SimplePageActivity(R.layout.frame_tui_jian, "推荐")

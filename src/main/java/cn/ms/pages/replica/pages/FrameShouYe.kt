package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 「首页」页面。布局 @layout/frame_shou_ye。 */
class FrameShouYe : SimplePageActivity(R.layout.frame_shou_ye, "首页")

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 「记录」页面。布局 @layout/frame_ji_lu。 */
class FrameJiLu : SimplePageActivity(R.layout.frame_ji_lu, "记录")

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 「账号」页面。布局 @layout/frame_zhang_hao。 */
class FrameZhangHao : SimplePageActivity(R.layout.frame_zhang_hao, "账号")

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 小工具。布局 @layout/activity_xiao_gong_ju。 */
class ActivityXiaoGongJu : SimplePageActivity(R.layout.activity_xiao_gong_ju, "小工具")

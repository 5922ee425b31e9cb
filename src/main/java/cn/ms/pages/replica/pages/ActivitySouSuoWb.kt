package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 搜索网页。布局 @layout/activity_sou_suo_wb。 */
class ActivitySouSuoWb : SimplePageActivity(R.layout.activity_sou_suo_wb, "搜索网页")

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 搜索。布局 @layout/activity_sou_suo。 */
class ActivitySouSuo : SimplePageActivity(R.layout.activity_sou_suo, "搜索")

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 说明。布局 @layout/activity_shuo_ming。 */
class ActivityShuoMing : SimplePageActivity(R.layout.activity_shuo_ming, "说明")

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 设置。布局 @layout/activity_she_zhi。 */
class ActivitySheZhi : SimplePageActivity(R.layout.activity_she_zhi, "设置")

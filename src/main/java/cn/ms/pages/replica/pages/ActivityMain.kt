package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 主界面。布局 @layout/activity_main。 */
class ActivityMain : SimplePageActivity(R.layout.activity_main, "主界面")

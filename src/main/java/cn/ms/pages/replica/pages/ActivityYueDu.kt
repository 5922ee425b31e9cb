package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 阅读。布局 @layout/activity_yue_du。 */
class ActivityYueDu : SimplePageActivity(R.layout.activity_yue_du, "阅读")

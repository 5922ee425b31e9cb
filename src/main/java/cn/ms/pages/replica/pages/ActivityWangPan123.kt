package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 123 网盘。布局 @layout/activity_wang_pan_123。 */
class ActivityWangPan123 : SimplePageActivity(R.layout.activity_wang_pan_123, "123 网盘")

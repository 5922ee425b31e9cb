package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 网盘。布局 @layout/activity_wang_pan。 */
class ActivityWangPan : SimplePageActivity(R.layout.activity_wang_pan, "网盘")

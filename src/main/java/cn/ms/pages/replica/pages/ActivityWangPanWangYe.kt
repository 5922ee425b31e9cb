package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 网盘网页。布局 @layout/activity_wangpan_wangye。 */
class ActivityWangPanWangYe : SimplePageActivity(R.layout.activity_wangpan_wangye, "网盘网页")

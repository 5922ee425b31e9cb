package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 手机卡。布局 @layout/activity_shou_ji_ka。 */
class ActivityShouJiKa : SimplePageActivity(R.layout.activity_shou_ji_ka, "手机卡")

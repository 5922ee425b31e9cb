package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 数据同步。布局 @layout/activity_shu_ju_tong_bu。 */
class ActivityShuJuTongBu : SimplePageActivity(R.layout.activity_shu_ju_tong_bu, "数据同步")

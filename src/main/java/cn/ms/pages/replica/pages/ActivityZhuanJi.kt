package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 专辑。布局 @layout/activity_zhuan_ji。 */
class ActivityZhuanJi : SimplePageActivity(R.layout.activity_zhuan_ji, "专辑")

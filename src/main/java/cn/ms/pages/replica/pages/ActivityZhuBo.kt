package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 主播。布局 @layout/activity_zhu_bo。 */
class ActivityZhuBo : SimplePageActivity(R.layout.activity_zhu_bo, "主播")

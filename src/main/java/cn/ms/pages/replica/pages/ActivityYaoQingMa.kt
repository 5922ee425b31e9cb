package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 邀请码。布局 @layout/activity_yao_qing_ma。 */
class ActivityYaoQingMa : SimplePageActivity(R.layout.activity_yao_qing_ma, "邀请码")

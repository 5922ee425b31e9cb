package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 领扫码。布局 @layout/activity_ling_sao_ma。 */
class ActivityLingSaoMa : SimplePageActivity(R.layout.activity_ling_sao_ma, "领扫码")

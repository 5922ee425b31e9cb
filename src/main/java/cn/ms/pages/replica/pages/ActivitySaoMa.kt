package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 扫一扫。布局 @layout/activity_sao_ma。 */
class ActivitySaoMa : SimplePageActivity(R.layout.activity_sao_ma, "扫一扫")

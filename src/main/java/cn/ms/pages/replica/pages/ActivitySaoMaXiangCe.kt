package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 从相册扫码。布局 @layout/activity_sao_ma_xiang_ce。 */
class ActivitySaoMaXiangCe : SimplePageActivity(R.layout.activity_sao_ma_xiang_ce, "从相册扫码")

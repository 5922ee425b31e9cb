package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 扫码结果。布局 @layout/activity_sao_ma_er_wei。 */
class ActivitySaoMaErWei : SimplePageActivity(R.layout.activity_sao_ma_er_wei, "扫码结果")

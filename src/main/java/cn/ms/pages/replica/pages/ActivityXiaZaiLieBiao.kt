package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 下载列表。布局 @layout/activity_xia_zai_liebiao。 */
class ActivityXiaZaiLieBiao : SimplePageActivity(R.layout.activity_xia_zai_liebiao, "下载列表")

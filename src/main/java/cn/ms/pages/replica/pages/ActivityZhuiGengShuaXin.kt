package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 追更刷新。布局 @layout/activity_zhui_geng_shua_xin。 */
class ActivityZhuiGengShuaXin : SimplePageActivity(R.layout.activity_zhui_geng_shua_xin, "追更刷新")

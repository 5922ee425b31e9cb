package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 专辑下载。布局 @layout/activity_zhuan_ji_xia_zai。 */
class ActivityZhuanJiXiaZai : SimplePageActivity(R.layout.activity_zhuan_ji_xia_zai, "专辑下载")

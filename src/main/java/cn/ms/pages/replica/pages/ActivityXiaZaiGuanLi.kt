package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 下载管理。布局 @layout/activity_xia_zai_guan_li。 */
class ActivityXiaZaiGuanLi : SimplePageActivity(R.layout.activity_xia_zai_guan_li, "下载管理")

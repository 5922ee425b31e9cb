package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 文件管理。布局 @layout/activity_wen_jian_guan_li。 */
class ActivityWenJianGuanLi : SimplePageActivity(R.layout.activity_wen_jian_guan_li, "文件管理")

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 账号管理。布局 @layout/activity_zhang_hao_guan_li。 */
class ActivityZhangHaoGuanLi : SimplePageActivity(R.layout.activity_zhang_hao_guan_li, "账号管理")

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 收藏搜索。布局 @layout/activity_shou_cang_sou_suo。 */
class ActivityShouCangSouSuo : SimplePageActivity(R.layout.activity_shou_cang_sou_suo, "收藏搜索")

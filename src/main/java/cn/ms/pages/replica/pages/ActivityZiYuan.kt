package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 资源。布局 @layout/activity_zi_yuan。 */
class ActivityZiYuan : SimplePageActivity(R.layout.activity_zi_yuan, "资源")

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 用户协议。布局 @layout/activity_xie_yi。 */
class ActivityXieYi : SimplePageActivity(R.layout.activity_xie_yi, "用户协议")

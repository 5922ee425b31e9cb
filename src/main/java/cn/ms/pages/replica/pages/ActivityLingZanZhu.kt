package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 领赞助。布局 @layout/activity_ling_zan_zhu。 */
class ActivityLingZanZhu : SimplePageActivity(R.layout.activity_ling_zan_zhu, "领赞助")

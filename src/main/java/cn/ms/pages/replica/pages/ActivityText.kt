package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 文本查看。布局 @layout/activity_text。 */
class ActivityText : SimplePageActivity(R.layout.activity_text, "文本查看")

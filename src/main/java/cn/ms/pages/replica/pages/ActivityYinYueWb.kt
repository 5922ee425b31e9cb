package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 音乐网页。布局 @layout/activity_yin_yue_wb。 */
class ActivityYinYueWb : SimplePageActivity(R.layout.activity_yin_yue_wb, "音乐网页")

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 音乐推荐。布局 @layout/activity_yin_yue_tuijian。 */
class ActivityYinYueTuiJian : SimplePageActivity(R.layout.activity_yin_yue_tuijian, "音乐推荐")

package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** 音乐本地。布局 @layout/activity_yin_yue_bendi。 */
class ActivityYinYueBenDi : SimplePageActivity(R.layout.activity_yin_yue_bendi, "本地音乐")

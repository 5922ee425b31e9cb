package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.web.WebPageActivity

/** 音乐网页。布局 @layout/activity_yin_yue_wangye。 */
class ActivityYinYueWangYe : WebPageActivity(R.layout.activity_yin_yue_wangye, "音乐网页", "https://music.163.com")

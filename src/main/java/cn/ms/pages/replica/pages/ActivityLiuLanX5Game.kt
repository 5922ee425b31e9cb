package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.ui.web.WebPageActivity

/** 浏览游戏网页。布局 @layout/activity_liu_lan_x5_game。 */
class ActivityLiuLanX5Game : WebPageActivity(R.layout.activity_liu_lan_x5_game, "浏览 · 游戏", "https://cn.bing.com")

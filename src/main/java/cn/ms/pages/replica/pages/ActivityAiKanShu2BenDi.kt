/*
 * Simple page showing layout activity_ai_kan_shu2_ben_di with its title.
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityAiKanShu2BenDi : SimplePageActivity(R.layout.activity_ai_kan_shu2_ben_di, "AI 看书 · 本地 2")

/*
 * Simple page showing layout activity_ai_1kan_shu, titled "AI 看书 1".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityAi1KanShu : SimplePageActivity(R.layout.activity_ai_1kan_shu, "AI 看书 1")

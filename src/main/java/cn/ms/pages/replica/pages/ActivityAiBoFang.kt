/*
 * Simple page showing layout activity_ai_bo_fang, titled "AI 播放".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityAiBoFang : SimplePageActivity(R.layout.activity_ai_bo_fang, "AI 播放")

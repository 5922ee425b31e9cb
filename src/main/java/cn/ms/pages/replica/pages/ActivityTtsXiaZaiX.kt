package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** TTS 下载（X）。布局 @layout/activity_tts_xia_zaix。 */
class ActivityTtsXiaZaiX : SimplePageActivity(R.layout.activity_tts_xia_zaix, "TTS 下载")

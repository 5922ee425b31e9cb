package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

/** TTS 下载。布局 @layout/activity_tts_xia_zai。 */
class ActivityTtsXiaZai : SimplePageActivity(R.layout.activity_tts_xia_zai, "TTS 下载")

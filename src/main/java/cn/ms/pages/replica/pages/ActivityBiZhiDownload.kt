/*
 * Simple page showing layout activity_bi_zhi_download, titled "壁纸下载".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityBiZhiDownload : SimplePageActivity(R.layout.activity_bi_zhi_download, "壁纸下载")

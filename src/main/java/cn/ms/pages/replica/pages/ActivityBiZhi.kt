/*
 * Simple page showing layout activity_bi_zhi, titled "壁纸".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityBiZhi : SimplePageActivity(R.layout.activity_bi_zhi, "壁纸")

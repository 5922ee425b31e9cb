/*
 * Simple page showing layout activity_app_er_wei_ma, titled "App 二维码".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityAppErWeiMa : SimplePageActivity(R.layout.activity_app_er_wei_ma, "App 二维码")

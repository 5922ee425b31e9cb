/*
 * Simple page showing layout activity_app_xia_zai, titled "App 下载".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityAppXiaZai : SimplePageActivity(R.layout.activity_app_xia_zai, "App 下载")

/*
 * Simple page showing layout activity_bei_jing, titled "背景".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityBeiJing : SimplePageActivity(R.layout.activity_bei_jing, "背景")

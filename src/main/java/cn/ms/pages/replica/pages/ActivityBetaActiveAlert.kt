/*
 * Simple page showing layout activity_beta_active_alert, titled "内测提示".
 */
package cn.ms.pages.replica.pages

import cn.ms.pages.replica.R
import cn.ms.pages.replica.activity.SimplePageActivity

class ActivityBetaActiveAlert : SimplePageActivity(R.layout.activity_beta_active_alert, "内测提示")

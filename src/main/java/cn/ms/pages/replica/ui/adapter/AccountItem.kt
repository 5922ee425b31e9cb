/*
 * Holds one device row for AccountAdapter; an empty time or latest hides that line.
 */
package cn.ms.pages.replica.ui.adapter

data class AccountItem(
    val id: Long,
    val model: String,        // 设备型号
    val time: String = "",
    val latest: String = "",
    val disabled: Boolean = false,
)

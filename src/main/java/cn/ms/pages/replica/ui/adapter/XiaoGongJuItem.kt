/*
 * Read-only row for XiaoGongJuAdapter holding an id and name.
 */
package cn.ms.pages.replica.ui.adapter

data class XiaoGongJuItem(
    val id: Long,
    val name: String
)

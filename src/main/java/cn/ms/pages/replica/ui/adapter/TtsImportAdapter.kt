/*
 * Shows one fixed row holding label, built as TextItem id 0. Tapping it reaches onItemClick
 * through ItemAdapter.
 */
package cn.ms.pages.replica.ui.adapter

import android.content.Context
import cn.ms.pages.replica.R

/** “导入离线语音包”项：点击触发 [onItemClick]。 */
class TtsImportAdapter(context: Context, private val label: String = "导入离线语音包", onItemClick: (TextItem) -> Unit = {}) :
    ItemAdapter<TextItem>(context, listOf(TextItem(0, label)), onItemClick) {
    override val layoutId = R.layout.adapter_tts_xia_zai
    override fun bind(holder: VH, item: TextItem, position: Int) {
        holder.text(R.id.textId).fillAlways(item.text)
    }
}

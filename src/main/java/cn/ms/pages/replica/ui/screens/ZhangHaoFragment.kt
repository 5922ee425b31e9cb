/*
 * Inflates the account layout and fills it with fixed content. Three header TextViews get constant
 * strings. Each listed menu row shows a short Toast that names its label. A second list of rows is
 * hidden. Every lookup uses a safe call, so an id missing from the layout is skipped instead of
 * throwing.
 */
package cn.ms.pages.replica.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import cn.ms.pages.replica.R

/**
 * 账号屏内容。
 * 顶部为只读展示，各菜单入口点击时只弹出占位提示。
 */
class ZhangHaoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frame_zhang_hao, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 顶部展示（纯文本）
        view.findViewById<TextView>(R.id.zhangHaoId)?.text = "账号：未登录"
        view.findViewById<TextView>(R.id.lingPaiTextId)?.text = "令牌：0"
        view.findViewById<TextView>(R.id.gongGaoId)?.text = "公告：欢迎使用飞鸟听书（复刻版）"

        // 菜单项：点击弹出占位提示
        val entries = listOf(
            R.id.zhuanLingPaiId to "令牌",
            R.id.tingShuShiChangId to "听书时长",
            R.id.fenXiangId to "分享App",
            R.id.xiaZaiGuanLiId to "下载管理",
            R.id.huanCunGuanLiId to "缓存管理",
            R.id.ziYuanId to "资源管理",
            R.id.yeJianMoShiId to "背景颜色",
            R.id.sheZhiId to "软件设置",
            R.id.shuoMingId to "软件说明",
            R.id.jianChaGengXinId to "检查更新",
            R.id.appXaiZaiId to "app下载",
            R.id.gengXinRiZhiId to "更新日志",
            R.id.zhangHaoGuanLiId to "账号管理",
            R.id.wangPan123Id to "网盘绑定",
            R.id.yunDuanTongBuId to "同步数据",
            R.id.jiaoChengId to "教程",
            R.id.keFuId to "联系客服",
        )
        // Each pair is destructured into a view id and a label. Because the lookup is a safe call,
        // the list may name rows that this layout does not contain.
        for ((id, name) in entries) {
            view.findViewById<View>(id)?.setOnClickListener {
                // requireContext runs at click time. For the first entry the Toast reads 令牌（复刻占位）.
                Toast.makeText(requireContext(), "$name（复刻占位）", Toast.LENGTH_SHORT).show()
            }
        }

        // 调试入口一律隐藏
        for (hid in intArrayOf(
            R.id.ceShiId, R.id.ceShiId2, R.id.ceShiId3,
            R.id.gongJuId, R.id.yueDuId,
            R.id.jiLicId, R.id.jiLicId2,
            R.id.chaPingcId, R.id.quanPingcId,
            R.id.xinXiLiucId, R.id.xinXiLiucId2,
            R.id.dbId, R.id.webTestId, R.id.neiBuChId,
        )) {
            // GONE rather than INVISIBLE, so the hidden rows also give up their space in the
            // layout.
            view.findViewById<View>(hid)?.visibility = View.GONE
        }
    }
}

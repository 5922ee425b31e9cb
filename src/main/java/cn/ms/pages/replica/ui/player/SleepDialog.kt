/*
 * Shows the sleep-timer dialog: hour and minute pickers are mirrored into editable text boxes, and
 * quick buttons fill both. On Start the text boxes are read back into the pickers, and the total
 * in minutes either arms SleepTimer or cancels it. The auto-sleep switch writes its preference as
 * soon as it is toggled, whether or not Start is pressed.
 */
package cn.ms.pages.replica.ui.player

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.view.View
import androidx.appcompat.app.AlertDialog
import cn.ms.pages.replica.R
import cn.ms.pages.replica.feature.playback.PlayerPrefs
import cn.ms.pages.replica.feature.playback.SleepTimer
import cn.ms.pages.replica.ui.behavior.Dialogs

/** 睡眠定时器对话框 —— 15/30/60/90 分钟快捷 + 时/分选择器 + 自动定时开关。 */
object SleepDialog {

    private val quickMinutes = intArrayOf(15, 30, 60, 90)

    fun show(a: Activity) {
        val layout = a.layoutInflater.inflate(R.layout.dialog_dingshixin, null)
        val dialog = AlertDialog.Builder(a).setView(layout).create()

        val hourPicker = layout.findViewById<NumberPicker>(R.id.xiaoShiNumId)
        val mnPicker = layout.findViewById<NumberPicker>(R.id.fenZhongNumId)
        val showH = layout.findViewById<EditText>(R.id.xiaoShiTextId)
        val showM = layout.findViewById<EditText>(R.id.fenZhongTextId)
        val cancel = layout.findViewById<View>(R.id.tv_cancel)
        val cancel2 = layout.findViewById<View>(R.id.tv_cancel2)
        val start = layout.findViewById<Button>(R.id.qiDongDingShiId)
        val autoSwitch = layout.findViewById<Switch>(R.id.ziDongDingShiSwitchId)
        val autoStatus = layout.findViewById<TextView>(R.id.ziDongDingShiStateId)

        // A saved value of zero or less falls back to 30 minutes; a saved 90 splits into hour 1,
        // minute 30.
        val initMin = PlayerPrefs.sleepMinutes(a).takeIf { it > 0 } ?: 30
        // These ranges cap the choice at 23 × 60 + 59 = 1439 minutes.
        hourPicker.minValue = 0; hourPicker.maxValue = 23; hourPicker.value = initMin / 60
        mnPicker.minValue = 0; mnPicker.maxValue = 59; mnPicker.value = initMin % 60
        showH.setText(hourPicker.value.toString()); showM.setText(mnPicker.value.toString())

        // The text boxes follow the pickers, so both show the same value until the user types.
        hourPicker.setOnValueChangedListener { _, _, v -> showH.setText(v.toString()) }
        mnPicker.setOnValueChangedListener { _, _, v -> showM.setText(v.toString()) }

        // 快捷按钮（只用前 4 个位置）
        val quickIds = intArrayOf(
            R.id.jiShuId1, R.id.jiShuId2, R.id.jiShuId3, R.id.jiShuId4
        )
        // quickIds has one entry for each of the four quick values; a button missing from the
        // layout is skipped. Pressing 90 sets hour 1 and minute 30.
        for ((i, m) in quickMinutes.withIndex()) {
            val b = layout.findViewById<Button>(quickIds[i]) ?: continue
            b.visibility = View.VISIBLE
            b.text = "${m}分钟"
            b.setOnClickListener {
                hourPicker.value = m / 60; mnPicker.value = m % 60
                showH.setText((m / 60).toString()); showM.setText((m % 60).toString())
            }
        }

        // The switch is painted before its listener is attached, so setting isChecked here does
        // not write the preference back.
        paintAuto(a, autoSwitch, autoStatus)
        autoSwitch.setOnCheckedChangeListener { _, isOn ->
            PlayerPrefs.setAutoSleep(a, isOn)
            autoStatus.text = if (isOn) "已开启" else "已关闭"
        }
        cancel?.setOnClickListener { dialog.dismiss() }
        cancel2?.setOnClickListener { dialog.dismiss() }
        start?.setOnClickListener {
            // 确认 picker 与文本框一致
            syncFromText(showH, showM, hourPicker, mnPicker)
            val mins = hourPicker.value * 60 + mnPicker.value
            // A total of 0, such as 0 h 0 m, cancels any running timer instead of arming one.
            if (mins <= 0) {
                SleepTimer.cancel(a)
                Toast.makeText(a, "定时已取消", Toast.LENGTH_SHORT).show()
            } else {
                SleepTimer.arm(a, mins)
                Toast.makeText(a, "${SleepTimer.remainingLabel()}后暂停", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }
        // Touching outside does not close the dialog; it closes through the two cancel views or
        // Start.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        Dialogs.track(dialog)
    }

    private fun syncFromText(h: EditText, m: EditText, hourPicker: NumberPicker, mnPicker: NumberPicker) {
        // Empty or non-numeric text becomes 0, and values out of range are clamped, so a typed 75
        // in minutes becomes 59.
        val hh = h.text.toString().toIntOrNull()?.coerceIn(0, 23) ?: 0
        val mm = m.text.toString().toIntOrNull()?.coerceIn(0, 59) ?: 0
        hourPicker.value = hh; mnPicker.value = mm
    }

    private fun paintAuto(a: Activity, autoSwitch: Switch, autoStatus: TextView) {
        // Reads the stored auto-sleep flag so the switch and its label match it when the dialog
        // opens.
        val on = PlayerPrefs.autoSleep(a)
        autoSwitch.isChecked = on
        autoStatus.text = if (on) "已开启" else "已关闭"
    }
}

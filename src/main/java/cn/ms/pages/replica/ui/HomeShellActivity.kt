/*
 * An activity whose only job is to show the HomeShell composable full screen inside LongniuTheme.
 */
package cn.ms.pages.replica.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.ms.pages.replica.ui.theme.LongniuTheme

/** HomeShell 的宿主：整屏显示「此应用内所有功能」。 */
class HomeShellActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LongniuTheme { HomeShell() } }
    }
}

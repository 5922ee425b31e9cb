/*
 * Draws a home screen with a top bar, a bottom navigation bar and a scrolling list of feature
 * cards. One remembered tab value sets the title, the highlighted navigation item and the list
 * contents. The RECOMMEND tab shows a heading, the widget features, a second heading and then the
 * general features. Every other tab shows only the general features. Tapping a card passes that
 * feature to the context's launchFeature.
 */
package cn.ms.pages.replica.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeShell() {
    // The tab starts at HOME, and this plain remember keeps it across recompositions but not
    // across a configuration change. Setting it recomposes the title, the selected navigation item
    // and the list together.
    var tab by remember { mutableStateOf(Tab.HOME) }
    // LocalContext can only be read during composition, so it is captured here for the
    // non-composable click lambdas below.
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (tab) {
                            // This when is an expression over Tab, so adding a Tab entry will not
                            // compile until a title is added here and an icon is added in iconOf.
                            Tab.HOME -> "此应用内所有功能"
                            Tab.RECOMMEND -> "推荐"
                            Tab.RECORD -> "记录"
                            Tab.ACCOUNT -> "账户"
                        },
                    )
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // Navigation items follow the declaration order of Tab.entries, and an item is
                // selected only when it equals the current tab.
                Tab.entries.forEach { item ->
                    NavigationBarItem(
                        selected = tab == item,
                        onClick = { tab = item },
                        icon = { Icon(iconOf(item), contentDescription = item.label) },
                        label = { Text(item.label) },
                    )
                }
            }
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // HOME, RECORD and ACCOUNT all list the same general features, so the list looks the
            // same on those tabs.
            when (tab) {
                Tab.HOME,
                Tab.RECORD,
                Tab.ACCOUNT,
                -> items(generalFeatureItems) { feature ->
                    FeatureRow(feature = feature, onClick = { context.launchFeature(feature) })
                }

                // For example, 2 widget features and 3 general features give 7 list entries: a
                // heading, 2 cards, another heading and 3 cards.
                Tab.RECOMMEND -> {
                    item {
                        Text("小部件")
                    }
                    items(widgetFeatureItems) { feature ->
                        FeatureRow(feature = feature, onClick = { context.launchFeature(feature) })
                    }
                    item {
                        Text("常用")
                    }
                    items(generalFeatureItems) { feature ->
                        FeatureRow(feature = feature, onClick = { context.launchFeature(feature) })
                    }
                }
            }
        }
    }
}

/**
 * Maps each tab to a filled Material icon, and the navigation bar uses it for both the icon and
 * its content description label.
 */
@Composable
private fun iconOf(tab: Tab) =
    when (tab) {
        Tab.HOME -> Icons.Filled.Home
        Tab.RECOMMEND -> Icons.Filled.Star
        Tab.RECORD -> Icons.Filled.List
        Tab.ACCOUNT -> Icons.Filled.Person
    }

@Composable
private fun FeatureRow(feature: Feature, onClick: () -> Unit) {
    // The whole card is the click target, and it calls the onClick lambda passed in by HomeShell.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The column fills the row so both lines of text start at the left edge. The title is
            // drawn at 16sp medium weight and the subtitle at 12sp in grey beneath it.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(feature.title, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text(feature.subtitle, color = Color(0xFF8A8A8A), fontSize = 12.sp)
            }
        }
    }
}

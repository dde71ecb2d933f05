/*
 * Builds a navigation bar with one item for each MainTab entry, each with a label in the current
 * language and a fixed icon. The item matching activeTab is drawn selected. A tap only reports its
 * tab through onSelectTab and leaves the actual switch to the caller.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.ui.design.languageFont
import com.example.ui.screens.tr
import com.example.ui.viewmodel.MainTab

/** The hub's three tabs. */
@Composable
fun QuizBottomNavigation(activeTab: MainTab, currentLanguage: String, onSelectTab: (MainTab) -> Unit) {
    NavigationBar {
        // Items follow the enum's declaration order, so reordering MainTab reorders the bar.
        MainTab.entries.forEach { tab ->
            val label = when (tab) {
                // Neither when block has an else branch, so a new MainTab entry will not compile
                // until it has both a label and an icon here.
                MainTab.HOME -> tr(currentLanguage, "Home", "ہوم", "होम")
                MainTab.HISTORY -> tr(currentLanguage, "History", "تاریخچہ", "इतिहास")
                MainTab.PROFILE -> tr(currentLanguage, "Profile", "پروفائل", "प्रोफ़ाइल")
            }
            NavigationBarItem(
                selected = tab == activeTab,
                onClick = { onSelectTab(tab) },
                icon = {
                    Icon(
                        when (tab) {
                            MainTab.HOME -> Icons.Default.Home
                            MainTab.HISTORY -> Icons.Default.History
                            MainTab.PROFILE -> Icons.Default.Person
                        },
                        contentDescription = null,
                    )
                },
                label = { Text(label, fontFamily = languageFont(currentLanguage)) },
            )
        }
    }
}

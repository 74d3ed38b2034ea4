/*
 * Maps each main tab to its Bengali label, icon and test tag through when expressions with no else
 * branch, so adding a tab forces new branches.
 */
package com.ixdevia.student.spike.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.ui.icons.BlIcons

/** Label, icon and test tag for each bottom-navigation tab. */
object BottomNavItems {
    fun label(tab: MainTab): String =
        when (tab) {
            MainTab.Book -> "বই"
            MainTab.Map -> "ম্যাপ"
            MainTab.Exam -> "পরীক্ষা"
        }

    fun icon(tab: MainTab): ImageVector =
        when (tab) {
            MainTab.Book -> BlIcons.bookOpen
            MainTab.Map -> BlIcons.target
            MainTab.Exam -> BlIcons.clipboardCheck
        }

    /**
     * The tag lowercases the enum name, so Map gives nav-map.
     */
    fun tag(tab: MainTab): String = "nav-${tab.name.lowercase()}"
}

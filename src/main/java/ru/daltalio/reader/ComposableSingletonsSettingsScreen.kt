/*
 * Supplies two back-arrow icon lambdas, one for settings and one for notifications, each stored
 * once and returned by its getter. They render identically, with the same accessibility
 * description, but are separate instances.
 */
package ru.daltalio.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsScreen {
    private val settingsBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "К профилю"
        )
    }

    private val notificationsBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "К профилю"
        )
    }

    /**
     * Each call returns the same stored lambda.
     */
    fun getSettingsBackIcon(): @Composable () -> Unit = settingsBackIcon

    fun getNotificationsBackIcon(): @Composable () -> Unit = notificationsBackIcon
}

/*
 * Holds two fixed Russian labels as shared lambdas, each created once because they are vals on an
 * object.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPushPanelKt {
    /**
     * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material3 button
     * content.
     */
    internal val notificationSettingsLabel: @Composable RowScope.() -> Unit = { Text("Настройки уведомлений Android") }

    internal val reconnectLabel: @Composable RowScope.() -> Unit = { Text("Повторить подключение") }
}

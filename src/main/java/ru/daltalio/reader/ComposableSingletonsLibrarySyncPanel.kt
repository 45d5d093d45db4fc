/*
 * Holds two shared composable text labels for the library sync panel, one for merging texts and
 * one for deciding later. Each wraps a RowScope lambda in composableLambdaInstance with a fixed
 * key and tracked = false, then casts it to Function3<RowScope, Composer, Int, Unit>.
 */
@file:Suppress("ktlint:standard:filename")

package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas for LibrarySyncPanel.kt, keyed by their Compose group keys.
@OptIn(ComposeCompilerApi::class)
@Suppress(
    "unused",
    "UNCHECKED_CAST",
    "ktlint:standard:property-naming",
    "ktlint:standard:function-naming",
    "ktlint:standard:function-signature",
    "ktlint:standard:function-expression-body",
    "ktlint:standard:max-line-length",
)
object ComposableSingletonsLibrarySyncPanel {

    internal val mergeTextsLabel = composableLambdaInstance(
        key = -1301702931,
        tracked = false,
        @Composable { scope: RowScope ->
            Text("Объединить тексты")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Like mergeTextsLabel, this label ignores its scope parameter and has its own key.
     */
    internal val decideLaterLabel = composableLambdaInstance(
        key = -211141271,
        tracked = false,
        @Composable { scope: RowScope ->
            Text("Решить позже")
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}

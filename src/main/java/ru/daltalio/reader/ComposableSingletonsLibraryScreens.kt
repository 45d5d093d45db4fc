/*
 * Holds single shared instances of fixed composable content for the library screens: two
 * back-arrow icons, a hint line for the downloads list, four button labels and a dialog title.
 * Each property passes a lambda to composableLambdaInstance with a numeric key and tracked =
 * false. It then casts the result to the plain function type Compose invokes, which takes the
 * Composer and an Int of change flags. Content without a receiver becomes Function2<Composer, Int,
 * Unit>, while RowScope or LazyItemScope content becomes Function3 with the scope first. The
 * entries share no state, and each one is built when the object is first initialized.
 */
@file:Suppress("ktlint:standard:filename")

package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas for LibraryScreens.kt, keyed by their Compose group keys.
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
/**
 * None of the lambdas captures outside values, so one instance per property can serve every
 * caller.
 */
object ComposableSingletonsLibraryScreens {

    // -----------------------
    // Icons
    // -----------------------

    internal val shelfBackIcon = composableLambdaInstance(
        key = -1073317955,
        tracked = false,
        @Composable {
            // The content is the same as in downloadsBackIcon, with "Назад" (Back) as the
            // accessibility description, but it has its own key and instance.
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Назад"
            )
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * This is a separate copy of the back icon, so editing it leaves shelfBackIcon unchanged.
     */
    internal val downloadsBackIcon = composableLambdaInstance(
        key = 768536492,
        tracked = false,
        @Composable {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Назад"
            )
        }
    ) as Function2<Composer, Int, Unit>

    // -----------------------
    // List hint
    // -----------------------

    internal val downloadsHintItem = composableLambdaInstance(
        key = 738616810,
        tracked = false,
        @Composable { scope: LazyItemScope ->
            Text("Откройте карточку произведения и выберите «Скачать для чтения без интернета».")
        }
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    // -----------------------
    // Download buttons
    // -----------------------

    internal val stopDownloadLabel = composableLambdaInstance(
        key = 1763351228,
        tracked = false,
        @Composable { scope: RowScope ->
            Text("Остановить загрузку")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The scope parameter is never read and only gives the lambda its RowScope-first Function3
     * shape.
     */
    internal val resumeDownloadLabel = composableLambdaInstance(
        key = -1963030348,
        tracked = false,
        @Composable { scope: RowScope ->
            Text("Продолжить загрузку")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This button text differs from deleteDownloadTitle only by the question mark, and the two use
     * different keys and function types.
     */
    internal val deleteDownloadLabel = composableLambdaInstance(
        key = 1786361305,
        tracked = false,
        @Composable { scope: RowScope ->
            Text("Удалить загрузку")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This short label is typed for RowScope like the other button labels.
     */
    internal val keepDownloadLabel = composableLambdaInstance(
        key = 670393179,
        tracked = false,
        @Composable { scope: RowScope ->
            Text("Оставить")
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    // -----------------------
    // Dialog title
    // -----------------------

    internal val deleteDownloadTitle = composableLambdaInstance(
        key = 1606836640,
        tracked = false,
        @Composable {
            // The title has no scope parameter, so it is cast to Function2 rather than Function3.
            Text("Удалить загрузку?")
        }
    ) as Function2<Composer, Int, Unit>
}

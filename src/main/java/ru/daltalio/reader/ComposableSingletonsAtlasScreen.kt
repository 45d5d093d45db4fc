/*
 * Holds fixed composable lambdas as values on one object, so callers reuse the same instance
 * rather than building a new lambda on each recomposition. Each value draws one Text from a
 * Unicode-escaped literal and reads no state or parameters.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, capture-free composable lambdas used by the atlas screen.
internal object ComposableSingletonsAtlasScreen {

    /**
     * Has no receiver, so it fits a plain composable slot.
     */
    internal val findRegionLabel: @Composable () -> Unit = {
        Text("\u041d\u0430\u0439\u0442\u0438 \u0440\u0435\u0433\u0438\u043e\u043d")
    }

    /**
     * The RowScope receiver lets this fill row-content slots; the body itself never uses the
     * receiver.
     */
    internal val allRegionsLabel: @Composable RowScope.() -> Unit = {
        Text("\u2190 \u0412\u0441\u0435 \u0440\u0435\u0433\u0438\u043e\u043d\u044b")
    }

    internal val biographySourceLabel: @Composable RowScope.() -> Unit = {
        Text("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u0431\u0438\u043e\u0433\u0440\u0430\u0444\u0438\u0438 \u2197")
    }

    /**
     * The only member with a modifier: 20.dp vertical padding adds 20 dp above and 20 dp below the
     * text, 40 dp in all.
     */
    internal val noAuthorsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "\u0421\u0432\u0435\u0434\u0435\u043d\u0438\u044f \u043e\u0431 \u0430\u0432\u0442\u043e\u0440\u0430\u0445 \u044d\u0442\u043e\u0433\u043e \u0440\u0435\u0433\u0438\u043e\u043d\u0430 \u043f\u043e\u043a\u0430 \u043d\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u044b.",
            modifier = Modifier.padding(vertical = 20.dp),
        )
    }

    /**
     * Changing this receiver type would break call sites that expect RowScope content.
     */
    internal val zoomOutLabel: @Composable RowScope.() -> Unit = {
        Text("\u0423\u043c\u0435\u043d\u044c\u0448\u0438\u0442\u044c")
    }

    internal val zoomInLabel: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0432\u0435\u043b\u0438\u0447\u0438\u0442\u044c")
    }

    internal val resetMapLabel: @Composable RowScope.() -> Unit = {
        Text("\u0421\u0431\u0440\u043e\u0441")
    }
}

/*
 * Keeps composable lambdas that each draw one Text with a fixed escaped string and take no
 * parameters. As vals of a singleton object they are built once, and every read returns the same
 * instance, so callers get stable lambda references.
 */
package ru.daltalio.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAtlasScreenKt {
  /**
   * Unlike the others, this lambda has no receiver, so it fits slots where no RowScope or
   * LazyItemScope is available.
   */
  internal val findRegionLabel: @Composable () -> Unit = {
    Text("\u041d\u0430\u0439\u0442\u0438 \u0440\u0435\u0433\u0438\u043e\u043d")
  }

  /**
   * The RowScope receiver lets it be passed as Row-scoped slot content; the scope itself is not
   * used inside.
   */
  internal val allRegionsLabel: @Composable RowScope.() -> Unit = {
    Text("\u2190 \u0412\u0441\u0435 \u0440\u0435\u0433\u0438\u043e\u043d\u044b")
  }

  internal val biographySourceLabel: @Composable RowScope.() -> Unit = {
    Text("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u0431\u0438\u043e\u0433\u0440\u0430\u0444\u0438\u0438 \u2197")
  }

  // Shown when the selected region has no author entries yet
  internal val noAuthorsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
      "\u0421\u0432\u0435\u0434\u0435\u043d\u0438\u044f \u043e\u0431 \u0430\u0432\u0442\u043e\u0440\u0430\u0445 \u044d\u0442\u043e\u0433\u043e \u0440\u0435\u0433\u0438\u043e\u043d\u0430 \u043f\u043e\u043a\u0430 \u043d\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u044b.",
      Modifier.padding(vertical = 20.dp)
    )
  }

  /**
   * No Modifier is given here, unlike the empty-list item, so the size comes entirely from the
   * enclosing slot.
   */
  internal val zoomOutLabel: @Composable RowScope.() -> Unit = {
    Text("\u2212")
  }

  internal val zoomInLabel: @Composable RowScope.() -> Unit = {
    Text("+")
  }

  internal val resetMapLabel: @Composable RowScope.() -> Unit = {
    Text("\u0421\u0431\u0440\u043e\u0441")
  }
}

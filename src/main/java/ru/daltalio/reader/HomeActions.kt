/*
 * Defines the home screen's action buttons: a plain outlined button and a larger mood-discovery
 * button that sweeps a highlight along its border. The discovery button keeps three state flags,
 * resumed, enabled and visible, fed by a lifecycle observer, a settings observer and layout
 * callbacks. A keyed coroutine drives an Animatable from those flags, and the draw phase reads
 * that Animatable to paint the moving highlight. Whether motion is allowed is decided by
 * homeMotionAllowed, which is checked when observers fire and again before each sweep.
 */
package ru.daltalio.reader

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Outlined button with a transparent fill and a slightly translucent primary-coloured border, at
 * least 48dp tall, with the label centred.
 */
@Composable
internal fun HomeActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.Transparent),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
    ) {
        Text(label, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun MoodDiscoveryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // The composition's context must be a ComponentActivity, since its lifecycle and content
    // resolver are used directly.
    val owner = context as ComponentActivity
    val lifecycle = owner.lifecycle
    // Seeded from the current lifecycle state so the first composition is correct before any
    // lifecycle event arrives.
    var resumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    var enabled by remember { mutableStateOf(homeMotionAllowed(context)) }
    var visible by remember { mutableStateOf(false) }
    // Starts at -0.25, outside the -0.2 to 1.2 window checked in the draw step, so nothing is
    // drawn until a sweep begins.
    val progress = remember { Animatable(-0.25f) }

    // Keyed on lifecycle and context so both registrations are torn down and redone together if
    // either changes.
    DisposableEffect(lifecycle, context) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            enabled = homeMotionAllowed(context)
        }
        // Main-looper handler so onChange writes the Compose state on the main thread.
        val observerHandler = Handler(Looper.getMainLooper())
        // Re-evaluates whether motion is allowed when the system animator scale changes.
        val animatorObserver = object : ContentObserver(observerHandler) {
            override fun onChange(selfChange: Boolean) {
                enabled = homeMotionAllowed(context)
            }
        }
        lifecycle.addObserver(observer)
        owner.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            animatorObserver,
        )
        // Removes both registrations so neither observer outlives the composition.
        onDispose {
            lifecycle.removeObserver(observer)
            owner.contentResolver.unregisterContentObserver(animatorObserver)
        }
    }

    // Sweeps a highlight along the border every few seconds while the button is resumed, visible and motion is allowed.
    LaunchedEffect(resumed, enabled, visible) {
        // Resets first so that when a key changes mid-sweep, a partly drawn highlight is hidden,
        // because -0.25 falls below the -0.2 draw threshold.
        progress.snapTo(-0.25f)
        if (!resumed || !enabled || !visible) return@LaunchedEffect
        while (isActive) {
            delay(5_000)
            // Rechecked before each sweep because power-save changes do not trigger either
            // observer. Setting enabled to false changes a key, so the effect restarts and returns
            // early until an observer enables it again.
            if (!homeMotionAllowed(context)) {
                enabled = false
                break
            }
            // Linear 1.8s sweep over a range of 1.5. Only the part between -0.2 and 1.2 is drawn,
            // about 1.68s, so each cycle is roughly 6.8s including the 5s wait.
            progress.animateTo(1.25f, animationSpec = tween(durationMillis = 1_800, easing = LinearEasing))
            progress.snapTo(-0.25f)
        }
    }

    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 64.dp)
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.boundsInWindow()
                val width = bounds.width
                val height = bounds.height
                val viewHeight = view.height.toFloat()
                // Visible only when the bounds have size and overlap the view vertically, so the
                // animation pauses once the button is scrolled off screen.
                visible = width > 0f && height > 0f && bounds.bottom > 0f && bounds.top < viewHeight
            }
            .drawWithContent {
                drawContent()
                val position = progress.value
                // Repeats the state checks so a frame drawn after a flag drops shows no highlight,
                // even before the coroutine resets progress.
                if (resumed && enabled && visible && position > -0.2f && position < 1.2f) {
                    val strokeWidth = 1.5.dp.toPx()
                    val bandWidth = size.width * 0.17f
                    // Worked example: for a 300px-wide button at position 0.5, center is 150 and
                    // bandWidth is 51. The gradient runs from x=99 to x=201 and slopes down to 45%
                    // of the height.
                    val center = size.width * position
                    val shimmer = Brush.linearGradient(
                        colorStops = arrayOf(
                            0.0f to Color.Transparent,
                            0.50f to Color(0xFFFFF4D7).copy(alpha = 0.78f),
                            1.0f to Color.Transparent,
                        ),
                        start = Offset(center - bandWidth, 0f),
                        end = Offset(center + bandWidth, size.height * 0.45f),
                    )
                    // A stroke is centred on its path, so insetting by half its width keeps it
                    // inside the bounds. Reducing the radius by the same amount keeps the curve
                    // aligned with the 24dp shape.
                    val inset = strokeWidth / 2f
                    drawRoundRect(
                        brush = shimmer,
                        topLeft = Offset(inset, inset),
                        size = Size(size.width - strokeWidth, size.height - strokeWidth),
                        cornerRadius = CornerRadius(24.dp.toPx() - inset, 24.dp.toPx() - inset),
                        style = Stroke(width = strokeWidth),
                    )
                }
            },
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color(0xFF284C40),
            contentColor = Color(0xFFFAF4E8),
        ),
        border = BorderStroke(1.5.dp, Color(0xFFCFBE99)),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("⚔", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.width(10.dp))
            // The weight lets the text column take the remaining width, so long text is ellipsized
            // instead of pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                Text("Найти мой дар", style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                Text("Оракул", style = MaterialTheme.typography.bodySmall, color = Color(0xFFF4B5DC), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Motion is allowed only when the animator duration scale is above zero (it defaults to 1 if
 * unset) and power-save mode is off. A missing PowerManager counts as power save being off.
 */
private fun homeMotionAllowed(context: Context): Boolean {
    val animatorScale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    return animatorScale > 0f && !(context.getSystemService(PowerManager::class.java)?.isPowerSaveMode ?: false)
}

/*
 * Measures how long a reading position stays on screen while the activity is resumed and its
 * content is loaded, and adds the elapsed milliseconds to ReadingStats. Remembered state holds the
 * start timestamp and the position being timed. The lifecycle observer and the polling effect both
 * call flush, which takes and clears that state before recording, so each interval is counted
 * once. Intervals are recorded every five seconds, on pause, on disposal, and whenever the load
 * state, resume state or the position's slug, mode or run changes.
 */
package ru.daltalio.reader

import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

@Composable
fun ReadingTimer(
    position: ReadingPosition,
    loaded: Boolean,
    stats: ReadingStats,
) {
    // Without a ComponentActivity there is no lifecycle to observe, so nothing is timed.
    val activity = LocalActivity.current as? ComponentActivity ?: return
    // The running loop reads the latest position through this without restarting when other
    // position fields change.
    val currentPosition by rememberUpdatedState(position)
    val currentLoaded by rememberUpdatedState(loaded)
    // Only the initial value comes from the current lifecycle state; the observer updates it
    // later, and each change restarts the LaunchedEffect.
    val resumed = remember { mutableStateOf(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    // Zero means no interval is running, and flush records nothing then.
    val startedAt = remember { mutableLongStateOf(0L) }
    val sessionPosition = remember { mutableStateOf<ReadingPosition?>(null) }

    DisposableEffect(position.slug, position.mode, position.run) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                flush(startedAt, sessionPosition, stats)
                resumed.value = false
            }
            if (event == Lifecycle.Event.ON_RESUME) {
                resumed.value = true
            }
        }
        activity.lifecycle.addObserver(observer)
        onDispose {
            flush(startedAt, sessionPosition, stats)
            activity.lifecycle.removeObserver(observer)
        }
    }

    // A restart cancels the previous loop, and the flush below closes that loop's open interval
    // first.
    LaunchedEffect(loaded, resumed.value, position.slug, position.mode, position.run) {
        flush(startedAt, sessionPosition, stats)
        if (!loaded || !resumed.value) return@LaunchedEffect
        sessionPosition.value = currentPosition
        startedAt.longValue = SystemClock.elapsedRealtime()
        while (true) {
            // Each tick records about 5000 ms and starts a new interval at the current position.
            delay(5_000)
            flush(startedAt, sessionPosition, stats)
            sessionPosition.value = currentPosition
            startedAt.longValue = SystemClock.elapsedRealtime()
        }
    }
}

private fun flush(
    startedAt: MutableLongState,
    sessionPosition: MutableState<ReadingPosition?>,
    stats: ReadingStats,
) {
    val started = startedAt.longValue
    startedAt.longValue = 0L
    val position = sessionPosition.value
    sessionPosition.value = null
    // The state is cleared before this check, so a second flush, such as pause followed by
    // dispose, records nothing.
    if (started <= 0L || position == null) return
    // Any exception from addTime is discarded here.
    runCatching {
        // A single measured interval is capped at one day.
        stats.addTime(
            position,
            (SystemClock.elapsedRealtime() - started).coerceIn(0L, 86_400_000L),
        )
    }
}

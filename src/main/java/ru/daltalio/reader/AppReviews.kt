/*
 * Asks RuStore for its in-app review flow once the user has read enough, tracking whether the
 * activity is resumed. A lifecycle observer keeps a resumed flag current, and a launched effect
 * keyed on enabled, resumed and stats waits, measures reading days and active time, checks them
 * with reviewEligible, records the attempt and requests the flow. The success callback checks the
 * conditions again before launching.
 */
package ru.daltalio.reader

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import ru.rustore.sdk.review.RuStoreReviewManagerFactory

@Composable
internal fun AppReviewPrompt(store: ReadingStore, stats: ReadingStats?, enabled: Boolean) {
    val context = LocalContext.current
    val activity = LocalActivity.current as? ComponentActivity ?: return
    // Seeded from the current state so that, inside an already resumed activity, the effect can
    // start without waiting for a lifecycle event.
    var resumed by remember { mutableStateOf(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    // The asynchronous callback needs the latest enabled value, not the one captured when this
    // effect started.
    val active = rememberUpdatedState(enabled)
    var composing by remember { mutableStateOf(true) }
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, _ -> resumed = activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        activity.lifecycle.addObserver(observer)
        onDispose {
            // Cleared on dispose so that a late review-flow result does not launch after the
            // prompt has left composition.
            composing = false
            activity.lifecycle.removeObserver(observer)
        }
    }
    // A change to any of these keys cancels the running effect, including its delay, and restarts
    // it.
    LaunchedEffect(enabled, resumed, stats) {
        if (!enabled || !resumed || stats == null) return@LaunchedEffect
        // Only 15 uninterrupted seconds with unchanged keys reach the check.
        delay(15_000)
        val now = System.currentTimeMillis()
        val entries = stats.entries()
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        // Distinct calendar days on which any reading took place
        val days = entries.filter { it.activeMillis > 0 }
            .flatMap { listOf(formatter.format(Date(it.startedAt)), formatter.format(Date(it.lastReadAt))) }
            .distinct()
            .size
        // A missing or unparsable value counts as 0, meaning no earlier attempt.
        val lastAttempt = store.setting("review:last-attempt", "0").toLongOrNull() ?: 0L
        val activeTime = entries.sumOf { it.activeMillis }
        // For example, 3 days, 1,800,000 ms and last attempt 0 pass; an attempt 10 days ago
        // returns here.
        if (!reviewEligible(days, activeTime, lastAttempt, now)) return@LaunchedEffect
        val manager = RuStoreReviewManagerFactory.create(context)
        // Saved before the request, so a failed or unshown flow still starts the 30-day wait.
        store.setting("review:last-attempt", now.toString(), true)
        manager.requestReviewFlow()
            .addOnSuccessListener { info ->
                // Only show the flow if the prompt is still on screen, enabled and the activity is resumed
                if (!composing || !active.value || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@addOnSuccessListener
                manager.launchReviewFlow(info).addOnSuccessListener {}.addOnFailureListener {}
            }
            .addOnFailureListener {}
    }
}

// At least 3 reading days, 30 minutes of reading, and 30 days since the previous attempt
internal fun reviewEligible(readingDays: Int, activeMillis: Long, lastAttempt: Long, now: Long): Boolean =
    readingDays >= 3 && activeMillis >= 30 * 60_000 && (lastAttempt == 0L || now >= lastAttempt && now - lastAttempt >= 30L * 24 * 60 * 60_000)

// Stand-in for the RuStore review SDK (the SDK is not served here): the flow is granted and shown
// at once, with nothing drawn.
package ru.rustore.sdk.review

import android.content.Context
import ru.rustore.sdk.core.tasks.Task

class ReviewInfo internal constructor()

class RuStoreReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Task.success(ReviewInfo())
    fun launchReviewFlow(info: ReviewInfo): Task<Unit> = Task.success(Unit)
}

object RuStoreReviewManagerFactory {
    fun create(context: Context) = RuStoreReviewManager()
}

// Stand-in for the RuStore push client (the SDK is not served here): push is always available.
package ru.rustore.sdk.pushclient

import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.Task

object RuStorePushClient {
    fun checkPushAvailability(): Task<FeatureAvailabilityResult> = Task.success(FeatureAvailabilityResult.Available)
}

// Stand-in for the RuStore push client (the SDK is not served here): push is always available and
// topic subscriptions succeed at once.
package ru.rustore.sdk.pushclient

import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult
import ru.rustore.sdk.core.tasks.Task

object RuStorePushClient {
    fun checkPushAvailability(): Task<FeatureAvailabilityResult> = Task.success(FeatureAvailabilityResult.Available)
    fun subscribeToTopic(topic: String): Task<Unit> = Task.success(Unit)
    fun unsubscribeFromTopic(topic: String): Task<Unit> = Task.success(Unit)
}

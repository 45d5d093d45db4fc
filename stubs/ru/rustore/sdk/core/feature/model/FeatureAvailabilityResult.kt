// Stand-in for the RuStore SDK's feature availability result (the SDK is not served here).
package ru.rustore.sdk.core.feature.model

sealed class FeatureAvailabilityResult {
    object Available : FeatureAvailabilityResult()
    class Unavailable(val cause: Throwable) : FeatureAvailabilityResult()
}

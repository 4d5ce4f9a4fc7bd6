/*
 * Forwards a click id to the resolver's suspending click-match submission.
 */
package io.elbevia.sdk.core.internal

internal class ClickMatchSubmitter(private val owner: TrackingResolver) {
    suspend operator fun invoke(clickId: String) {
        owner.submitClickMatch(clickId)
    }
}

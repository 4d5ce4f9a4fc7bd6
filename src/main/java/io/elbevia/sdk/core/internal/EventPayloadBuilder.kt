/*
 * Extends the base payload from BaseEvent with a nested "event" map describing one tracked event.
 * The parent's fields are collected first, then the event's name, stored count, type and any
 * optional extras are added under a single key.
 */
package io.elbevia.sdk.core.internal

import android.content.Context
import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.models.WTParam

internal class EventPayloadBuilder(
    context: Context,
    private val event: WTEvent?,
    private val storage: PreferenceStore
) : BaseEvent(context, storage) {
    override suspend fun collectFields(
        includeSensors: Boolean
    ): HashMap<String, Any?> {
        assert(event != null)
        // A null event fails here with a NullPointerException, so this builder only works when
        // constructed with an event.
        val inputEvent = event!!
        val allFields = super.collectFields(includeSensors)
        val eventData = HashMap<String, Any?>()
        eventData["event_name"] = inputEvent.name
        eventData["event_count"] = storage.preferences.getInt(PreferenceKey.EVENT_COUNT.key, 0)
        eventData["event_type"] = inputEvent.type.name.lowercase()
        inputEvent.params?.let { params: Map<String, WTParam> ->
            eventData["event_params"] = params.mapValues { it.value.valueItem }
        }
        inputEvent.currency?.let { eventData["currency"] = it.name }
        inputEvent.revenue?.let { eventData["revenue"] = it }

        allFields["event"] = eventData
        return allFields
    }


}

/*
 * The kinds of request the SDK sends; each one's default endpoint path is its WTConfigEndpoints
 * key.
 */
package io.elbevia.sdk.core.internal

enum class RecordType(private val path: String) {
    SDK_CLICKS("sdk_clicks"),
    SESSIONS("sessions"),
    PUSH_TOKENS("push_tokens"),
    PACKAGE_INFOS("package_infos"),
    ATTRIBUTIONS("attributions"),
    EVENTS("events"),
    SCREENS("screens"),
    CLICK_MATCH("click_matches"),
    DEFERRED_LOOKUP("deferred_lookups"),
    HEARTBEAT("heartbeats"),
    AUTH("auth");

    fun path(): String = path
}

typealias RequestType = RecordType

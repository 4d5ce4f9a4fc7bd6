package io.elbevia.sdk.core.internal

import com.google.gson.reflect.TypeToken

/** Gson type of the legacy request queue: a list of [RequestRecord]. */
class RequestListTypeToken : TypeToken<List<RequestRecord>>()

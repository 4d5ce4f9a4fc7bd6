/*
 * Gson adapter that writes a WTStoreName as its plain string value, or as JSON null, and reads it
 * back through WTStoreName.fromString.
 */
package io.elbevia.sdk.core.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class WTStoreNameTypeAdapter : TypeAdapter<WTStoreName>() {
    override fun write(out: JsonWriter, value: WTStoreName?) {
        if (value == null) {
            out.nullValue()
        } else {
            // Custom values are written trimmed, so they read back as trimmed Custom names.
            out.value(value.value)
        }
    }

    override fun read(input: JsonReader): WTStoreName {
        val stringValue = input.nextString()
        return WTStoreName.fromString(stringValue!!)
    }
}

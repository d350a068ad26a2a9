/*
 * Registered in GsonUtil's Gson, where enums implementing IntValueEnum travel as bare numbers
 * instead of constant names.
 */
package com.ralrano.rn.payment.api.enums

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * (De)serialises enums that implement [IntValueEnum] by their int value; an unknown value is a
 * parse error. Other types are left to Gson.
 */
class IntEnumTypeAdapterFactory : TypeAdapterFactory {

    interface IntValueEnum {
        val value: Int
    }

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val raw = type.rawType
        // Returning null lets Gson fall back to its own adapter, so plain enums keep using their
        // names.
        if (!raw.isEnum || !IntValueEnum::class.java.isAssignableFrom(raw)) return null
        // Built once per enum type: for AviaPaymentLogMode this maps 0 to RELEASE and 1 to DEBUG;
        // if two constants shared a value, the last one would win.
        val byValue = (raw.enumConstants as Array<*>).associateBy { (it as IntValueEnum).value }
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                if (value == null) out.nullValue() else out.value((value as IntValueEnum).value)
            }

            @Suppress("UNCHECKED_CAST")
            override fun read(reader: JsonReader): T? {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return null
                }
                val value = reader.nextInt()
                // For AviaPaymentEnvironment, 2 reads as Staging, while 4 throws "unknown
                // AviaPaymentEnvironment value 4".
                return byValue[value] as T?
                    ?: throw JsonParseException("unknown ${raw.simpleName} value $value")
            }
        }
    }
}

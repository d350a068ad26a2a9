package com.ralrano.rn.payment.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.ralrano.rn.payment.api.enums.IntEnumTypeAdapterFactory

class GsonUtil {
    companion object {
        private val gson: Gson = GsonBuilder()
            .registerTypeAdapterFactory(IntEnumTypeAdapterFactory())
            .create()

        /** Empty or null JSON is an error too, so callers always get an object. */
        fun <T> fromJson(json: String?, clazz: Class<T>): T =
            gson.fromJson(json, clazz) ?: throw JsonParseException("no ${clazz.simpleName} in json")

        fun toJson(src: Any): String = gson.toJson(src)
    }
}

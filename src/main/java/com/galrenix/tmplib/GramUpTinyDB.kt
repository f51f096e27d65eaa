/*
 * Saves a list of Compatibility.NamesComp as one JSON string per key in a private preferences
 * file, and getListObject reads it back from the same key into a new ArrayList.
 */
package com.galrenix.tmplib

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Keeps lists of compatibility results as JSON in SharedPreferences. */
class GramUpTinyDB(context: Context) {
    private val preferences = context.getSharedPreferences("GramUpTinyDB", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getListObject(key: String): ArrayList<Compatibility.NamesComp> {
        // A key that was never written gives an empty list, not null.
        val json = preferences.getString(key, null) ?: return ArrayList()
        // The anonymous TypeToken keeps the generic element type, so Gson builds NamesComp objects
        // rather than plain maps.
        return gson.fromJson(json, object : TypeToken<ArrayList<Compatibility.NamesComp>>() {}.type)
    }

    fun putListObject(key: String, list: ArrayList<Compatibility.NamesComp>) {
        // apply() writes to disk in the background, but a following getListObject already sees the
        // new value.
        preferences.edit().putString(key, gson.toJson(list)).apply()
    }
}

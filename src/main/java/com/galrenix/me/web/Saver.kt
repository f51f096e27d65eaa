/*
 * Keeps a few strings and flags in the private "config" SharedPreferences file, with one save and
 * get pair per key, and each save writes at once through commit. IsSaveUrl mirrors the stored
 * SAVE_URL flag: init loads it, and saveIsSaveUrl updates both the file and the field. The
 * companion holds one shared instance, built from the Context passed to the first get call.
 */
package com.galrenix.me.web

import android.content.Context
import android.content.SharedPreferences

class Saver(val ctx : Context) {
    private val SOURCE_KEY = "SOURCE"
    private val END_URL_KEY = "END_URL"
    private val FIRE_URL_KEY = "FIRE_URL"
    private val SAVE_URL_KEY = "SAVE_URL"
    private val BACK_GROUND_LOAD = "BACK_LOAD"


    /**
     * Cached copy of the SAVE_URL flag; assigning the field directly does not persist it, only
     * saveIsSaveUrl does.
     */
    var IsSaveUrl = false

    init {
        loadIsSaveUrl()
    }

    fun save_source(source: String) {
        val preferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(SOURCE_KEY, source)
        editor.commit()
    }

    fun get_source() : String {
        val preferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
        // A key that was never saved yields the "" default, so callers get an empty string rather
        // than null.
        return preferences.getString(SOURCE_KEY, "") as String
    }

    fun save_fireurl(url: String) {
        val preferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(FIRE_URL_KEY, url)
        editor.commit()
    }

    fun get_fireurl() : String  {
        val preferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
        return preferences.getString(FIRE_URL_KEY, "") as String
    }

    fun save_endurl(url: String) {
        val preferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(END_URL_KEY, url)
        editor.commit()
    }

    fun get_endurl() : String {
        val preferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
        return preferences.getString(END_URL_KEY, "") as String
    }

    fun saveIsSaveUrl(value: Boolean) {
        val preferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putBoolean(SAVE_URL_KEY, value)
        editor.commit()

        // Set alongside the stored flag so readers of IsSaveUrl need not call loadIsSaveUrl again.
        IsSaveUrl = value
    }

    fun loadIsSaveUrl() : Boolean {
        val preferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
        IsSaveUrl = preferences.getBoolean(SAVE_URL_KEY, false)
        return IsSaveUrl
    }

    fun saveIsBackLoad(value: Boolean) {
        val preferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putBoolean(BACK_GROUND_LOAD, value)
        editor.commit()
    }

    fun getIsBackLoad() : Boolean {
        val preferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE)
        return preferences.getBoolean(BACK_GROUND_LOAD, false)
    }

    companion object {
        private var saver: Saver? = null
        /**
         * Later calls ignore their ctx argument and return the instance built from the first
         * caller's Context.
         */
        fun get(ctx: Context): Saver {
            if (saver == null) {
                saver = Saver(ctx)
            }
            return saver as Saver
        }
    }
}

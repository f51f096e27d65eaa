/*
 * Holds name pairs with a percentage, loaded under "LIST" through GramUpTinyDB; check returns a
 * matching pair's stored value, or else picks a random value from 5 to 100, stores it, and returns
 * it.
 */
package com.galrenix.tmplib

import android.content.Context

class Compatibility(val context: Context) {

    private val LIST_TAG = "LIST"
    val tinyDB = GramUpTinyDB(context)
    var ListComps : ArrayList<NamesComp> = tinyDB.getListObject(LIST_TAG)

    fun addToList(el: NamesComp) {
        ListComps.add(el)
        tinyDB.putListObject(LIST_TAG, ListComps)
    }

    fun check(woman: String, man: String) : String {
        ListComps.forEach {
            if(it.name_women == woman && it.name_man == man)
                return it.compatibility
        }

        val compat = (5..100).random().toString()
        addToList(NamesComp(man, woman, compat))
        return compat

    }

    data class NamesComp(
        val name_man: String,
        val name_women: String,
        val compatibility: String
    )


}

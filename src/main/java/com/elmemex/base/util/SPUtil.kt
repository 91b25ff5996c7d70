/*
 * One shared wrapper over the private SharedPreferences file "sp". Its typed getters take
 * defaults, and its setters write asynchronously through apply().
 */
package com.elmemex.base.util

import android.content.Context
import com.elmemex.base.BaseConstant

class SPUtil private constructor() {
    companion object {
        private val instance = SPUtil()
        fun getInstance() = instance
    }

    /**
     * The file is looked up on each access, so this works only after BaseApplication has set the
     * Application.
     */
    private val sp get() = BaseConstant.application.getSharedPreferences("sp", Context.MODE_PRIVATE)

    fun getBoolean(key: String, def: Boolean = false) = sp.getBoolean(key, def)
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun getInt(key: String, def: Int) = sp.getInt(key, def)
    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()
    fun getLong(key: String, def: Long) = sp.getLong(key, def)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
    fun getFloat(key: String, def: Float) = sp.getFloat(key, def)
    fun putFloat(key: String, value: Float) = sp.edit().putFloat(key, value).apply()
    fun getString(key: String): String? = sp.getString(key, null)
    /**
     * Returns def when the key is absent, whereas the one-argument getString returns null.
     */
    fun getString(key: String, def: String): String = sp.getString(key, def) ?: def
    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()
}

/*
 * Holds the home activity class, which must be assigned before anything reads it.
 */
package com.elmemex.base

object Jump {
    lateinit var homeActivityCls: Class<*>
}

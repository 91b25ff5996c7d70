/*
 * A process-wide mutable dbCount value, starting at 0.
 */
package com.elmemex.custom

object Decibel {
    var dbCount = 0f
}

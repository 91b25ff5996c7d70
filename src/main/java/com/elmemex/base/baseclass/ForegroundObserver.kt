/*
 * A single process-wide hideAd flag, false at start.
 */
package com.elmemex.base.baseclass

object ForegroundObserver {
    var hideAd = false
}

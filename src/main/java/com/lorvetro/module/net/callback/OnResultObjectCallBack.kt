/*
 * Result callback for a request: success with code, message, tag and body, or failure.
 */
package com.lorvetro.module.net.callback

abstract class OnResultObjectCallBack<T> {
    abstract fun onSuccess(success: Boolean, code: Int, msg: String?, tag: Any?, response: T?)

    abstract fun onFailure(tag: Any?, e: Exception?)

    abstract fun onCompleted()
}

// Stand-in for the Umeng analytics SDK: records the calls in the log instead of sending them.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    fun onResume(context: Context) = Log.d("MobclickAgent", "onResume ${context.javaClass.simpleName}")
    fun onPause(context: Context) = Log.d("MobclickAgent", "onPause ${context.javaClass.simpleName}")
    fun onEvent(context: Context, event: String) = Log.d("MobclickAgent", "onEvent $event")
}

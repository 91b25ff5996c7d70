/*
 * Presenter base that holds its view and creates its module on the first getModule call.
 */
package com.lorvetro.module.other

abstract class WeatherBasePresenter<M, V : Any> {
    lateinit var view: V
    private var module: M? = null

    abstract fun createModule(): M

    fun getModule(): M = module ?: createModule().also { module = it }
}

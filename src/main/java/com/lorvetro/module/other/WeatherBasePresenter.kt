package com.lorvetro.module.other

import io.reactivex.disposables.Disposable

abstract class WeatherBasePresenter<M, V : Any> {
    lateinit var view: V
    private var module: M? = null

    abstract fun createModule(): M

    fun getModule(): M = module ?: createModule().also { module = it }

    fun detach() {
        (module as? Disposable)?.dispose()
        module = null
    }
}

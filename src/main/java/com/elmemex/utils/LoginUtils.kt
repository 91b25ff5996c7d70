/*
 * Declares the user endpoints as a Retrofit form-post interface and keeps a successful login in
 * SPUtil. loginByMobile and otherLogin replay credentials stored earlier (username/userpwd,
 * openid/logintype) through login. login subscribes on an IO thread and delivers on the main
 * thread. It stores the answer before calling the callback, so callers can read it there.
 */
package com.elmemex.utils

import com.elmemex.base.retrofitnet.HttpUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.bean.UserBean
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface UserService {
    @FormUrlEncoded
    @POST("/user/login")
    fun loginByMobile(@Field("mobile") mobile: String, @Field("password") password: String): Observable<UserBean>

    @FormUrlEncoded
    @POST("/user/otherLogin")
    fun otherLogin(@Field("openid") openid: String, @Field("logintype") loginType: String): Observable<UserBean>

    @FormUrlEncoded
    @POST("/user/delete")
    fun deleteUser(@Field("mobile") mobile: String): Observable<UserBean>

    @FormUrlEncoded
    @POST("/feedback")
    fun feedback(@Field("content") content: String): Observable<UserBean>
}

object LoginUtils {
    /**
     * A getter, so every read calls HttpUtils again instead of holding one service instance.
     */
    val service: UserService get() = HttpUtils.setServiceForIxravoConfig(UserService::class.java)

    fun loginByMobile() = SPUtil.getInstance().run { login(service.loginByMobile(getString("username", ""), getString("userpwd", ""))) }

    fun otherLogin() = SPUtil.getInstance().run { login(service.otherLogin(getString("openid", ""), getString("logintype", ""))) }

    /** Stores the user the server answers with (code 0) and its VIP state; [done] gets the answer, null on failure. */
    fun login(call: Observable<UserBean>, done: (UserBean?) -> Unit = {}) = call.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            if (it.code == 0) {
                SPUtil.getInstance().putString("userbean", Gson().toJson(it))
                // vip above 0 counts as member; 0 or below clears a flag PayActivity may have set
                // locally.
                SPUtil.getInstance().putBoolean("isvip", it.data.vip > 0)
            }
            done(it)
        }, { done(null) })
}

/*
 * A code plus user data: id, username, a vip value and the expiry time as text.
 */
package com.elmemex.bean

class UserBean(val code: Int, val data: Data) {
    class Data(val id: Int, val username: String, val vip: Int, val vipExpireTime: String)
}

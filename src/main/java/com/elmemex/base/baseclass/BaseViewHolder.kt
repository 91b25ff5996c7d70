/*
 * Wraps a RecyclerView item view with typed helpers that find child views by id and set their text
 * or load a drawable through Glide.
 */
package com.elmemex.base.baseclass

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * The caller picks T and it is not checked here, so the requested type must match the view's
     * actual class.
     */
    fun <T : View> getView(@IdRes viewId: Int): T {
        return itemView.findViewById(viewId)
    }

    fun setText(@IdRes viewId: Int, @StringRes stringId: Int) {
        val tv = getView<TextView>(viewId)
        tv.setText(stringId)
    }

    fun setText(@IdRes viewId: Int, text: String) {
        val tv = getView<TextView>(viewId)
        tv.text = text
    }

    fun setImage(@IdRes viewId: Int, @DrawableRes drawableId: Int) {
        val iv = getView<ImageView>(viewId)
        Glide.with(itemView.context).load(drawableId).into(iv)
    }


}

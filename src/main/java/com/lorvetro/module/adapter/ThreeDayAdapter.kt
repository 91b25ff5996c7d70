/*
 * One item_three_day row per FutureDayWeather, showing the day name, weather text, aqi and the
 * min~max temperature in ℃.
 */
package com.lorvetro.module.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.BaseViewHolder
import com.lorvetro.module.R
import com.lorvetro.module.bean.FutureDayWeather

class ThreeDayAdapter(private val context: Context, private val list: List<FutureDayWeather>) : RecyclerView.Adapter<BaseViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BaseViewHolder(LayoutInflater.from(context).inflate(R.layout.item_three_day, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) = list[position].run {
        holder.setText(R.id.day_name, day)
        // weather is nullable; when it or its text is missing, an empty string is shown instead of
        // "null".
        holder.setText(R.id.day_weather, weather?.weather ?: "")
        holder.setText(R.id.day_aqi, aqi)
        holder.setText(R.id.day_temp, "$temperatureMin~$temperatureMax℃")
    }
}

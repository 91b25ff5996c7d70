/*
 * Type 0 rows bind one DecibelInfo each from the caller's list. One type 1 row exists only after
 * setAdView and holds the ad view inside an empty FrameLayout. The play and more buttons pass the
 * row's item to clickProcessing. insert, modification, removed and removedAll change the shared
 * list and send the matching RecyclerView notification; modification and removed find the item by
 * path and do nothing when it is absent.
 */
package com.ixravo.module_decibel.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.BaseViewHolder
import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Rows of [list] in its order, then the ad view (if set) as the last row. */
class HistoryRecyclerViewAdapter(private val list: MutableList<DecibelInfo>) :
    RecyclerView.Adapter<BaseViewHolder>() {

    interface OnClickProcessing {
        fun onPlay(decibelInfo: DecibelInfo)
        fun onModification(decibelInfo: DecibelInfo)
    }

    var clickProcessing: OnClickProcessing? = null
    private var adView: View? = null
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    fun setAdView(view: View) {
        adView = view
        notifyDataSetChanged()
    }

    override fun getItemCount() = list.size + if (adView == null) 0 else 1

    /**
     * Any position at or past list.size is the ad row; getItemCount counts that row only while
     * adView is set.
     */
    override fun getItemViewType(position: Int) = if (position < list.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BaseViewHolder(
        if (viewType == 1) FrameLayout(parent.context)
        else LayoutInflater.from(parent.context).inflate(R.layout.item_decibel_history, parent, false)
    )

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (position >= list.size) {
            (adView?.parent as? ViewGroup)?.removeView(adView)
            (holder.itemView as FrameLayout).addView(adView)
            return
        }
        val info = list[position]
        holder.setText(R.id.remark, info.remark)
        // The duration is shown in whole seconds, e.g. 65 400 ms shows as 65.
        holder.setText(R.id.time, "${dateFormat.format(Date(info.startTime))}  ${info.duration / 1000}秒")
        holder.setText(R.id.values, "平均 %.1f dB  最小 %.1f  最大 %.1f  %s".format(info.avg, info.min, info.max, info.des))
        holder.getView<View>(R.id.play).setOnClickListener { clickProcessing?.onPlay(info) }
        holder.getView<View>(R.id.more).setOnClickListener { clickProcessing?.onModification(info) }
    }

    fun insert(info: DecibelInfo) {
        // New items go in at index 0, so the latest insert is the top row.
        list.add(0, info)
        notifyItemInserted(0)
    }

    fun modification(info: DecibelInfo) {
        val index = list.indexOfFirst { it.path == info.path }.takeIf { it >= 0 } ?: return
        list[index] = info
        notifyItemChanged(index)
    }

    fun removed(info: DecibelInfo) {
        val index = list.indexOfFirst { it.path == info.path }.takeIf { it >= 0 } ?: return
        list.removeAt(index)
        notifyItemRemoved(index)
    }

    fun removedAll() {
        list.clear()
        notifyDataSetChanged()
    }
}

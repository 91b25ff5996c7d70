/*
 * Lists the stored decibel records in reverse of the order the database manager returns them, and
 * keeps that list in step with the database by acting as its change listener. initView reads every
 * record and builds the adapter. It then registers the listener, places an ad container in the
 * list and a banner, and finally wires the click handlers through initListener. Deletions go
 * through the database manager and reach the adapter only through the onDelete and onDeleteAll
 * callbacks, while a remark edit updates the adapter directly. onDestroy unregisters the listener
 * and destroys the ad controller.
 */
package com.ixravo.module_decibel.ui.fragment

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.adapter.HistoryRecyclerViewAdapter
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.ui.activity.PlayRecordingActivity
import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.dialog_modification_decibel.view.*
import kotlinx.android.synthetic.main.dialog_modification_remark.view.*
import kotlinx.android.synthetic.main.fragment_history.*

class HistoryFragment : BaseFragment(), DecibelDBManager.DecibelDBChangeListener {

    private var adController: AdController? = null

    lateinit var historyAdapter: HistoryRecyclerViewAdapter

    private val dbManager = DecibelDBManager.getInstance()

    override fun getLayoutId(): Int = R.layout.fragment_history

    override fun initView() {
        // Setup happens only when getAllDecibel returns a list. asReversed gives a reversed view,
        // so the first record returned is shown last.
        dbManager.getAllDecibel()?.asReversed()?.let { listDecibelInfo ->
            historyAdapter = HistoryRecyclerViewAdapter(listDecibelInfo)
            historyRecyclerView.adapter = historyAdapter
            historyRecyclerView.layoutManager = LinearLayoutManager(context)
            dbManager.addDecibelDBChangeListener(this)
            activity?.also {
                val builder = AdController.Builder(it, "test_record_page")
                // If the context is gone, the ad setup and initListener are both skipped, so no
                // click handlers get wired.
                val fragmentContext = context ?: return@also
                val flExpressAd = FrameLayout(fragmentContext)
                // The empty FrameLayout goes into the adapter as a list item, and the ad
                // controller fills it afterwards through setContainer.
                historyAdapter.setAdView(flExpressAd) // 历史记录的 native （信息流广告位）
                adController = builder.setContainer(flExpressAd).setBannerContainer(bannerAd).create()
                adController?.show()
                initListener()
            }
        }
    }

    fun initListener() {
        cleanAll.setOnClickListener {
            dbManager.deleteAllDecibel()
        }
        historyAdapter.clickProcessing = object : HistoryRecyclerViewAdapter.OnClickProcessing {

            override fun onPlay(decibelInfo: DecibelInfo) {
                context ?: return
                val intent = Intent(context, PlayRecordingActivity::class.java)
                intent.putExtra("decibel_info", decibelInfo)
                startActivity(intent)
            }

            // Opens a bottom sheet of actions for one record: edit remark, delete, or cancel.
            override fun onModification(decibelInfo: DecibelInfo) {
                val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_modification_decibel, null)
                context ?: return
                val dialog = BottomSheetDialog(context!!)
                dialog.setContentView(dialogView)
                dialog.show()
                dialogView.modificationRemarks.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val modificationRemarkDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_modification_remark, null)
                        val modificationDialog =
                            AlertDialog.Builder(context).setView(modificationRemarkDialogView).show()
                        val confirm = modificationRemarkDialogView.confirm
                        val editText = modificationRemarkDialogView.editText
                        confirm.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                val newRemarks = editText.text?.toString()
                                if (!newRemarks.isNullOrEmpty()) {
                                    // The adapter gets a copy carrying the new remark, while the
                                    // database manager gets the new text plus the original record.
                                    // Empty input changes nothing, but the dialog still closes.
                                    historyAdapter.modification(decibelInfo.copy(remark = newRemarks))
                                    dbManager.modificationRemarks(newRemarks, decibelInfo)
                                }
                                modificationDialog.dismiss()
                            }

                        })
                        // The action sheet closes as soon as the remark dialog appears, so confirm
                        // or cancel only has to close the remark dialog.
                        dialog.dismiss()
                    }
                })
                dialogView.deleteRecord.setOnClickListener {
                    // The row is not removed here; it disappears when the manager calls back
                    // onDelete.
                    dbManager.deleteDecibel(decibelInfo)
                    dialog.dismiss()
                }
                dialogView.cancel.setOnClickListener {
                    dialog.dismiss()
                }
            }

        }
    }

    override fun onDestroy() {
        // Unregister first so the manager stops calling into a fragment whose views are being torn
        // down.
        dbManager.removeDecibelDBChangeListener(this)
        adController?.destroy()
        super.onDestroy()
    }

    override fun onInsert(decibelInfo: DecibelInfo) {
        historyAdapter.insert(decibelInfo)
    }

    // Left empty; remark edits are already pushed to the adapter in the confirm handler.
    override fun onChange(decibelInfo: DecibelInfo) {
    }

    override fun onDelete(decibelInfo: DecibelInfo) {
        historyAdapter.removed(decibelInfo)
    }

    override fun onDeleteAll() {
        historyAdapter.removedAll()
    }
}

/*
 * Drives a settings screen that shows the login header, runs logout and account-deletion dialogs,
 * opens navigation rows, offers a reward video that grants ad-free time, and can add
 * server-configured link rows that download and install an APK. initView wires every click
 * listener and loads the reward-video weights once, while onResume redraws the user header from
 * SPUtil preferences each time the fragment comes back. Ad-free time lives in two preference keys,
 * a viewing count and a window start time, which onRewardVerify writes and refreshHaveNoAdTime
 * reads. APK downloads run on a plain thread and report through the companion's fileState and
 * file, which every instance of the fragment shares.
 */
package com.elmemex.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Message
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.appcompat.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.manager.GDT_AD
import com.elmemex.ad.manager.IRewardVideoCallback
import com.elmemex.ad.manager.TT_AD
import com.elmemex.base.AgreementContentActivity
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.bean.ad.AD
import com.elmemex.base.bean.ad.TypeBean
import com.elmemex.base.retrofitnet.HttpUtils
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.IntentUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtils
import com.elmemex.base.util.toast
import com.elmemex.bean.UserBean
import com.elmemex.measure.R
import com.elmemex.setting.SettingLinkConfig
import com.elmemex.setting.SettingLinkService
import com.elmemex.ui.AboutUsActivity
import com.elmemex.ui.activity.FeedBackActivity
import com.elmemex.ui.activity.LoginActivity
import com.elmemex.ui.activity.PayActivity
import com.elmemex.ui.dialog.DialogDeleteUser
import com.elmemex.ui.dialog.DialogExitLogin
import com.elmemex.utils.GetDataUtils
import com.umeng.analytics.MobclickAgent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random

/**
 * Most handlers here dereference view with !!, so they must only run while the fragment's view
 * exists, between view creation and view destruction.
 */
class SettingFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.frag_setting_rule

    fun isActionBar() = true

    private var loadVideoToast: Toast? = null

    private var builder: AdController? = null

    /**
     * Download target folder under the app's external cache, resolved on first access;
     * startDownload creates it if it is missing.
     */
    private val dir: File by lazy { File(context?.externalCacheDir, "apk") }

    /**
     * Download lifecycle for APK link rows: notDownloaded lets a click offer the download dialog,
     * downloading only shows a toast, and downloadComplete tries to install the stored file.
     */
    enum class FileState {
        notDownloaded,
        downloading,
        downloadComplete
    }

    /**
     * These live in the companion rather than the instance, so the state and the downloaded file
     * are shared by all SettingFragment instances and outlast a recreated fragment while the
     * process lives.
     */
    companion object {
        var fileState = FileState.notDownloaded
        var file: File? = null
    }

    /**
     * Relative weights for choosing which reward-video object serves a click; both start at 1 for
     * an even split, and refreshSeeAdVideoButton may overwrite them from the stored setting_page
     * config.
     */
    private var gdtProportion = 1
    private var ttProportion = 1

    @SuppressLint("ResourceType")
    override fun initView() {
        // Both reward-video objects are given the host activity before any ad is requested; the
        // cast assumes the fragment is attached to an Activity.
        gdt.setActivity(context as Activity)
        tt.setActivity(context as Activity)
        view!!.findViewById<TextView>(R.id.tv_user_name).setOnClickListener {
            // Only the islogin flag decides here: when logged out the label opens the login
            // screen, and when logged in it offers the logout dialog.
            if (!SPUtil.getInstance().getBoolean("islogin", false)) {
                IntentUtils.toActivity(mActivity, LoginActivity::class.java)
            } else {
                exitLogin()
            }
        }
        view!!.findViewById<ImageView>(R.id.iv_user_avatar).setOnClickListener {
            // Unlike the name label, the avatar counts either islogin or isloginbythird as logged
            // in before offering logout.
            if (!SPUtil.getInstance()
                    .getBoolean("islogin", false) && !SPUtil.getInstance().getBoolean("isloginbythird", false)
            ) {
                startActivity(Intent(mActivity, LoginActivity::class.java))
            } else {
                exitLogin()
            }
        }
        view!!.findViewById<LinearLayout>(R.id.vip).setOnClickListener {
            // VIP users get a toast instead of being sent to the payment screen.
            if (GetDataUtils.isVip()) {
                Toast.makeText(mActivity, "您已成为VIP", Toast.LENGTH_SHORT).show()
            } else {
                IntentUtils.toActivity(mActivity, PayActivity::class.java)
            }
        }

        view!!.findViewById<LinearLayout>(R.id.xieyi).setOnClickListener {
            val i = Intent(mActivity, AgreementContentActivity::class.java)
            // The two agreement rows open the same activity and differ only in the agreement_flag
            // extra they pass.
            i.putExtra("agreement_flag","fuwu")
            startActivity(i)
        }

        view!!.findViewById<LinearLayout>(R.id.yinsi).setOnClickListener {
            val i = Intent(mActivity, AgreementContentActivity::class.java)
            i.putExtra("agreement_flag","yingsi")
            startActivity(i)
        }

        view!!.findViewById<LinearLayout>(R.id.vision_update).setOnClickListener {
            ToastUtils.getInstance(context).showShortToast("当前为最新版本")
        }

        view!!.findViewById<LinearLayout>(R.id.aboutus).setOnClickListener {
            IntentUtils.toActivity(mActivity, AboutUsActivity::class.java)
        }

        view!!.findViewById<LinearLayout>(R.id.feedback).setOnClickListener {
            startActivity(Intent(context, FeedBackActivity::class.java))
        }

        view!!.findViewById<RelativeLayout>(R.id.delete_user).setOnClickListener {
            // Account deletion and logout both require islogin; otherwise only a not-logged-in
            // toast is shown.
            if (SPUtil.getInstance().getBoolean("islogin")) {
                deleteUser()
            } else {
                ToastUtils.getInstance(mActivity).showShortToast("未登录")
            }
        }

        view!!.findViewById<RelativeLayout>(R.id.logout).setOnClickListener {
            if (SPUtil.getInstance().getBoolean("islogin")) {
                exitLogin()
            } else {
                ToastUtils.getInstance(mActivity).showShortToast("未登录")
            }
        }

        // Runs before the row's listener is set, so the row is already hidden or shown, and the
        // weights loaded, by the time it can be clicked.
        refreshSeeAdVideoButton()

        view!!.findViewById<RelativeLayout>(R.id.noAd).setOnClickListener {
            MobclickAgent.onEvent(requireContext(), "setting_see_video_click")
            ForegroundObserver.hideAd = true
            // The loading toast is kept in a field so onLoadVideoCached can cancel it once the
            // video is ready.
            loadVideoToast = Toast.makeText(requireContext(), "加载广告中...", Toast.LENGTH_SHORT)
            loadVideoToast?.show()
            // Weighted pick: with gdtProportion 3 and ttProportion 1, nextInt(4) returns 0 to 3,
            // so 0, 1 and 2 go to gdt (three in four) and 3 goes to tt.
            if (Random.nextInt(gdtProportion + ttProportion) < gdtProportion) {
                gdt.showRewardVideoAD(iRewardVideoCallback)
            } else {
                tt.showRewardVideoAd(iRewardVideoCallback)
            }
        }

        // 展示广告
        builder = AdController.Builder(context as Activity, "list_page")
            .setContainer(view!!.findViewById<FrameLayout>(R.id.ll_native_ad2))
            .setBannerContainer(view!!.findViewById<FrameLayout>(R.id.bannerAd2))
            .create()
        // The controller is held in a field so onDestroy can release it.
        builder?.show()
    }

    var userName: String = ""

    /**
     * 退出登录
     */
    private fun exitLogin() {
        // On confirm, deleteData clears the stored login, and the header is reset to the same
        // logged-out texts and first avatar icon that onResume shows when islogin is false.
        val dialog = DialogExitLogin()
        dialog.show(fragmentManager!!, "退出登录")
        dialog.setLoginListener(object : DialogExitLogin.DialogExitLoginListener {
            override fun yes() {
                deleteData()
                dialog.dismiss()
                Toast.makeText(mActivity, "退出成功", Toast.LENGTH_SHORT).show()
                view!!.findViewById<TextView>(R.id.tv_user_name).text = "立即登录"
                view!!.findViewById<TextView>(R.id.tv_me_tip).text = "登录后享受更多服务"
                view!!.findViewById<ImageView>(R.id.iv_user_avatar).setImageResource(R.mipmap.icon_user_avatar_1)
            }

            override fun no() {
                dialog.dismiss()
            }

        })
    }

    /**
     * 注销账号
     */
    private fun deleteUser() {
        val dialog = DialogDeleteUser()
        dialog.show(fragmentManager!!, "注销")
        // The listener receives this fragment, whose internal msg and deleteData members are
        // visible to other classes in the module.
        dialog.setZhuXiaoListener(DeleteUserListener(this, dialog))
    }

    /**
     * Built without an explicit Looper, so the handler uses the looper of the thread that creates
     * the fragment; each result first dismisses the loading dialog, then code 0 shows success and
     * resets the header, 1 shows a deletion failure and 2 a request failure.
     */
    var handler: Handler = Handler(Handler.Callback { msg ->
        loadingDialog.dismiss()
        when (msg.what) {
            0 -> {
                ToastUtils.getInstance(mActivity).showShortToast("注销成功")
                view!!.findViewById<TextView>(R.id.tv_user_name).text = "立即登录"
                view!!.findViewById<TextView>(R.id.tv_me_tip).text = "登录后享受更多服务"
                view!!.findViewById<ImageView>(R.id.iv_user_avatar).setImageResource(R.mipmap.icon_user_avatar_1)
            }
            1 -> {
                ToastUtils.getInstance(mActivity).showShortToast("注销失败")
            }
            2 -> {
                ToastUtils.getInstance(mActivity).showShortToast("请求失败，请重试")
            }
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        false
    })

    /**
     * Posts a result code to the handler above, so a caller on any thread gets its UI update on
     * the handler's thread.
     */
    internal fun msg(num: Int) {
        val msg = Message.obtain()// 获取一个message
        msg.what = num
        handler.sendMessage(msg)//将消息发送到主线程消息队列
    }

    /**
     * Clears every login, credential, third-party and VIP key that onResume and the click
     * listeners read, so the screen treats the user as logged out afterwards.
     */
    internal fun deleteData() {
        SPUtil.getInstance().putBoolean("islogin", false)
        SPUtil.getInstance().putBoolean("iscode", false)
        SPUtil.getInstance().putBoolean("isrememberpwd", false)
        SPUtil.getInstance().putBoolean("isrememberuser", false)
        SPUtil.getInstance().putBoolean("isloginbythird", false)
        SPUtil.getInstance().putBoolean("isvip", false)
        SPUtil.getInstance().putString("openid", "")
        SPUtil.getInstance().putString("logintype", "")
        SPUtil.getInstance().putString("userbean", "")
        SPUtil.getInstance().putString("username", "")
        SPUtil.getInstance().putString("userpwd", "")
        SPUtil.getInstance().putString("othername", "")
    }

    /**
     * Shows the loading indicator before routing by path; onStop dismisses it once this fragment
     * is no longer visible.
     */
    private fun jumpWeatherHome() {
        showLoading()
        IntentUtils.toActivity("/weather/main/WeatherActivity")
    }

    override fun onStop() {
        super.onStop()
        dismissLoading()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 2 with the first permission granted proceeds; a denial or an empty
        // result does nothing.
        if (requestCode == 2 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            jumpWeatherHome()
        }
    }

    @SuppressLint("ServiceCast")
    fun isOpenGPS(): Boolean {
        // Returns true only when the GPS provider is enabled; otherwise it toasts a prompt, opens
        // the system location settings with request code 101 and returns false.
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // 通过GPS卫星定位
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        return if (gps) {
            true
        } else {
            toast(this, R.string.openLocation)
            startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 101)
            false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ad controller created in initView.
        builder?.destroy()
    }

    /**
     * 设置中看视频免广告相关逻辑
     */
    private val gdt = GDT_AD()
    private val tt = TT_AD()

    /**
     * Result handler shared by both reward-video objects, so the ad-free bookkeeping is the same
     * whichever one served the video.
     */
    private val iRewardVideoCallback = object : IRewardVideoCallback {
        @SuppressLint("SetTextI18n")
        override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String) {
            val seeVideoCount = SPUtil.getInstance().getInt("see_video_count_key", 0)
            val newSeeVideoCount = seeVideoCount + 1
            //过段时间次数重置
            if (System.currentTimeMillis() - SPUtil.getInstance()
                    .getLong("see_video_time_key", 0) > AdController.getNoAdTime(newSeeVideoCount)
            ) {
                SPUtil.getInstance().putInt("see_video_count_key", 1)
                SPUtil.getInstance().putLong("see_video_time_key", System.currentTimeMillis())
                toast(this@SettingFragment,"恭喜获得免广告时长 ${AdController.getNoAdTimeTip(1)}")
            } else {
                SPUtil.getInstance().putInt("see_video_count_key", newSeeVideoCount)
                toast(this@SettingFragment,"恭喜获得免广告时长 ${AdController.getNoAdTimeTip(newSeeVideoCount)}")
            }
            // After either branch, ads are hidden and the remaining-time label is redrawn from the
            // values just stored.
            AdController.hideAd()
            refreshHaveNoAdTime()
        }

        override fun onVideoError() {
            toast(this@SettingFragment,"获取视频失败，请稍后重试")
        }

        override fun onLoadVideoCached() {
            // Cancels the loading toast shown when the row was clicked.
            loadVideoToast?.cancel()
        }

        override fun onVideoComplete() {

        }

    }

    /**
     * Shows the reward-video row only when the stored setting_page JSON parses and its
     * incentive_video has status true; a missing string, failed parse or false status hides the
     * row.
     */
    private fun refreshSeeAdVideoButton() {
        var showSeeVideoAdButton = false
        val settingPageString = SPUtil.getInstance().getString("setting_page")
        if (settingPageString != null) {
            val settingPage = GsonUtils.parseObject(settingPageString, TypeBean::class.java)
            val incentiveVideo = settingPage?.incentive_video
            if (incentiveVideo != null && incentiveVideo.status) {
                // ad_origin and ad_percent are parallel underscore-separated lists; for example
                // origins gdt_toutiao with percents 2_1 set gdtProportion to 2 and ttProportion to
                // 1, and origins matching neither name are skipped.
                val ad_origins = incentiveVideo.ad_origin.split("_")
                val ad_percent = incentiveVideo.ad_percent.split("_")
                // When the two lists differ in length no weight changes, but the row is still
                // shown with the previous weights.
                if (ad_origins.size == ad_percent.size) {
                    ad_origins.forEachIndexed { index, s ->
                        if (s == AD.AdOrigin.toutiao.name) {
                            try {
                                // A non-numeric percent is swallowed and leaves the previous
                                // weight in place.
                                ttProportion = ad_percent[index].toInt()
                            } catch (e: Exception) {
                            }
                        } else if (s == AD.AdOrigin.gdt.name) {
                            try {
                                gdtProportion = ad_percent[index].toInt()
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
                showSeeVideoAdButton = true
            }
        }
        if (!showSeeVideoAdButton) {
            view!!.findViewById<RelativeLayout>(R.id.noAd).visibility = View.GONE
        } else {
            view!!.findViewById<RelativeLayout>(R.id.noAd).visibility = View.VISIBLE
            refreshHaveNoAdTime()
        }

    }

    @SuppressLint("SetTextI18n")
    private fun refreshHaveNoAdTime() {
        val seeVideoCount = SPUtil.getInstance().getInt("see_video_count_key", 0)
        //计算剩余免广告时长
        val timeLong = SPUtil.getInstance().getLong("see_video_time_key", 0) + AdController.getNoAdTime(seeVideoCount) - System.currentTimeMillis()
        if (timeLong > 0) {
            // Worked case: timeLong 5,400,000 gives hour 5,400,000 / 3,600,000 = 1 and minute
            // (5,400,000 % 3,600,000) / 60,000 = 30.
            val hour = timeLong / (60 * 60 * 1000)
            val minute = (timeLong % (60 * 60 * 1000)) / (60 * 1000)
            // When the window has run out the label is left untouched and keeps whatever text it
            // had.
            view!!.findViewById<TextView>(R.id.noAdTime)?.text = getString(R.string.haveNoAdTime, hour.toInt(), minute.toInt())
        }
    }

    /**
     * Fetches link rows for this package, channel and version and appends one clickable row per
     * enabled item to ll_tools.
     */
    private fun setSettingLinkItem() {
        val packageInfo = context?.packageManager?.getPackageInfo(BaseConstant.packageName, 0)
        val versionName = packageInfo?.versionName
        // The config is requested only when there is a context and the installed package's
        // versionName can be read; otherwise settingConfig is null and nothing is subscribed.
        val settingConfig = if (context != null && packageInfo != null && versionName != null) {
            HttpUtils.setServiceForIxravoConfig(SettingLinkService::class.java)
                .getSettingConfig(BaseConstant.packageName, BaseConstant.channel, versionName)
        } else null
        // Network work runs on the IO scheduler and results arrive on the main thread because the
        // callback inflates and adds views; errors only print the stack trace.
        settingConfig?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ config ->
                config.data?.let { settingItems ->
                    if (settingItems.isEmpty()) return@let
                    settingItems.forEach { settingItem ->
                        if (settingItem.status) {
                            val inflate = LayoutInflater.from(this.requireContext())
                                .inflate(R.layout.frag_setting_rule, view!!.findViewById<LinearLayout>(R.id.ll_tools), false)
                            val icon = inflate.findViewById<ImageView>(R.id.otherItemIcon)
                            val describe = inflate.findViewById<TextView>(R.id.describe)
                            describe.text = settingItem.name
                            Glide.with(this).load(settingItem.imageUrl).into(icon)
                            inflate.findViewById<View>(R.id.otherItem)
                                .setOnClickListener {
                                    when (settingItem.linkType) {
                                        SettingLinkConfig.LinkType.miniprogram -> {
                                            //跳转小程序
                                            MobclickAgent.onEvent(requireContext(), "setting_mini_progress_click")
                                            settingItem.openMiniProgram()
                                        }
                                        SettingLinkConfig.LinkType.BMW -> {
                                            //调起浏览器
                                            context?.let { settingItem.openBmw(it) }
                                        }
                                        SettingLinkConfig.LinkType.APK -> {
                                            //下载安装apk
                                            MobclickAgent.onEvent(requireContext(), "setting_apk_click")
                                            // Dispatches on the shared fileState, so a download
                                            // started from one instance is seen by the others.
                                            when (fileState) {
                                                FileState.notDownloaded -> {
                                                    showDownloadDialog(settingItem)
                                                }
                                                FileState.downloading -> {
                                                    Toast.makeText(requireContext(), R.string.downloading, Toast.LENGTH_SHORT).show()
                                                }
                                                FileState.downloadComplete -> {
                                                    val fileTemp = file
                                                    // A complete state with no file, or an install
                                                    // attempt that throws, falls back to offering the
                                                    // download again.
                                                    if (fileTemp == null) {
                                                        showDownloadDialog(settingItem)
                                                    } else {
                                                        try {
                                                            toAppOpenApkFile(fileTemp)
                                                        } catch (e: Exception) {
                                                            showDownloadDialog(settingItem)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else -> {

                                        }
                                    }
                                }
                            view!!.findViewById<LinearLayout>(R.id.ll_tools).addView(inflate)
                        }
                    }
                }
            }, { it.printStackTrace() })
    }

    internal fun showDownloadDialog(settingItem: SettingLinkConfig.SettingItem) {
        // State is reset before the dialog is shown, so choosing no or dismissing leaves a fresh
        // offer on the next click; only the positive button moves to downloading.
        fileState = FileState.notDownloaded
        context?.let {
            AlertDialog.Builder(it).setMessage(getString(R.string.downloadApkAsk, settingItem.name))
                .setNegativeButton(R.string.no) { _, _ ->

                }
                .setPositiveButton(R.string.yes) { _, _ ->
                    fileState = FileState.downloading
                    startDownload(settingItem)
                }
                .show()
        }
    }

    /**
     * Downloads on a background thread and posts every toast and the install attempt back to the
     * UI thread through mActivity, since those touch views or start activities.
     */
    private fun startDownload(settingItem: SettingLinkConfig.SettingItem) {
        Toast.makeText(requireContext(), R.string.downloading, Toast.LENGTH_SHORT).show()
        Thread {
            // Any failure opening the URL yields null, and a connection that is not HTTP fails the
            // cast; both reach the failure branch.
            val urlConnection = runCatching { URL(settingItem.url).openConnection() }.getOrNull()
            val connection = urlConnection as? HttpURLConnection
            connection?.readTimeout = 5000
            connection?.connectTimeout = 5000
            connection?.setRequestProperty("Charset", "UTF-8")
            connection?.requestMethod = "GET"
            // Reading responseCode sends the request; a thrown exception or any status other than
            // 200 counts as failure.
            if (connection != null && runCatching { connection.responseCode }.getOrNull() == 200) {
                if (dir.exists().not()) {
                    dir.mkdirs()
                }

                var split = settingItem.url.split("/")
                // The file name is the last path segment, so a URL ending in /files/app.apk saves
                // as app.apk in dir, and outputStream truncates any earlier file of that name.
                val fileName = if (split.isEmpty()) "ixravo.apk" else split.last()
                var fos: OutputStream? = null
                try {
                    // The companion file is assigned before any bytes are written, so other
                    // instances see the path while the download is still running.
                    file = File(dir, fileName)
                    fos = file?.outputStream()
                } catch (e: Exception) {
                    e.printStackTrace()
                    fileState = FileState.notDownloaded
                    mActivity.runOnUiThread {
                        Toast.makeText(requireContext(), "下载失败", Toast.LENGTH_SHORT).show()
                    }
                    connection.disconnect()
                    return@Thread
                }
                var inputStream: InputStream? = null
                try {
                    inputStream = connection.inputStream
                    // The whole response body is read into memory and then written in one call.
                    val bytes = inputStream.readBytes()
                    fos?.write(bytes)
                    // The install is started on the UI thread because it launches an activity, and
                    // fileState becomes downloadComplete only after that attempt.
                    mActivity.runOnUiThread {
                        file?.let {
                            try {
                                toAppOpenApkFile(it)
                            } catch (e: Exception) {
                                showDownloadDialog(settingItem)
                            }
                        }
                        fileState = FileState.downloadComplete
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    fileState = FileState.notDownloaded
                    mActivity.runOnUiThread {
                        Toast.makeText(requireContext(), "下载失败", Toast.LENGTH_SHORT).show()
                    }
                } finally {
                    // Streams are closed on both success and failure, while the connection itself
                    // is disconnected after the branch.
                    inputStream?.close()
                    fos?.close()
                }
            } else {
                fileState = FileState.notDownloaded
                mActivity.runOnUiThread {
                    Toast.makeText(requireContext(), "下载失败", Toast.LENGTH_SHORT).show()
                }
            }
            connection?.disconnect()
        }.start()
    }

    internal fun toAppOpenApkFile(file: File) {
        // FileProvider.getUriForFile requires this authority to match a provider declared by the
        // app, otherwise it throws; callers catch that and offer the download again.
        val authority = BaseConstant.packageName + ".provider"
        //通过FileProvider封装的路径进行安装
        val apkUri = context?.let { FileProvider.getUriForFile(it, authority, file) }

        val intent = Intent(Intent.ACTION_VIEW)

        // Lets the activity that handles the intent read the content URI, which it could not open
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()

        // Rebuilds the header on every resume so changes made by the login, payment or deletion
        // screens show up when the user returns.
        if (SPUtil.getInstance().getBoolean("islogin", false)) {
            if (SPUtil.getInstance().getString("username", "") == "" && SPUtil.getInstance()
                    .getBoolean("isloginbythird", false)
            ) {
                val thirdName = SPUtil.getInstance().getString("othername", "")
                if (TextUtils.isEmpty(thirdName)) {
                    // Third-party logins with no stored name fall back to a label built from the
                    // stored user bean's id.
                    val userBean = GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean::class.java)
                    val data = userBean.data
                    userName = "用户${data.id}"
                } else {
                    userName = thirdName
                }
            } else {
                userName = SPUtil.getInstance().getString("username", "")
            }
            view!!.findViewById<TextView>(R.id.tv_user_name).text = userName
            view!!.findViewById<ImageView>(R.id.iv_user_avatar).setImageResource(R.mipmap.icon_user_avatar_2)
            if (GetDataUtils.isVip()) {
                //到期时间
                var expTime = ""
                try {
                    val time = GetDataUtils.vipExpireTime()
                    // The expiry string is cut at its last space, so a value of the form "A B"
                    // shows as "A"; a string with no space makes substring throw, and the catch
                    // leaves expTime empty.
                    expTime = time.substring(0, time.lastIndexOf(" "))

                    val userBean = GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean::class.java)
                    val data = userBean.data

                    // A vip value of 13 replaces the date with a fixed label; a parse failure here
                    // is caught and keeps the truncated date already set.
                    if (data.vip == 13) {
                        expTime = "永久"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                view!!.findViewById<TextView>(R.id.tv_me_tip).text = "会员到期时间: $expTime"
            } else {
                view!!.findViewById<TextView>(R.id.tv_me_tip).text = "开通VIP享受更多服务"
            }
        } else {
            view!!.findViewById<TextView>(R.id.tv_user_name).text = "立即登录"
            view!!.findViewById<TextView>(R.id.tv_me_tip).text = "登录后享受更多服务"
            view!!.findViewById<ImageView>(R.id.iv_user_avatar).setImageResource(R.mipmap.icon_user_avatar_1)
        }
    }
}

/*
 * Builds the "more" screen: fixed rows get click handlers, the weather entry is gated behind GPS
 * and a location permission, and an AdController fills the native and banner containers.
 * setSettingLinkItem can add rows from a remote config list, each of which opens an APK, a mini
 * program or another link type. APK rows follow a small state machine kept in the companion object
 * (fileState plus the saved file). A click either asks to download, reports that a download is
 * running, or opens the installer for a file already saved. startDownload moves that state on a
 * worker thread and returns to the UI thread to install or report failure.
 */
package com.elmemex.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.manager.GDT_AD
import com.elmemex.ad.manager.TT_AD
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.retrofitnet.HttpUtils
import com.elmemex.base.util.IntentUtils
import com.elmemex.base.util.ToastUtils
import com.elmemex.base.util.permission.PermissionUtils
import com.elmemex.base.util.toast
import com.elmemex.measure.R
import com.elmemex.setting.SettingLinkConfig
import com.elmemex.setting.SettingLinkService
import com.elmemex.ui.activity.FeedBackActivity
import com.umeng.analytics.MobclickAgent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class OtherToolsActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_other
    }

    override fun isActionBar(): Boolean {
        return true
    }

    /**
     * Created in initView and released in onDestroy; null until initView runs.
     */
    private var builder: AdController? = null
    private var loadVideoToast: Toast? = null
    /**
     * Lazy because externalCacheDir needs the activity's base context, which is not attached while
     * fields are initialised; the first access happens in startDownload's worker thread or in
     * getDir.
     */
    private val dir by lazy {
        File(externalCacheDir, "apk")
    }

    override fun initView() {
        setTitleText(R.string.more)
        // gdt and tt are declared further down but initialised in the constructor, so they already
        // exist when initView runs.
        gdt.setActivity(this)
        tt.setActivity(this)

        findViewById<RelativeLayout>(R.id.rl_mine_update).setOnClickListener { _ ->
            ToastUtils.getInstance(this@OtherToolsActivity).showShortToast("当前为最新版本")
        }

        findViewById<RelativeLayout>(R.id.rl_about_us).setOnClickListener { _ ->
            IntentUtils.toActivity(this, AboutUsActivity::class.java)
        }

        findViewById<RelativeLayout>(R.id.rl_mine_feedback).setOnClickListener {
            startActivity(Intent(this, FeedBackActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.ll_weather).setOnClickListener {
            // Set before the GPS check, so the flag is raised even when the click only ends up
            // opening location settings.
            ForegroundObserver.hideAd=true
            // When GPS is off, isOpenGPS has already opened the settings screen; the user must tap
            // again after enabling it.
            if (!isOpenGPS()) {
                return@setOnClickListener
            }
            // The trailing lambda runs jumpWeatherHome once the permission is available;
            // onRequestPermissionsResult also routes a granted request code 2 to the same place.
            PermissionUtils.askPermission(
                this,
                "该功能需要定位权限来获取当前位置",
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            ) {
                jumpWeatherHome()
            }
        }
        findViewById<LinearLayout>(R.id.ll_house).setOnClickListener {
            IntentUtils.toActivity("/house/main/HomeActivity")
        }
        // "list_page" selects the ad placement; both containers must be set before create(), and
        // show() is called only after the controller exists.
        builder = AdController
            .Builder(this, "list_page")
            .setContainer(findViewById<FrameLayout>(R.id.ll_native_ad))
            .setBannerContainer(findViewById<FrameLayout>(R.id.bannerAd))
            .create()
        builder?.show()


    }

    internal fun jumpWeatherHome() {
        // The loading indicator stays up across the route change and is removed in onStop, once
        // this screen is no longer visible.
        showLoading()
        IntentUtils.toActivity("/weather/main/WeatherActivity")
    }

    override fun onStop() {
        super.onStop()
        dismissLoading()
    }

    //申请权限
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, which matches a request for a single permission.
        if (requestCode == 2 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            jumpWeatherHome()
        }
    }

    /**
     * Only the GPS provider counts: with network location on but GPS off, this still returns false
     * and opens settings.
     */
    fun isOpenGPS(): Boolean {
        //1.获取位置管理器
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //如果是GPS
            return true
        } else {
            toast(this, R.string.openLocation)
            //通过Intent打开Gps设置界面
            val intent = Intent()
            intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
            // The settings screen is opened without waiting for its result; the caller gets false
            // at once and abandons the click.
            startActivityForResult(intent, 101)
            return false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        builder?.destroy()
    }

    /**
     * Companion fields are shared by every instance in the process, so a download started from one
     * instance is seen by a later one, for example after rotation.
     */
    companion object {
        var file: File? = null
        var fileState =
            FileState.notDownloaded
    }

    /**
     * Queries the config service with package name, channel and versionName on the IO scheduler
     * and handles the reply on the main thread. Each item with status true becomes a row appended
     * to ll_tools; errors are only printed.
     */
    private fun setSettingLinkItem() {
        val service = HttpUtils.setServiceForIxravoConfig(SettingLinkService::class.java)
        service.getSettingConfig(
            packageName,
            BaseConstant.channel,
            packageManager.getPackageInfo(packageName, 0).versionName
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // Null data or an empty list adds no rows.
                val list = it.data ?: return@Consumer
                if (list.isEmpty()) return@Consumer
                list.forEach { item ->
                    if (item.status) {
                        // The parent is passed only so the row gets LinearLayout params;
                        // attachToRoot is false because addView below attaches it.
                        val layout = LayoutInflater.from(this).inflate(
                            R.layout.item_other_activity,
                            findViewById<LinearLayout>(R.id.ll_tools),
                            false
                        )
                        val icon = layout.findViewById<ImageView>(R.id.otherItemIcon)
                        val title = layout.findViewById<TextView>(R.id.describe)
                        title.text = item.name
                        Glide.with(this).load(item.imageUrl).into(icon)
                        layout.findViewById<View>(R.id.otherItem).setOnClickListener {
                            when (item.linkType) {
                                SettingLinkConfig.LinkType.APK -> {
                                    MobclickAgent.onEvent(this, "setting_apk_click")
                                    // Example: first tap → notDownloaded → dialog; tap while the
                                    // worker runs → downloading → toast; tap after success →
                                    // downloadComplete → installer for the saved file.
                                    when (fileState) {
                                        FileState.notDownloaded -> {
                                            showDownloadDialog(item)
                                        }

                                        FileState.downloading -> {
                                            Toast.makeText(
                                                this,
                                                R.string.downloading,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }

                                        FileState.downloadComplete -> {
                                            // A missing file or a failure to launch the installer
                                            // falls back to offering the download again.
                                            if (file == null) {
                                                showDownloadDialog(item)
                                            } else {
                                                try {
                                                    toAppOpenApkFile(file!!)
                                                } catch (e: Exception) {
                                                    showDownloadDialog(item)
                                                }
                                            }
                                        }
                                    }
                                }

                                SettingLinkConfig.LinkType.miniprogram -> {
                                    MobclickAgent.onEvent(this, "setting_mini_progress_click")
                                    item.openMiniProgram()
                                }

                                SettingLinkConfig.LinkType.BMW -> {
                                    item.openBmw(this)
                                }

                                else -> {}
                            }
                        }
                        findViewById<LinearLayout>(R.id.ll_tools).addView(layout)
                    }
                }
            }, Consumer {
                it.printStackTrace()
            })
    }


    internal fun showDownloadDialog(
        settingItem: SettingLinkConfig.SettingItem
    ) {
        // Reset before asking, so a cancelled dialog leaves the state at notDownloaded; only the
        // positive button moves it to downloading.
        fileState =
            FileState.notDownloaded
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.downloadApkAsk, settingItem.name))
            .setNegativeButton(R.string.no) { dialog, which ->
            }
            .setPositiveButton(R.string.yes) { dialog, which ->
                fileState =
                    FileState.downloading
                startDownload(settingItem)
            }
            .show()
    }

    private fun startDownload(
        settingItem: SettingLinkConfig.SettingItem
    ) {
        Toast.makeText(this, R.string.downloading, Toast.LENGTH_SHORT).show()
        // Network and file I/O run on a plain thread because Android forbids network calls on the
        // main thread; all UI work goes back through runOnUiThread.
        Thread(Runnable {
            // A malformed URL gives null here, and a non-HTTP connection gives null at the cast,
            // so both end in the failure branch.
            val urlConnection = runCatching { URL(settingItem.url).openConnection() }.getOrNull()

            val connection = urlConnection as? HttpURLConnection
            connection?.readTimeout = 5000
            connection?.connectTimeout = 5000
            connection?.setRequestProperty("Charset", "UTF-8")
            connection?.requestMethod = "GET"
            // Reading responseCode performs the request; an exception or any code other than 200
            // counts as failure.
            if (connection != null && runCatching { connection.responseCode }.getOrNull() == 200) {
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                //文件名整理

                var fileName = "ixravo.apk"
                val split = settingItem.url.split('/')
                if (split.isNotEmpty()) {
                    fileName = split.last()
                }
                var os: FileOutputStream? = null
                var ins: InputStream? = null
                try {
                    // The companion file is set before writing, so it points at the target path
                    // even if the write then fails.
                    file = File(dir, fileName)
                    os = file!!.outputStream()
                    ins = connection.inputStream
                    // readBytes holds the whole response in memory before one write.
                    os.write(ins.readBytes())
                    //下载完成，回调到主线程，开始安装
                    runOnUiThread {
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
                    // Any write or read error resets the state, so the next tap asks to download
                    // again.
                    e.printStackTrace()
                    fileState =
                        FileState.notDownloaded
                    runOnUiThread {
                        Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show()
                    }
                } finally {
                    // Runs on success and failure alike; each stream is closed only if it was
                    // opened.
                    ins?.close()
                    os?.close()
                }
            } else {
                fileState =
                    FileState.notDownloaded
                runOnUiThread {
                    Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show()
                }
            }
            // Reached on both branches, releasing the connection whenever one was created.
            connection?.disconnect()
        }).start()
    }

    /**
     * The authority packageName + ".provider" must match a FileProvider declared in the manifest,
     * and the file must lie under a path that provider exposes, or getUriForFile throws
     * IllegalArgumentException. The read grant lets the package installer open the content URI.
     */
    internal fun toAppOpenApkFile(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        val fileProviderUri = FileProvider.getUriForFile(
            this,
            packageName + ".provider",
            file
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(fileProviderUri, "application/vnd.android.package-archive")
        startActivity(intent)
    }

    /**
     * Exposes the lazy download directory and creates the File object on first call if needed.
     */
    internal fun getDir(): File {
        return dir
    }

    private val gdt = GDT_AD()
    private val tt = TT_AD()
    private var gdtProportion = 1
    private var ttProportion = 1

    /**
     * Drives the APK branch in setSettingLinkItem; it is set by showDownloadDialog, the download
     * worker and the install callback.
     */
    enum class FileState {
        notDownloaded,
        downloading,
        downloadComplete
    }

}

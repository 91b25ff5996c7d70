/*
 * Runs the decibel module under Robolectric. It covers measuring and saving on the decibel tab,
 * the tips dialog, the noise camera screen with photo save and share, the history list with play,
 * remark editing and deletion, the description bands, and DecibelDBManager's listener calls.
 * MicRecorder replaces MediaRecorder's shadow so that each getMaxAmplitude call blocks on Mic.gate
 * until the test releases a permit. This lets readings(n) advance sampling by exactly n reads and
 * then run the main looper. Every started activity is kept in controllers and torn down after the
 * test. ShadowMediaPlayer reports duration milliseconds for every file, which decides whether a
 * recording is kept.
 */
package com.ixravo.module_decibel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.SurfaceTexture
import android.hardware.camera2.*
import android.media.MediaRecorder
import android.os.Environment
import android.os.Looper
import android.util.Size
import android.view.*
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.ui.activity.RulerHomeTabActivity
import com.ixravo.module_decibel.custom.*
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.ui.activity.*
import com.ixravo.module_decibel.ui.fragment.*
import com.ixravo.module_decibel.view.WaveView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.time.Duration
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger

/** Microphone: while recording, each amplitude read waits for a permit. */
object Mic {
    /**
     * Value every permitted read returns; setUp puts it back to 1000.
     */
    @Volatile var amplitude = 1000
    /**
     * Permits handed out since start; readings compares calls against it.
     */
    @Volatile var released = 0
    /**
     * Reads begun since start, including one still blocked at the gate.
     */
    val calls = AtomicInteger()
    /**
     * Starts with no permits, so the first read blocks until readings releases one.
     */
    val gate = Semaphore(0)
}

@Implements(MediaRecorder::class)
class MicRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        // Resets both counters and drops leftover permits, so permits released during an earlier
        // recording cannot let this one's reads run unpaced.
        super.start()
        Mic.calls.set(0)
        Mic.released = 0
        Mic.gate.drainPermits()
    }

    @Implementation
    fun getMaxAmplitude(): Int {
        Mic.calls.incrementAndGet()
        // Polls in 10 ms slices rather than blocking, so stopping the recorder ends the wait.
        // check then throws IllegalStateException instead of returning a reading after a stop.
        while (state == STATE_RECORDING && !Mic.gate.tryAcquire(10, TimeUnit.MILLISECONDS)) Unit
        check(state == STATE_RECORDING)
        return Mic.amplitude
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicRecorder::class])
class DecibelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = DecibelDBManager.getInstance()
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * Milliseconds every MediaPlayer reports as a file's length; setUp's provider reads this field
     * each time it is asked.
     */
    private var duration = 600

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, "android.permission.MANAGE_EXTERNAL_STORAGE")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(duration, 0) }
        Mic.amplitude = 1000
    }

    @After
    fun tearDown() {
        // Stops and destroys every activity still registered, then closes the database.
        controllers.forEach { it.pause().stop().destroy() }
        db.close()
    }

    /**
     * Runs main-looper tasks due within the next 50 ms, so posted UI updates land before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Registering the controller lets tearDown destroy the activity even when the test fails
     * early.
     */
    private fun <A : Activity> start(c: ActivityController<A>) = c.setup().also { controllers += it; idle() }.get()

    private fun host(f: Fragment) = start(Robolectric.buildActivity(AppCompatActivity::class.java)).also {
        // commitNow attaches the fragment to the content view before host returns.
        it.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        idle()
    }

    private fun decibelTab() = start(Robolectric.buildActivity(RulerHomeTabActivity::class.java)).also { click(it.findViewById(R.id.fenbei)) }

    private fun click(v: View?) = v!!.performClick().also { idle() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Hands out n permits, then sleeps in 5 ms steps (at most 1000 rounds) until calls exceeds
     * released. That means the sampler has used all n permits and is blocked on the next read.
     * After readings(2), released is 2 and the wait ends when the third read begins.
     */
    private fun readings(n: Int) {
        Mic.released += n
        Mic.gate.release(n)
        repeat(1000) { if (Mic.calls.get() <= Mic.released) Thread.sleep(5) }
        idle()
    }

    /**
     * info(0) has remark "备注1", path "p0" and start time 0; the remark counts from 1.
     */
    private fun info(i: Int) = DecibelInfo(50f, 70f, 60f, "p$i", "吵闹", "备注${i + 1}", i.toLong(), 1000)

    @Test
    fun decibelTabMeasuresAndStores() {
        val a = decibelTab()
        val bars = a.findViewById<View>(R.id.decibelAnimation)
        // Current, minimum, maximum and average texts, plus the size of the bar view's private
        // decibelLinkList, read by reflection.
        fun shown() = listOf(R.id.currentDecibel, R.id.minDecibelValue, R.id.maxDecibelValue, R.id.averageDecibelValue).map { a.text(it) } +
            getField<List<Float>>(bars, "decibelLinkList").size.toString()
        click(a.findViewById(R.id.startButton))
        assertEquals("关闭测试", a.text(R.id.startButton))
        readings(2)
        // The first two reads change nothing on screen: no values and no bars.
        assertEquals(listOf("--", "--", "--", "--", "0"), shown())
        readings(1)
        // 1000 gives 60.0 and 10000 below gives 80.0, matching 20·log10(amplitude); the average of
        // 60 and 80 is 70.
        assertEquals(listOf("60.0", "60.0", "60.0", "60.0", "1"), shown())
        Mic.amplitude = 10000
        readings(1)
        assertEquals(listOf("80.0", "60.0", "80.0", "70.0", "2"), shown())
        assertTrue(a.findViewById<WaveView>(R.id.waveView).shift > 0f)
        click(a.findViewById(R.id.startButton))
        assertEquals("开始测试", a.text(R.id.startButton))
        val stored = db.getAllDecibel()!!.single()
        assertTrue(File(stored.path).exists())
        // Path and start time are blanked before comparing. The rest is min 60, max 80, average 70
        // with its band, the first remark, and the 600 ms length from the media player.
        assertEquals(DecibelInfo(60f, 80f, 70f, "", "很吵", "备注1", 0, 600), stored.copy(path = "", startTime = 0))

        // A 499 ms recording is not kept, unlike the 600 ms one, so the count stays 1.
        duration = 499
        click(a.findViewById(R.id.startButton))
        readings(3)
        click(a.findViewById(R.id.startButton))
        assertEquals(1, db.itemCount)
        duration = 600
        // Destroying the tab afterwards must not add a record either.
        controllers.removeAt(0).pause().stop().destroy()
        idle()
        assertEquals(1, db.itemCount)
    }

    @Test
    fun decibelTips() {
        val a = decibelTab()
        click(a.findViewById(R.id.aboutDecibel))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        click(dialog.findViewById(R.id.know))
        assertFalse(dialog.isShowing)
    }

    private fun noiseScreen(): AroundNoiseActivity {
        // Two camera2 cameras, "0" and "1", each offering a 640×480 output size.
        for (id in listOf("0", "1")) shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also {
            Shadow.extract<ShadowCameraCharacteristics>(it).set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build()
            )
        })
        click(start(Robolectric.buildActivity(RulerHomeTabActivity::class.java)).findViewById(R.id.zaoyin))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AroundNoiseActivity::class.java.name, intent.component!!.className)
        return start(Robolectric.buildActivity(AroundNoiseActivity::class.java, intent)).also {
            it.findViewById<TextureView>(R.id.aroundTextureView).run {
                // Giving the TextureView a surface and reporting it available starts the camera;
                // the test then expects camera "0" open with a session.
                setSurfaceTexture(SurfaceTexture(false))
                surfaceTextureListener!!.onSurfaceTextureAvailable(surfaceTexture!!, width, height)
            }
            idle()
        }
    }

    @Test
    fun noiseCamera() {
        val a = noiseScreen()
        fun camera() = getField<CameraDevice>(a, "cameraDevice").id
        fun switched() = listOf(R.id.takePictureSwitcher, R.id.rightSwitcher).map { a.findViewById<ViewSwitcher>(it).displayedChild }
        assertEquals("0", camera())
        assertNotNull(getField(a, "session"))
        // Three reads yield the first shown value, as on the decibel tab.
        readings(3)
        assertEquals("60.0", a.text(R.id.currentDecibel))

        click(a.findViewById(R.id.takePicture))
        // Taking a picture flips both switchers to their second child and saves exactly one
        // record.
        assertEquals(listOf(1, 1), switched())
        assertEquals("备注1", db.getAllDecibel()!!.single().remark)

        click(a.findViewById(R.id.saveImage))
        click(ShadowDialog.getLatestDialog().findViewById(R.id.saveImageToAlbum))
        // The photo lands in DCIM/Camera on external storage as a non-empty .jpg.
        val saved = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".jpg") && saved.length() > 0)
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())

        click(a.findViewById(R.id.remake))
        // Remake returns both switchers to their first child and sampling resumes, now reading
        // 80.0.
        assertEquals(listOf(0, 0), switched())
        Mic.amplitude = 10000
        readings(3)
        assertEquals("80.0", a.text(R.id.currentDecibel))

        click(a.findViewById(R.id.changeCameraId))
        assertEquals("1", camera())
    }

    @Test
    fun noiseCameraShare() {
        val a = noiseScreen()
        click(a.findViewById(R.id.saveImage))
        val sheet = ShadowDialog.getLatestDialog()
        click(sheet.findViewById(R.id.shareImage))
        // Share starts a chooser; the ACTION_SEND intent travels as its EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf(Intent.ACTION_SEND, "image/jpeg", "content", "com.elmemex.measure.provider"), listOf(send.action, send.type, uri.scheme, uri.authority))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The bytes read back through the content URI must begin with the JPEG start-of-image
        // marker.
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
        assertFalse(sheet.isShowing)
    }

    @Test
    fun history() {
        // Inserts records 0, 1 and 2 with remarks 备注1 to 备注3; the list shows them newest first.
        repeat(3) { db.insert(info(it)) }
        val a = host(HistoryFragment())
        val list = a.findViewById<RecyclerView>(R.id.historyRecyclerView)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun remarks() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.remark)?.text?.toString() }
        assertEquals(listOf("备注3", "备注2", "备注1"), remarks())

        click(row(0).findViewById(R.id.play))
        val intent = shadowOf(a).nextStartedActivity
        // DecibelInfo compares by value, so the extra must equal a freshly built info(2).
        assertEquals(info(2), intent.getSerializableExtra("decibel_info"))
        val player = start(Robolectric.buildActivity(PlayRecordingActivity::class.java, intent))
        assertTrue(player.text(R.id.recordInfo).startsWith("备注3"))
        assertEquals("暂停", player.text(R.id.playButton))

        // A blank remark leaves the previous one in place, so both rounds end showing "新备注".
        for (text in listOf("新备注", "")) {
            click(row(0).findViewById(R.id.more))
            click(ShadowDialog.getLatestDialog().findViewById(R.id.modificationRemarks))
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.editText).setText(text)
            click(dialog.findViewById(R.id.confirm))
            assertEquals(listOf("新备注", "备注2", "备注1"), remarks())
            // The database lists oldest first, so its last entry is the edited third record.
            assertEquals("新备注", db.getAllDecibel()!!.last().remark)
        }

        click(row(1).findViewById(R.id.more))
        click(ShadowDialog.getLatestDialog().findViewById(R.id.deleteRecord))
        assertEquals(listOf("新备注", "备注1"), remarks())
        // Row 1 held "备注2"; after it is deleted, the list and the database keep the other two,
        // each in its own order.
        assertEquals(listOf("备注1", "新备注"), db.getAllDecibel()!!.map { it.remark })

        click(a.findViewById(R.id.cleanAll))
        assertTrue(remarks().isEmpty())
        assertEquals(0, db.itemCount)
    }

    @Test
    fun decibelDesBands() {
        assertNull(getDecibelDes(Float.MIN_VALUE))
        // Bands start at 0, 20, 40, 60, 70, 90 and 120; 39.9 still falls in the band that starts
        // at 20.
        assertEquals(
            listOf("非常安静", "安静", "安静", "一般", "吵闹", "很吵", "损伤听力", "难以忍受"),
            listOf(0f, 20f, 39.9f, 40f, 60f, 70f, 90f, 120f).map { getDecibelDes(it) }
        )
    }

    @Test
    fun dbManagerListeners() {
        val events = mutableListOf<String>()
        val listener = object : DecibelDBManager.DecibelDBChangeListener {
            override fun onInsert(d: DecibelInfo) { events += "insert ${d.remark}" }
            override fun onChange(d: DecibelInfo) { events += "change ${d.remark}" }
            override fun onDelete(d: DecibelInfo) { events += "delete ${d.remark}" }
            override fun onDeleteAll() { events += "deleteAll" }
        }
        db.addDecibelDBChangeListener(listener)
        db.insert(info(0))
        // onChange carries the new remark, "改", not the old one.
        db.modificationRemarks("改", info(0))
        db.deleteDecibel(info(0))
        db.deleteAllDecibel()
        db.removeDecibelDBChangeListener(listener)
        db.insert(info(1))
        // Nothing is recorded for the insert made after the listener was removed.
        assertEquals(listOf("insert 备注1", "change 改", "delete 备注1", "deleteAll"), events)
    }
}

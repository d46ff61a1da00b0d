/*
 * Runs as a foreground microphone service that puts a non-focusable pill over other apps, and each
 * tap on the pill either starts or stops a recording. start fills a fresh buffer with 16 kHz mono
 * 16-bit PCM on a worker thread and posts peak levels to the wave view. stop clears the shared
 * volatile flag, waits for that worker, then passes the bytes to Api.transcribe and its text to
 * Api.cleanup on a second thread. The result is posted back to the main thread, where deliver
 * hands it to SaidlyAccessibility.insert or shows the failure on the pill. The static instance is
 * set at the end of onCreate and cleared in onDestroy, and MainActivity reads it to tell whether
 * the bubble runs.
 */
package com.prisalix.saidly

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max

/** Floats the dictation bubble over other apps: a tap records the mic, a second tap sends the
 *  audio to the server and writes the cleaned-up text into the focused field. */
class BubbleService : Service() {

    companion object {
        @Volatile var instance: BubbleService? = null
        private const val CHANNEL = "bubble"
        /**
         * Sample rate in Hz for both the buffer-size query and the AudioRecord: mono 16-bit
         * samples at this rate come to 32000 bytes a second.
         */
        private const val RATE = 16000
    }

    private val main = Handler(Looper.getMainLooper())
    private var pcm = ByteArrayOutputStream()
    private lateinit var root: View
    private lateinit var pill: TextView
    private lateinit var wave: WaveView
    /**
     * Set on the main thread and polled by the recorder thread's loop, which ends at the first
     * check after it turns false.
     */
    @Volatile private var recording = false
    private var recorder: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.notif_text)).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // The three-argument form that names the microphone type exists from Android 10 (API
            // 29); older releases take the two-argument call.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(1, notification)

        root = LayoutInflater.from(this).inflate(R.layout.bubble, null)
        pill = root.findViewById(R.id.pill)!!
        wave = root.findViewById(R.id.wave)!!
        pill.setOnClickListener { if (recording) stop() else start() }
        // Not focusable, so the other app's field keeps the input focus.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(root, params)
        instance = this
    }

    override fun onDestroy() {
        // Ends a running recorder loop, which then stops and releases the AudioRecord on its own
        // thread.
        recording = false
        instance = null
        (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(root)
        super.onDestroy()
    }

    private fun state(background: Int, word: String) {
        pill.setBackgroundResource(background)
        pill.text = word
    }

    private fun start() {
        recording = true
        // A new buffer for each recording; the thread keeps this local, so it writes only to the
        // stream it began with even after a later start replaces pcm.
        val audio = ByteArrayOutputStream().also { pcm = it }
        wave.reset()
        state(R.drawable.pill_bg_listening, "Listening")
        recorder = thread {
            // At least 3200 bytes, which is 0.1 s at 16000 samples a second and 2 bytes a sample,
            // or the platform's minimum if that is larger.
            val size = max(
                AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200
            )
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size
            )
            val chunk = ByteArray(size)
            record.startRecording()
            while (recording) {
                val n = record.read(chunk, 0, chunk.size)
                // A read of zero or a negative error code is skipped, and the loop checks the flag
                // and reads again.
                if (n <= 0) continue
                audio.write(chunk, 0, n)
                val level = level(chunk, n)
                // Only the computed level crosses to the main thread, because chunk is overwritten
                // by the next read.
                main.post { wave.push(level) }
            }
            record.stop()
            record.release()
        }
    }

    /** Peak of a chunk of 16-bit little-endian samples, 0..1. */
    private fun level(chunk: ByteArray, n: Int): Float {
        var peak = 0
        // Steps over byte pairs and drops an odd last byte; the high byte keeps its sign, so the
        // bytes 0x00, 0x80 give -32768, abs 32768 and level 1.0.
        for (i in 0 until n - 1 step 2) {
            peak = max(peak, abs((chunk[i].toInt() and 0xff) or (chunk[i + 1].toInt() shl 8)))
        }
        return peak / 32768f
    }

    private fun stop() {
        recording = false
        state(R.drawable.pill_bg_working, "Working")
        // This recording's own thread and audio, so a tap that starts the next one cannot reset them.
        val audio = pcm
        val thisRecorder = recorder
        thread {
            // Waits until the recorder has left its loop, so the last chunk is in the buffer
            // before toByteArray copies it.
            thisRecorder?.join()
            // Any exception from either call becomes a failed Result, which deliver turns into the
            // pill's label.
            val result = runCatching { Api.cleanup(this, Api.transcribe(this, audio.toByteArray())) }
            main.post { deliver(result) }
        }
    }

    private fun deliver(result: Result<String>) {
        val text = result.getOrElse {
            failed(it.message ?: it.toString())
            return
        }
        // Null while the accessibility service is not connected, and the message then becomes the
        // pill label.
        val accessibility = SaidlyAccessibility.instance
            ?: return failed("Accessibility service is off. Turn on Saidly under Settings, Accessibility.")
        if (!accessibility.insert(text)) return failed("No text field found")
        Diag.note(this, "inserted ${text.length} chars (${SaidlyAccessibility.lastMethod})")
        state(R.drawable.pill_bg_done, "Done")
    }

    private fun failed(message: String) {
        Diag.note(this, message)
        // The failure text itself becomes the label on the plain background and stays there until
        // the next tap.
        state(R.drawable.pill_bg, message)
    }
}

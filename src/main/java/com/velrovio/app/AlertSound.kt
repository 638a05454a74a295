/*
 * Plays the alert for a new message: the system's default notification sound and one short
 * vibration. warmUp prepares the sound once and keeps it in ringtone. play reuses that ringtone
 * and checks the ringer mode first, unless the call is a settings preview. vibrate picks an
 * outcome from the vibrator and ringer mode, then appends a timed line to a bounded log that
 * vibLogText returns. Both of those methods lock on this object, so the log is never appended to
 * and read at the same moment.
 */
package com.velrovio.app

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 消息提醒音与震动。消息频道本身无声无震（见 NotificationChannels），提醒由这里发出。
 */
object AlertSound {
    /**
     * Length in milliseconds of each vibration; both API branches use it.
     */
    private const val VIBRATE_MS = 300L
    /**
     * The most lines vibLog keeps; older lines are dropped first.
     */
    private const val LOG_SIZE = 20

    /** The default notification sound, prepared ahead of the first message. */
    @Volatile private var ringtone: Ringtone? = null
    private val vibLog = ArrayDeque<String>()

    /** 预先准备系统默认通知音（app 不带声音文件）。 */
    fun warmUp(ctx: Context) {
        // Once a ringtone is prepared, later calls reuse it. If getRingtone returns null, ringtone
        // stays null and the next call tries again.
        if (ringtone != null) return
        // The application context is passed so the ringtone does not hold on to an Activity.
        ringtone = RingtoneManager.getRingtone(
            ctx.applicationContext,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
        )?.apply {
            // 走通知音量，而不是铃声音量。
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        }
    }

    /** 真实提醒跟随响铃模式（静音、仅震动时不响）；设置页试听 [preview] 总是播放。 */
    fun play(ctx: Context, preview: Boolean = false) {
        // One AudioManager read is enough, since only the ringer mode matters here.
        val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Vibrate mode and silent mode both skip a real alert; a preview ignores the ringer mode.
        if (!preview && audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        // Calling warmUp here lets play work even when nothing prepared the sound beforehand.
        warmUp(ctx)
        // A playing ringtone goes on; stop() would release its player.
        ringtone?.play()
    }

    /** 有振动器且未静音时短震一次；返回是否震动，并记入最近的震动日志。 */
    @Synchronized
    fun vibrate(ctx: Context, src: String): Boolean {
        // getSystemService may return null, and the first branch below covers that case.
        val vibrator = ctx.getSystemService(Vibrator::class.java)
        val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Normal and vibrate ringer modes both vibrate; only silent mode holds back. For example,
        // a device in vibrate mode with a motor gives "ok", while a device with no motor gives
        // "no-vibrator" whatever the ringer mode.
        val outcome = when {
            vibrator == null || !vibrator.hasVibrator() -> "no-vibrator"
            audio.ringerMode == AudioManager.RINGER_MODE_SILENT -> "silent"
            else -> {
                // API 26 and later use a one-shot VibrationEffect at the default amplitude. Older
                // releases only have the deprecated call that takes a duration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION") vibrator.vibrate(VIBRATE_MS)
                }
                "ok"
            }
        }
        // Locale.ROOT keeps the timestamp digits ASCII whatever the device language is.
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(Date())
        vibLog.addLast("$time $src $outcome")
        // Each call adds one line, so at most one is removed. The 21st line pushes out the oldest,
        // which leaves 20.
        while (vibLog.size > LOG_SIZE) vibLog.removeFirst()
        // "no-vibrator" and "silent" still get a log line but return false.
        return outcome == "ok"
    }

    /**
     * Lines come out oldest first, one per line. With no vibrations logged, the result is an empty
     * string.
     */
    @Synchronized
    fun vibLogText(ctx: Context): String = vibLog.joinToString("\n")

    /** 该通知频道是否自带声音；频道不存在时为 false。 */
    fun channelHasSound(ctx: Context, id: String): Boolean {
        // Channels exist only from API 26, so earlier releases report no sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A missing channel and a channel with no sound both give false.
        return nm.getNotificationChannel(id)?.sound != null
    }
}

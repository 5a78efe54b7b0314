package com.obvimex.box

import android.app.Application
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.core.controlpanel.MusicPadTonePlayer
import com.obvimex.box.core.device.IcyKeepAliveService
import com.obvimex.box.feature.adblock.IcyAdBlockPanelRefresher
import com.obvimex.box.feature.battery.IcyBatteryPanelRefresher
import com.obvimex.box.feature.clipboard.IcyBoxClipboardMonitor
import com.obvimex.box.feature.compass.IcyCompassPanelRefresher
import com.obvimex.box.feature.selfnotify.IcySelfNotifyScheduler
import com.obvimex.box.feature.statusboard.IcyStatusBoardPanelRefresher
import com.obvimex.box.feature.tuner.IcyAudioTuner

class VideoWallpaperApplication : Application() {

    /**
     * Runs once per process start on the main thread, before any activity or service is created,
     * so slow work here delays every launch.
     */
    override fun onCreate() {
        super.onCreate()
        // Tone playback is prepared up front, and saved tuner settings are restored, before any
        // screen uses them.
        MusicPadTonePlayer.prepare(this)
        IcyAudioTuner.applySavedSettings(this)
        IcyBoxClipboardMonitor.start(this)
        IcyKeepAliveService.sync(this)
        IcyBoxControlPanelRegistrar.registerOrUpdate(this)
        IcyAdBlockPanelRefresher.sync(this)
        IcyBatteryPanelRefresher.sync(this)
        IcyCompassPanelRefresher.sync(this)
        IcyStatusBoardPanelRefresher.sync(this)
        IcySelfNotifyScheduler.scheduleAll(this)
    }

}

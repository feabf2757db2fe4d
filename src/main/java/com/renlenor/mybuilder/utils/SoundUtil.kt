package com.renlenor.mybuilder.utils

import android.app.Activity
import android.media.MediaPlayer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Plays raw sounds, one at a time, and frees the player when the observed lifecycle ends. */
class SoundUtil(private val activity: Activity) : LifecycleEventObserver {
    private var player: MediaPlayer? = null

    fun playSound(resId: Int, volume: Float) {
        player?.release()
        player = MediaPlayer.create(activity, resId)?.apply {
            setVolume(volume, volume)
            start()
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            player?.release()
            player = null
        }
    }
}

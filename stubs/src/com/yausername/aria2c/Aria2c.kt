// Stand-in for youtubedl-android's aria2c module, which no registry serves: the app only
// initialises it beside YoutubeDL and FFmpeg and never runs aria2c, so init only records the call.
package com.yausername.aria2c

import android.content.Context

object Aria2c {
    private var initialized = false

    @JvmStatic
    fun getInstance() = this

    fun init(appContext: Context) {
        initialized = true
    }
}

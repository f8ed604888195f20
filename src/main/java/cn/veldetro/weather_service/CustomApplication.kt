/*
 * Starts the app process: JPush push messaging is initialised only when the "isMsgPush" flag in
 * the "ws" preferences is true, and resource lookups pin the font scale to 1.
 */
package cn.veldetro.weather_service

import android.app.Application
import android.content.Context
import android.content.res.Resources

import cn.jpush.android.api.JPushInterface

class CustomApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        JPushInterface.setDebugMode(false)
        val sp =  getSharedPreferences("ws", Context.MODE_PRIVATE)
        // A missing key reads as true, so push is on until the flag is saved as false.
        val isMsgPush = sp.getBoolean("isMsgPush", true)
        if (isMsgPush) {
            JPushInterface.init(this)
        }
    }
    // Keep text size independent of the system font scale
    override fun getResources(): Resources {
        super.getResources().apply {
            configuration.fontScale = 1f
            updateConfiguration(null, null)
            return this
        }
    }
}

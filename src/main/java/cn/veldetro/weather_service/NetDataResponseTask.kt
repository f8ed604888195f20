package cn.veldetro.weather_service

import android.content.Context

class NetDataResponseTask(private val callback: NetDataCallback, private val retmsg: String) : Runnable {

    override fun run() {
        val activity = callback.fragment.activity as Context?
        showToastMsg(activity, retmsg)
    }
}

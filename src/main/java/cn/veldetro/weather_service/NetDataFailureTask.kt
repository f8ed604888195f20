package cn.veldetro.weather_service

import android.content.Context

class NetDataFailureTask(private val callback: NetDataCallback) : Runnable {

    override fun run() {
        showToastMsg(callback.fragment.activity as Context?, "获取数据失败")
    }
}

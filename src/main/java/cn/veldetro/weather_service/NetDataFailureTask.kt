/*
 * Runnable that shows a fixed data-failure toast on the callback fragment's activity.
 */
package cn.veldetro.weather_service

class NetDataFailureTask(private val callback: NetDataCallback) : Runnable {

    override fun run() {
        showToastMsg(callback.fragment.activity, "获取数据失败")
    }
}

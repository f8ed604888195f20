/*
 * Runnable that toasts the given server message on the callback fragment's activity.
 */
package cn.veldetro.weather_service

class NetDataResponseTask(private val callback: NetDataCallback, private val retmsg: String) : Runnable {

    override fun run() {
        showToastMsg(callback.fragment.activity, retmsg)
    }
}

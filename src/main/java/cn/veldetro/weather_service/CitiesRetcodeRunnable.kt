/*
 * Toasts the given server message on the callback's activity.
 */
package cn.veldetro.weather_service

class CitiesRetcodeRunnable(private val callback: UserCitiesCallback, private val retmsg: String) : Runnable {
    override fun run() {
        showToastMsg(callback.activity, retmsg)
    }
}

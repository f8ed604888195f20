/*
 * On the UI thread, hides the callback activity's spinner and toasts a data-fetch failure.
 */
package cn.veldetro.weather_service

import android.view.View

class CitiesFailureRunnable(private val callback: UserCitiesCallback) : Runnable {
    override fun run() {
        callback.activity.findViewById<View>(R.id.login_progress).visibility = View.GONE
        showToastMsg(callback.activity, "获取数据失败")
    }
}

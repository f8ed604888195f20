/*
 * Only hides the callback activity's loading spinner, so it must run on the UI thread.
 */
package cn.veldetro.weather_service

import android.view.View

class CitiesResponseRunnable(private val callback: UserCitiesCallback) : Runnable {
    override fun run() {
        callback.activity.findViewById<View>(R.id.login_progress).visibility = View.GONE
    }
}

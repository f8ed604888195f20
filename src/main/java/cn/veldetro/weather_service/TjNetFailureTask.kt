/*
 * A Runnable that, when run, hides the type_lv layout in the callback fragment's content view.
 */
package cn.veldetro.weather_service

import android.view.View
import android.widget.LinearLayout

internal class TjNetFailureTask(private val callback: TjNetDataCallback) : Runnable {

    override fun run() {
        // Does nothing if contentView is null or holds no type_lv view.
        callback.fragment.contentView?.findViewById<LinearLayout>(R.id.type_lv)?.visibility = View.GONE
    }
}

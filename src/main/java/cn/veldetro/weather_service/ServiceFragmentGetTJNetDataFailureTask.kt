/*
 * Hides the fragment's second list through the closure's fragment reference, and does nothing when
 * no content view exists.
 */
package cn.veldetro.weather_service

import android.view.View
import android.widget.ListView

class ServiceFragmentGetTJNetDataFailureTask(private val callback: ServiceFragmentGetTJNetDataClosure) :
    Runnable {

    override fun run() {
        callback.fragment.contentView?.findViewById<ListView>(R.id.tj_list_view)?.visibility =
            View.GONE
    }
}

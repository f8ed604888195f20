/*
 * Finds three child views in the given row view once and caches them; unlike the service holder,
 * it keeps no reference to the row itself.
 */
package cn.veldetro.weather_service.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.veldetro.weather_service.R

class WarnViewHolder(v: View) {
    val img = v.findViewById<ImageView>(R.id.img)
    val depart = v.findViewById<TextView>(R.id.sub_depart)
    val time = v.findViewById<TextView>(R.id.sub_time)
}

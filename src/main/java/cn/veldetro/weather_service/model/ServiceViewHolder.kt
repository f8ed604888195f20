/*
 * Looks up five child views of one row view once, so code that fills the row can reuse these
 * references instead of searching the view tree each time.
 */
package cn.veldetro.weather_service.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.veldetro.weather_service.R

class ServiceViewHolder(val item: View) {
    /**
     * Each lookup returns null if the row's layout lacks that id.
     */
    var title_header = item.findViewById<TextView>(R.id.title_txt)
    var title = item.findViewById<TextView>(R.id.title)
    var sub_depart = item.findViewById<TextView>(R.id.sub_depart)
    var sub_time = item.findViewById<TextView>(R.id.sub_time)
    var img = item.findViewById<ImageView>(R.id.img)
}

/*
 * Looks up the title and time TextViews once from an item view and keeps them.
 */
package cn.veldetro.weather_service.dialog

import android.view.View
import android.widget.TextView

import cn.veldetro.weather_service.R

class DocViewHolder (item:View){
    /**
     * Null if the item's layout lacks this id.
     */
    var title:TextView? = item.findViewById(R.id.doc_title)
    var time:TextView? = item.findViewById(R.id.doc_dt)
}

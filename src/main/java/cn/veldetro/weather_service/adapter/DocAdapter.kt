/*
 * Shows each ProductMedia's date and title in rows inflated from item_dialog_lf, caching a
 * DocViewHolder in the view tag so recycled rows skip the lookups.
 */
package cn.veldetro.weather_service.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import cn.veldetro.weather_service.R
import cn.veldetro.weather_service.dialog.DocViewHolder
import cn.veldetro.weather_service.model.ProductMedia
import java.util.ArrayList

class DocAdapter(val inflater: LayoutInflater,val list:ArrayList<ProductMedia>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: DocViewHolder
        val view: View

        // A recycled view is assumed to carry a DocViewHolder tag, which holds because only this
        // branch creates rows.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_dialog_lf,null)
            holder = DocViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as DocViewHolder
        }

        val tmp :ProductMedia = list[position]
        // The holder fields are nullable, so when one is null that text is left unset.
        holder.time?.text = tmp.date
        holder.title?.text = tmp.title
        return view
    }

    override fun getItem(position: Int): Any = list[position]
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getCount(): Int = list.size
}

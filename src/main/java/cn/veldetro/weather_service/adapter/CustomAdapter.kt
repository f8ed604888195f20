/*
 * Binds a list of OwnCityWeather entries to rows inflated from item_city_location, reusing rows
 * through a ViewHolder kept in each view's tag. Each row shows the city name, a location mark when
 * flag is 1, a weather icon loaded by Picasso from the app assets, and a low-to-high temperature
 * range. Taps on the delete button and on the row face pass the row position to the caller's
 * delete and clickItem callbacks, whose Boolean results are ignored.
 */
package cn.veldetro.weather_service.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import cn.veldetro.weather_service.R
import cn.veldetro.weather_service.model.OwnCityWeather
import com.squareup.picasso.Picasso
import java.util.ArrayList

class CustomAdapter(val context: Context, val list: ArrayList<OwnCityWeather>, val delete: (Int)->Boolean,val clickItem:(Int)->Boolean): BaseAdapter() {

    override fun getCount(): Int = list.size
    override fun getItem(position: Int): Any  = list[position]
    override fun getItemId(position: Int): Long  = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder:ViewHolder
        val view: View

        // A row is inflated only when no recycled view is offered, so the tag of any view this
        // adapter returns must hold a ViewHolder.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_city_location,null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val tmp :OwnCityWeather = list[position]
        // Visibility is set in both branches because a recycled row keeps the mark state of the
        // row it last showed.
        if (tmp.flag == 1) {
            holder.loc_mark.visibility = View.VISIBLE
        } else {
            holder.loc_mark.visibility = View.GONE
        }
        holder.city_name.text = tmp.city
        Picasso.get().load("file:///android_asset/weathers/${tmp.weather}.png").placeholder(R.drawable.weather_default).into(holder.weather_icon);
        // Listeners are replaced on every bind so that a recycled row reports its current
        // position, not the one it was created for.
        holder.txtv_delete.setOnClickListener {
           delete(position)
        }
        holder.city_face.setOnClickListener {
            clickItem(position)
        }
        // For tem_l 3 and tem_h 12 this shows "3 Cº～ 12 Cº".
        holder.templature.text = "${tmp.tem_l} C\u00ba～ ${tmp.tem_h} C\u00ba"
        return view
    }

    inner class ViewHolder(view: View) {
        var city_face = view.findViewById<View>(R.id.city_face)
        var txtv_delete: Button = view.findViewById(R.id.btnDelete)
        var loc_mark: ImageView = view.findViewById(R.id.loc_mark)
        var city_name: TextView = view.findViewById(R.id.city_name)
        var weather_icon: ImageView = view.findViewById(R.id.weather_icon)
        var templature: TextView = view.findViewById(R.id.templature)
    }
}

/*
 * Binds EWItem warnings to list rows, each with an icon loaded from the app's bundled assets.
 * getView reuses a recycled row through the holder kept in its tag. It then loads the image named
 * by the item's type with Picasso, or shows the empty drawable when type is empty. Last, it fills
 * the time and department texts from the item's date and title.
 */
package cn.veldetro.weather_service.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import cn.veldetro.weather_service.R
import cn.veldetro.weather_service.model.EWItem
import cn.veldetro.weather_service.model.WarnViewHolder

import com.squareup.picasso.Picasso

import java.util.ArrayList

class WarnAdapter(
    val context: Context,
    val warnData: ArrayList<EWItem>
) : BaseAdapter() {

    override fun getItem(position: Int): Any {
        return warnData[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return warnData.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v: View
        var holder: WarnViewHolder
        if (convertView == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_warining_list, null)
            holder = WarnViewHolder(v)
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as WarnViewHolder
        }
        val imgpath = warnData[position].type
        if(imgpath.isNotEmpty()){
            Picasso.get()
                .load("file:///android_asset/weathers/${imgpath}")
                .placeholder(R.drawable.empty)
                .into(holder.img)
        } else {
            // The request is cancelled so that a load started for this recycled ImageView cannot
            // finish later and replace the empty image.
            Picasso.get().cancelRequest(holder.img)
            holder.img.setImageResource(R.drawable.empty)
        }
        holder.time.text = warnData[position].date
        holder.depart.text = warnData[position].title
        return v
    }
}

/*
 * Lists CodeName names as white, centred TextViews built in code with a rounded-line background
 * and no layout file, cutting each name to at most 12 characters.
 */
package cn.veldetro.weather_service.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import cn.veldetro.weather_service.R
import cn.veldetro.weather_service.model.CodeName
import java.util.ArrayList

class NameAdapter(val mContext: Context, val list:ArrayList<CodeName>) : BaseAdapter(){

    override fun getCount(): Int  = list.size
    override fun getItem(position: Int): Any? = list[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Recycled views are cast straight to TextView, which holds because this adapter returns
        // only TextViews.
        val txt_view =  if (convertView == null) {
             TextView(mContext).apply {
                 setBackgroundResource(R.drawable.corner_line_bg)
                 gravity = Gravity.CENTER
                 setTextColor(Color.WHITE)
                 // TextView.height takes pixels, so rows are 100 px tall whatever the screen
                 // density.
                 height = 100
                 setPadding(8,10,8,10)
             }
         } else {
            convertView as TextView
        }

        val name :String = list[position].name

        // A 15-character name shows only its first 12 characters, while a name of exactly 12 is
        // shown whole.
        if (name.length > 12){
            txt_view.text = name.substring(0,12)
        }else {
            txt_view.text = name
        }

        return txt_view
    }

}

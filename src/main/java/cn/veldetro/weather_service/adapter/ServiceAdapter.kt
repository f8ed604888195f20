/*
 * Binds a list of PaperTitle entries to list rows that share one layout, which serves as either a
 * section header or a content entry. getView reuses a recycled row through the holder kept in the
 * view's tag, then switches on cellType. "header" rows show only the header text, styled as a
 * divider or as a section title, and are made non-clickable. Other rows show title, unit and date
 * beside the image. Rows are recycled, so each branch sets the visibility of every field.
 */
package cn.veldetro.weather_service.adapter

import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import cn.veldetro.weather_service.R
import cn.veldetro.weather_service.model.PaperTitle
import cn.veldetro.weather_service.model.ServiceViewHolder

class ServiceAdapter(
    val inflater: LayoutInflater,
    val pts: MutableList<PaperTitle>
) : BaseAdapter() {

    override fun getItem(position: Int): Any {
        return pts[position]!!
    }

    /**
     * The id is just the position, so an item's id changes whenever pts is reordered or items are
     * inserted before it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return pts.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val fItem = pts[position]
        val v: View
        val holder: ServiceViewHolder
        // On a fresh row, the holder is stored in the tag so that later reuse of this view gets it
        // back without building another one.
        if (convertView == null) {
            v = inflater.inflate(R.layout.item_forecast, null)
            holder = ServiceViewHolder(v)
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ServiceViewHolder
            // A recycled row may have been a divider carrying the gradient background, so the
            // background is cleared before the row is rebound.
            holder.item.setBackgroundColor(Color.TRANSPARENT)
        }
        // The safe call sends a null entry to the content branch, where the title, unit and date
        // texts are then set to null.
        if (fItem?.cellType == "header") {
            // A title of "divide" is a marker: the row shows fixed text, white and centred on the
            // gradient, instead of the title itself.
            if (fItem.title == "divide") {
                holder.title_header.text = "以下是公众用户产品"
                holder.title_header.setTextColor(Color.WHITE)
                holder.item.setBackgroundResource(R.drawable.gradient_divide)
                holder.title_header.textAlignment = View.TEXT_ALIGNMENT_CENTER
            } else {
                holder.title_header.text = fItem.title
                holder.title_header.setTextColor(Color.argb(255, 0, 168, 241))
                holder.title_header.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }
            holder.item.isClickable = false
            // setFocusable(int) exists only from API 26, so older devices skip this step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                holder.item.setFocusable(View.NOT_FOCUSABLE)
            }
            holder.title_header.visibility = View.VISIBLE
            holder.title.visibility = View.GONE
            holder.sub_depart.visibility = View.GONE
            holder.sub_time.visibility = View.GONE
            holder.img.visibility = View.GONE
        } else {
            holder.title_header.visibility = View.GONE
            holder.title.visibility = View.VISIBLE
            holder.sub_depart.visibility = View.VISIBLE
            holder.sub_time.visibility = View.VISIBLE
            holder.img.visibility = View.VISIBLE
            holder.title.text = fItem?.title
            holder.sub_depart.text = fItem?.unit
            holder.sub_time.text = fItem?.date
        }
        return v
    }
}

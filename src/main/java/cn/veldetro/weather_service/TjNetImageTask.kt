/*
 * Applies a fetched tile list to the fragment. An empty list hides the tile row. Otherwise the row
 * is shown, the entries are copied into imgListData for the tap handlers, and the three images are
 * loaded with Picasso.
 */
package cn.veldetro.weather_service

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import cn.veldetro.weather_service.model.CodeName
import com.squareup.picasso.Picasso

internal class TjNetImageTask(
        private val callback: TjNetDataCallback,
        private val listDataTmp: ArrayList<CodeName>
) : Runnable {
    override fun run() {
        callback.fragment.let {
            if (listDataTmp.size == 0) {
                it.contentView?.findViewById<LinearLayout>(R.id.type_lv)?.visibility = View.GONE
            } else {
                it.contentView?.findViewById<LinearLayout>(R.id.type_lv)?.visibility = View.VISIBLE
                // clear and addAll keep the same list instance that the fragment's tile click
                // handlers read.
                it.imgListData.clear()
                it.imgListData.addAll(listDataTmp)
                // With any count other than three, the entries are stored but no images load; taps
                // on tiles whose index exists still open their pages.
                if (it.imgListData.size == 3) {
                    Picasso.get().load(it.imgListData[0].code).into(it.contentView?.findViewById<ImageView>(R.id.img1))
                    Picasso.get().load(it.imgListData[1].code).into(it.contentView?.findViewById<ImageView>(R.id.img2))
                    Picasso.get().load(it.imgListData[2].code).into(it.contentView?.findViewById<ImageView>(R.id.img3))
                }
            }
        }
    }
}

/*
 * Turns the server's early-warning reply into map data for EarlyWarningFragment. Network failures,
 * unsuccessful replies and empty replies each end in a UI-thread message. Otherwise the JSON is
 * parsed on the callback thread, and each entry with coordinates becomes an EWItem. A final
 * UI-thread runnable then swaps these items into fragment.locations and calls addmMarks. None of
 * the UI steps run if the fragment has no activity.
 */
package cn.veldetro.weather_service

import android.util.Log
import android.view.View
import android.widget.TextView

import cn.veldetro.weather_service.model.EWItem

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class NetDataCallback(val fragment: EarlyWarningFragment, private val mainView: View, private val type: String) :
    Callback {

    override fun onFailure(call: Call, e: IOException) {
        fragment.activity?.runOnUiThread(NetDataFailureTask(this))
    }

    override fun onResponse(call: Call, response: Response) {

        // OkHttp lets a body be read only once, so the whole reply is held in resultStr.
        val resultStr = response.body?.string()

        if (ISDEBUG) {
            Log.i("URL RESP: ", "string:" + resultStr)
        }

        if (resultStr.isNullOrEmpty() || !response.isSuccessful) {
            fragment.activity
                ?.runOnUiThread(Runnable { showToastMsg(fragment.context, "数据异常，请稍后再试") })
            return
        }

        // If parsing fails, result stays an empty object, so retcode below reads 0 and the error
        // branch runs with the default message.
        var result = JSONObject()
        try {
            result = JSONObject(resultStr)
        } catch (ignored: Exception) {
        }

        val retcode = result.optInt("retcode")
        // A retcode of 0, or a missing retcode, is handled as an error and passed to
        // NetDataResponseTask.
        if(retcode == 0) {
            val retmsg = result.optString("retmsg", "数据异常，请稍后再试")
            fragment.activity?.runOnUiThread(NetDataResponseTask(this,retmsg))
            return
        }

        // Shows counts at once; the later runnable replaces msg_count with num, because posted
        // runnables run in order.
        fragment.activity?.runOnUiThread(Runnable {
            val mTv1 = mainView.findViewById<TextView>(R.id.tv1)
            mTv1.text = "当前生效" + type
            val mTv2 = mainView.findViewById<TextView>(R.id.msg_count)
            mTv2.text = result.optString("counts", "0")
        })

        var resList = JSONArray()
        try {
            // If "data" is missing, this assignment throws, the exception is caught, and resList
            // stays empty.
            resList = result.optJSONArray("data")
        } catch (ignored: Exception) {
        }

        val num = result.optString("num")
        fragment.size = num
        val tempList: ArrayList<EWItem> = ArrayList()
        for (i in 0 until resList.length()) {
            val rr = resList.getJSONObject(i)
            // Entries without lon or lat are dropped, so tempList can be shorter than the array.
            if (rr.has("lon") && rr.has("lat")) {
                val lon = rr.optString("lon", "")
                val title = rr.optString("title", "")
                val station = rr.optString("station", "")
                val stationaddress = rr.optString("stationaddress", "")
                val number = rr.optString("number", "")
                // This local type hides the constructor's type only inside the loop; the header
                // text still uses the constructor value.
                val type = rr.optString("type", "empty.png")
                val stationnum = rr.optString("stationnum", "")
                val date = rr.optString("date", "")
                val lat = rr.optString("lat", "")
                val url = rr.optString("url", "")
                tempList.add(
                    EWItem(
                        lon,
                        title,
                        station,
                        stationaddress,
                        number,
                        type,
                        stationnum,
                        date,
                        lat,
                        url
                    )
                )
            }
        }

        // The list is built on the network thread and handed to the fragment only here, so
        // fragment.locations changes on the UI thread.
        fragment.activity?.runOnUiThread(Runnable {
            val mTv1 = mainView.findViewById<TextView>(R.id.tv1)
            mTv1.text = "当前生效" + type
            val mTv2 = mainView.findViewById<TextView>(R.id.msg_count)
            mTv2.text = fragment.size
            // If no entries are usable, the server's retmsg is shown, or an empty message if it is
            // absent. The markers are still refreshed with an empty list.
            if (tempList.size == 0) {
                showToastMsg(fragment.context, result.optString("retmsg"))
            }
            fragment.locations.clear()
            fragment.locations.addAll(tempList)
            fragment.addmMarks()
        })
    }
}

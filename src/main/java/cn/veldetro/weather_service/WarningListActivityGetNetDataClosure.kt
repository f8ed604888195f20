/*
 * Callback for an OkHttp request that loads the warning list shown by WarningListActivity. On
 * failure it reports an error. On a response it parses the JSON body and keeps each "data" entry
 * that has both "lon" and "lat" as an EWItem. It then swaps these into activity.warnDatas and
 * refreshes the adapter. Every view or list change is posted through runOnUiThread, because OkHttp
 * delivers these callbacks off the main thread.
 */
package cn.veldetro.weather_service

import android.util.Log
import android.widget.TextView
import cn.veldetro.weather_service.model.EWItem
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class WarningListActivityGetNetDataClosure(val activity: WarningListActivity):Callback {
    override fun onFailure(call: Call, e: IOException) {
        // A cancelled call returns quietly, with no toast and no empty-list text.
        if (call.isCanceled()) return
        activity.runOnUiThread{
            showToastMsg(activity,"获取数据失败")
            activity.findViewById<TextView>(R.id.tv_list_empty).text = "获取数据失败"
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so the string is kept in resultStr for the checks and
        // the parse.
        var resultStr = response.body?.string()
        if (resultStr == null || resultStr.length == 0 || !response.isSuccessful) {
           activity.runOnUiThread{showToastMsg(activity,"无查询结果")}
            return
        }
        if (ISDEBUG) Log.i("URL RESP: ","string:"+resultStr)

        // If the body is not valid JSON, result stays an empty object, so optInt gives 0 and the
        // retcode == 0 branch runs.
        var result:JSONObject = JSONObject()
        try {
            result = JSONObject(resultStr)
        } catch (e:Exception){}

        val retcode:Int = result.optInt("retcode")
        if (retcode == 0) {
            val retmsg = result.optString("retmsg", "数据异常，请稍后再试")
            activity.runOnUiThread{
                showToastMsg(activity,retmsg)
                activity.findViewById<TextView>(R.id.tv_list_empty).text = "暂无"+activity.type+"信息"
            }
            return
        }
        // If "data" is missing or is not an array, datas stays empty and warnList ends up with
        // size 0.
        var datas  = JSONArray()
        try {
            datas = result.getJSONArray("data")
        } catch (exp: Exception) {
            Log.e("解析数据", exp.toString())
        }
        val warnList: ArrayList<EWItem> = ArrayList()
        // With length 0 the range is 0..-1, so the loop never runs.
        for (i in 0..(datas.length() - 1)) {
            var temp = datas.getJSONObject(i)
            if (!(temp.has("lon") and temp.has("lat"))) {
                continue
            }
            var lon: String = temp.optString("lon", "")
            var title: String = temp.optString("title", "")
            var station: String = temp.optString("station", "")
            var stationaddress: String = temp.optString("stationaddress", "")
            var number: String = temp.optString("number", "")
            // The icon name comes from the "type" key, and falls back to "empty.png".
            var iconName: String = temp.optString("type", "empty.png")
            var stationnum: String = temp.optString("stationnum", "")
            var date: String = temp.optString("date", "")
            var lat: String = temp.optString("lat", "")
            var url: String = temp.optString("url", "")
            warnList.add(EWItem(lon, title, station, stationaddress, number, iconName, stationnum, date, lat, url))

        }

        activity.runOnUiThread {
            // The list is cleared and refilled in place, not reassigned, before
            // notifyDataSetChanged is called.
            activity.warnDatas.clear()
            activity.warnDatas.addAll(warnList)
            // The empty-list text is only set here, never cleared when items are present.
            if (warnList.size == 0) {
                activity.findViewById<TextView>(R.id.tv_list_empty).text = "暂无"+activity.type+"信息"
            }
            activity.adapter.notifyDataSetChanged()
        }
    }
}

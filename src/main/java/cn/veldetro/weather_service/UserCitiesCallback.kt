/*
 * Turns the server's city list reply into OwnCityWeather rows for a LocationCitiesActivity. OkHttp
 * calls it on a background thread, so every view change is posted through activity.runOnUiThread.
 * The list is built in a local array and swapped into activity.citiesWeatherList in one UI step,
 * followed by notifyDataSetChanged, so the adapter never sees a half-filled list.
 */
package cn.veldetro.weather_service

import android.content.Context
import android.util.Log
import cn.veldetro.weather_service.model.OwnCityWeather
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class UserCitiesCallback(val activity: LocationCitiesActivity): Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread(CitiesFailureRunnable(this))
    }

    override fun onResponse(call: Call, response: Response) {
        val resultStr = response.body?.string()
        if(ISDEBUG) Log.i("URL RESP: ",resultStr)
        // Posted before the body is checked, so it runs for every reply that arrives, whatever its
        // content.
        activity.runOnUiThread(CitiesResponseRunnable(this))
        if (resultStr != null && resultStr.isNotEmpty() && response.isSuccessful) {
            val result = try{JSONObject(resultStr)}catch(e: Exception){ JSONObject()}
            val retcode = result.optInt("retcode")
            val retmsg = result.optString("retmsg", "数据异常，请稍后再试")
            // retcode 0 signals an error; the server message is shown instead of the list
            if (retcode == 0) activity.runOnUiThread(CitiesRetcodeRunnable(this,retmsg))
            else {
                // A missing or malformed data field yields an empty array, and the loop range
                // 0..-1 then adds no rows.
                val items: JSONArray = try{result.getJSONArray("data")}catch(e: Exception){ JSONArray()}
                val tempList = arrayListOf<OwnCityWeather>()
                val selectedCityCode = activity.getSharedPreferences("ws", Context.MODE_PRIVATE).getString("selectedCity", "")
                val selectedCityName = activity.getSharedPreferences("ws", Context.MODE_PRIVATE)?.getString("selectedCityName", "").toString()
                for (i in 0..(items.length()-1)){
                    val item: JSONObject = items.getJSONObject(i)
                    val cityName: String = item.optString("city")
                    val cityCode = item.getString("code")
                    // A row is marked selected only when both code and name equal the stored pair;
                    // a city with the stored code but another name gets 0.
                    val cityselected = if(cityCode == selectedCityCode && cityName == selectedCityName) 1 else 0
                    val weather: Int = item.optInt("weather", 969)
                    val tem_h: Double = item.optDouble("tem_h", 0.0)
                    val tem_l: Double = item.optDouble("tem_l", 0.0)
                    // Missing coordinates become NaN, since optDouble defaults to NaN.
                    val lat: Float = item.optDouble("lat").toFloat()
                    val lon: Float = item.optDouble("lon").toFloat()
                    tempList.add(OwnCityWeather(cityName, cityCode, weather, tem_h, tem_l, cityselected, lat, lon))
                }
                activity.runOnUiThread {
                    activity.citiesWeatherList.clear()
                    activity.citiesWeatherList.addAll(tempList)
                    activity.adapter.notifyDataSetChanged()
                }
            }
        } else {
            activity.runOnUiThread {
                showToastMsg(activity,"数据异常，请稍后再试")
            }
        }
    }
}

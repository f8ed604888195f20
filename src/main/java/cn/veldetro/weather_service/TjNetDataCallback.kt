/*
 * Turns the ForecastFragment service reply into CodeName pairs (TITLE, PATH) and posts one task to
 * the fragment's activity. Transport errors, empty bodies and bad status post the failure task,
 * and retcode 0 posts the empty task. Any other reply posts the image task with the list.
 */
package cn.veldetro.weather_service

import android.util.Log

import cn.veldetro.weather_service.model.CodeName

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class TjNetDataCallback(val fragment: ForecastFragment): Callback {

    override fun onFailure(call: Call, e: IOException) {
        fragment.apply {
            // activity is null once the fragment is detached, and then nothing is posted.
            activity?. runOnUiThread(TjNetFailureTask(this@TjNetDataCallback))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val resultStr = response.body?.string()
        if (ISDEBUG) {
            Log.i("URL RESP: ", "string:$resultStr")
        }
        if (resultStr ==null || resultStr.isEmpty() || !response.isSuccessful) {
            fragment.activity?.runOnUiThread(TjNetFailureTask(this))
            return
        }
        val result: JSONObject = try {
            JSONObject(resultStr)
        } catch (e1: Exception) {
            JSONObject()
        }

        // Unparsable text gives an empty object whose retcode reads 0, so it takes the empty
        // branch, not the failure one.
        val retcode = result.optInt("retcode")

        if (retcode == 0) {
            fragment.apply {
                activity?. runOnUiThread(TjNetEmptyTask(this@TjNetDataCallback))
            }
        } else {
            // Any retcode except 0 counts as data; a missing array still posts the image task,
            // with an empty list.
            val items: JSONArray = result.optJSONArray("data") ?: JSONArray()
            val listDataTmp = ArrayList<CodeName>()
            for (i in 0..items.length() - 1) {
                val item = items.getJSONObject(i)
                val title = item.optString("TITLE")
                val path = item.optString("PATH")
                val codeName = CodeName(title, path)
                listDataTmp.add(codeName)
            }
            fragment.apply {
                activity?.runOnUiThread(TjNetImageTask(this@TjNetDataCallback, listDataTmp))
            }
        }
    }
}

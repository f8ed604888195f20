package cn.veldetro.weather_service

import android.util.Log
import android.widget.Toast

import cn.veldetro.weather_service.model.CodeName

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class TJNetCallback(private val f: ForecastFragment): Callback {

    override fun onFailure(call: Call, e: IOException) {
        f.apply {
            activity?. runOnUiThread(FetchFailedTask(this@TJNetCallback))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val resultStr = response.body()?.string()
        if (ISDEBUG) {
            Log.i("URL RESP: ", "string:$resultStr")
        }
        if (resultStr ==null || resultStr.isEmpty() || !response.isSuccessful) {
            return
        }
        val result: JSONObject = try {
            JSONObject(resultStr)
        } catch (e1: Exception) {
            JSONObject()
        }

        val retcode = result.optInt("retcode")

        if (retcode == 0) {
            f.apply {
                activity?. runOnUiThread(FetchSucceededTask(this@TJNetCallback))
            }
        } else {
            val items: JSONArray = result.getJSONArray("data")
            val listDataTmp = mutableListOf<CodeName>()
            for (i in 0..items.length() - 1) {
                val item = items.getJSONObject(i)
                val title = item.optString("TITLE")
                val path = item.optString("PATH")
                val codeName = CodeName(title, path)
                listDataTmp.add(codeName)
            }
            f.apply {
                activity?.runOnUiThread(FetchListTask(this@TJNetCallback, listDataTmp))
            }
        }
    }

    private class FetchFailedTask(val callback: TJNetCallback): Runnable {
        override fun run() {
            callback.apply {
                Log.i("URL FAIL", f.toString())
            }
        }

    }

    private class FetchSucceededTask(val callback: TJNetCallback): Runnable {
        override fun run() {
            callback.apply {
                Log.i("URL RESP", "Succeeded!")
                val flv = f.getFragLife()
                if (flv.getActiveFragment() == f) {
                    f.apply { getServiceTitle() }
                    if(ISDEBUG) {
                        Toast.makeText(f.activity, "Success${flv.getFragIndex(f)}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

    }

    private class FetchListTask(val callback: TJNetCallback, private val listData: List<CodeName>): Runnable {
        override fun run() {
            callback.apply {
                Log.i("URL RESP", "Succeeded!")
                val flv = f.getFragLife()
                if (flv.getActiveFragment() == f) {
                    if(ISDEBUG) {
                        Toast.makeText(f.activity, "Success${flv.getFragIndex(f)}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
